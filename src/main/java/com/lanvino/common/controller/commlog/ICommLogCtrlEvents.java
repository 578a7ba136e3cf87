/*
 * Operations a call log controller offers to screens. They create and delete entries, mark entries
 * read, and choose the filter that decides which entries the position-based getters see. They also
 * hold the entry chosen for the details screen and match log entries against generic, Genband and
 * XMPP contacts. Entries are CallLogDataObject instances, whose natural order is newest first.
 */
package com.lanvino.common.controller.commlog;

import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Actions of a call log controller. Positions index the list of the current filter.
 */
public interface ICommLogCtrlEvents {
	void createNewLog(ICommLog log);
	void deleteAllLog();
	void deleteLog(int id, String recordingFile, int callType);
	void deleteMissedCallsLog();
	void deleteIncomingCallsLog();
	void deleteOutgoingCallsLog();
	/** Clears the new flag of one entry; returns the number of entries changed. */
	int markRead(int id);
	boolean deleteRecordingFile(int id, String recordingFile);
	int markAllRead();
	void refreshCallList();

	/**
	 * Changing the filter changes what getListSize and getCommLogItem cover, so a position taken
	 * under the old filter may name a different entry afterwards.
	 */
	void setCallLogFilterType(LocalCallLogController.ECallLogFilterType callLogFilterType);
	LocalCallLogController.ECallLogFilterType getCallLogFilterType();

	/**
	 * Takes a position from zero up to, but not including, getListSize under the current filter.
	 */
	CallLogDataObject getCommLogItem(int position);
	int getListSize();
	int getMissedCallCount();
	CallLogDataObject getLastMissedCall();
	/** The entry selected for the details screen. */
	CallLogDataObject getCommLogDataObject();
	void setCommLogDataObject(CallLogDataObject callLogData);
	void setPositionForScreen(int positionForScreen);

	String getNumberWithDomain(CallLogDataObject callLogData);
	String getNumberWithoutDomain(CallLogDataObject callLogData);

	void addContactTypeForNumber(String phoneNumber, ContactFullInfo.ContactFullInfoType contactInfo);
	/**
	 * Each check method searches one contact source (generic, Genband or XMPP) for the entry; the
	 * update methods below take the same list types back together with the entry.
	 */
	ArrayList<ContactIDPhoneNumberPair> checkGenericOnly(CallLogDataObject callLogData);
	List<GenbandContactDataObject> checkGenbandOnly(CallLogDataObject callLogData);
	ArrayList<XmppBuddy> checkXMPPBuddiesOnly(CallLogDataObject callLogData);
	int updateGenericList(ArrayList<ContactIDPhoneNumberPair> contacts, CallLogDataObject callLogData);
	int updateGenband(List<GenbandContactDataObject> contacts, CallLogDataObject callLogData);
	int updateXMPPBuddies(ArrayList<XmppBuddy> buddies, CallLogDataObject callLogData);
	/**
	 * These rewrite stored entries, selected by the given number, name or contact id, after a
	 * contact changes.
	 */
	int updateContactIdByPhoneNumberAndName(String name, String number, long contactId);
	int updateContactNameById(String contactName, long contactId);
	int updateNumberType(String numberType, int contactId);
	void updateContactIdByPhoneNumber(String number, long contactId);
	/** Sets the contact's display name on the entries with that number; returns their count. */
	int updateCommLog(String number, ContactData contactData);
}
