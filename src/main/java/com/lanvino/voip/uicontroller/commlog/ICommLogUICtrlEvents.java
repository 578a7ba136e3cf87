package com.lanvino.voip.uicontroller.commlog;

import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * 
 * ICommLogUICtrlEvents.java
 * 
 * This interface describes public methods of CommLogUICtrl class.
 * 
 */

public interface ICommLogUICtrlEvents extends IUICtrlEvents {

	/**
	 * CommLogUICtrl starts in eMainScreen.
	 */
	public enum ECommLogUIState implements IUIStateEnum {
		eDefault, eMainScreen, eDetailedScreen
	}

	/**
	 * Deletes the log with the given id.
	 */
	public void deleteLog(int id);

	/**
	 * Updates contact id by phone number.
	 * 
	 * @param phoneNumber
	 * @param id
	 */
	public void updateContactIdByPhoneNumber(String phoneNumber, long id);
	void updateContactNameById(String name, long id);
	int updateContactIdByPhoneNumberAndName(String name, String phoneNumber, long id);

	/** Delete all call log items */
	public void deleteAllLog();

	/**
	 * In CommLogUICtrl, these three deletes always go to the local controller.
	 */
	public void deleteIncomingCallsLog();
	public void deleteOutgoingCallsLog();
	public void deleteMissedCallsLog();
	/**
	 * In CommLogUICtrl, this also notifies observers with the resulting filter type.
	 */
	public void setCallLogFilterType(LocalCallLogController.ECallLogFilterType callLogFilterType);	
	
	public int markAllRead();
	public int markRead(int id);
	
	/**
	 * return commLog item by position in array
	 * 
	 * @param position
	 */
	public CallLogDataObject getCommLogItem(int position);
	
	/**
	 * 
	 * @return number of missed calls
	 */
	public int getMissedCallCount();
	
	/**
	 * @return size of callList
	 */
	public int getListSize();
	
	LocalCallLogController.ECallLogFilterType getCallLogFilterType();

	/*
	 * refreshes the list for the current list filter type
	 */
	void refreshCallList();
}
