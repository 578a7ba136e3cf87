/*
 * Declares the call log operations screens use: deleting one entry or a whole call direction,
 * marking entries read, filtering the list and reading it by position, holding the entry a detail
 * screen works on, and matching entries to contacts. The contact matching comes in pairs whose
 * types line up, so the list returned by a check method can be passed, with the same entry, to the
 * matching update method.
 */
package com.lanvino.voip.uicontroller.calllog;

import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * Call log UI actions, handed to the active call log controller (local or BroadWorks).
 */
public interface ICallLogUiCtrlEvents extends IUICtrlEvents {

	/**
	 * The list screen is the only UI state.
	 */
	enum ECallLogUIState implements IUIStateEnum {
		LIST_SCREEN
	}

	void deleteAllLog();
	/**
	 * A single entry is deleted by its id together with its recording file name and call type,
	 * while the bulk deletes below take no arguments.
	 */
	void deleteLog(int id, String recordingFile, int callType);
	void deleteMissedCallsLog();
	void deleteIncomingCallsLog();
	void deleteOutgoingCallsLog();
	boolean deleteRecordingFile(int id, String recordingFile);
	int markAllRead();
	void refreshCallList();

	void setCallLogFilterType(LocalCallLogController.ECallLogFilterType callLogFilterType);
	LocalCallLogController.ECallLogFilterType getCallLogFilterType();

	CallLogDataObject getCallLogItem(int position);
	int getListSize();
	int getMissedCallCount();
	CallLogDataObject getLastMissedCall();
	/**
	 * This get and set pair holds one selected entry that screens share.
	 */
	CallLogDataObject getCallLogDataObject();
	void setCallLogDataObject(CallLogDataObject callLogData);
	void setPositionForScreen(int positionForScreen);

	String getNumberWithDomain(CallLogDataObject callLogData);
	String getNumberWithoutDomain(CallLogDataObject callLogData);

	void addContactTypeForNumber(String phoneNumber, ContactFullInfo.ContactFullInfoType contactInfo);
	ArrayList<ContactIDPhoneNumberPair> checkGenericOnly(CallLogDataObject callLogData);
	List<GenbandContactDataObject> checkGenbandOnly(CallLogDataObject callLogData);
	ArrayList<XmppBuddy> checkXMPPBuddiesOnly(CallLogDataObject callLogData);
	int updateGenericList(ArrayList<ContactIDPhoneNumberPair> contacts, CallLogDataObject callLogData);
	int updateGenband(List<GenbandContactDataObject> contacts, CallLogDataObject callLogData);
	int updateXMPPBuddies(ArrayList<XmppBuddy> buddies, CallLogDataObject callLogData);
	/**
	 * Contact ids are long here but int in updateNumberType, so an id must fit in an int to be
	 * used there.
	 */
	int updateContactIdByPhoneNumberAndName(String name, String number, long contactId);
	int updateContactNameById(String contactName, long contactId);
	int updateNumberType(String numberType, int contactId);
	void updateContactIdByPhoneNumber(String number, long contactId);
	/** Writes name on the entries with that number; returns how many changed. */
	int updateCallLogNameByPhoneNumber(String name, String number);
}
