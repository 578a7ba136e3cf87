package com.lanvino.voip.uicontroller.contact.genband;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the network (Genband) contacts UI controller as the older phone tab knows it.
 */
public interface IGenbandContactUICtrlObserver extends IUICtrlObserver {

	/** Whether community find is collecting the community numbers. */
	enum ECommunityFindStatus {
		eIdle, eCollecting
	}
}
