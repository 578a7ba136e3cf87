package com.lanvino.voip.uicontroller.presence;

import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IPresenceUIActions extends IUICtrlEvents {

	enum EPresenceUIState implements IUIStateEnum {
		eIdle
	}

	/** The user's own presence. */
	Presence getPresence();
	/** Buddy requests not seen yet. */
	int getNewRequestsCount();
	int getBuddyRequestsCount();
}
