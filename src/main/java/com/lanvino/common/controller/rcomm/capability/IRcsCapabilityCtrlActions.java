package com.lanvino.common.controller.rcomm.capability;

import com.lanvino.common.controller.accounts.Account;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * RCS capability discovery of contacts through the RCS account.
 */
public interface IRcsCapabilityCtrlActions {
	/** The account RCS runs on, null when there is none. */
	Account getRcsAccount();
	boolean isRcsAccount(Account aAccount);
	boolean checkRcsCapability(String aNumber, String aAccountNickname, ERcsCapability aCapability);
	boolean isContactRcsCapable(int contactId, String aAccountNickname);
	void removeContact(int contactId);
	/** @param contacts address to the ids of the contacts that have it */
	void synchronizeAllContacts(HashMap<String, ArrayList<Integer>> contacts);
}
