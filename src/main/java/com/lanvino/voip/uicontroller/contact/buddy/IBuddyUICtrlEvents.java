package com.lanvino.voip.uicontroller.contact.buddy;

import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

import java.util.ArrayList;
import java.util.List;

public interface IBuddyUICtrlEvents extends IUICtrlEvents {

	enum EBuddyUIState implements IUIStateEnum {
		eDefault
	}

	/** Which list the contacts screens show. */
	enum EContactFilterType {
		eContacts,
		eBuddies,
		eLdap,
		eFavourites
	}

	ArrayList<Buddy> getListOfBuddies();

	Buddy getBuddy(String address, String account);

	boolean addNewBuddyWithName(String account, String address, int contactId, String displayName, String group, EAccountType type);

	boolean addNewBuddyWithName(String account, String address, int contactId, String firstName, String lastName, String group, EAccountType type);

	void removeBuddy(String account, String address);
	/** Removes the buddy with that IM address from every account that has it. */
	void removeBuddy(String address);

	IBuddyCtrlEvents.EBuddyFilterType getBuddyFilterType();

	void setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType filterType);

	EContactFilterType getContactFilterType();

	void setContactFilterType(EContactFilterType filterType);

	/** The buddy handed to the buddy screens. */
	Buddy getBuddyForDisplay();

	void setBuddyForDisplay(Buddy buddy);

	/** The XMPP buddy as a contact for the contact screens. */
	ContactFullInfo getContactFromXmppBuddy(XmppBuddy buddy);

	boolean checkBuddyRcsCapability(Buddy buddy, ERcsCapability capability);
}
