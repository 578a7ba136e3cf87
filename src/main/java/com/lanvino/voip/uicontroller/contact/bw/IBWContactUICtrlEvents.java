package com.lanvino.voip.uicontroller.contact.bw;

import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * The BroadWorks contact list as the contact screens of the tab activity use it: the contacts
 * matching the search string.
 */
public interface IBWContactUICtrlEvents extends IUICtrlEvents {
	enum EBWContactUIState implements IUIStateEnum {
		eDefault
	}

	int getListSize();

	BWContactDataObject getContactItem(int position);

	void setSearchString(String searchString);
}
