package com.lanvino.common.controller.commlog;

import android.text.TextUtils;

/**
 * Instances sort newest first (see compareTo). A record with time 200 comes before one with time
 * 100.
 */
public class CommLogDataObject implements Comparable<CommLogDataObject>{
	
	private int id;
	private String number;
	private int contactId;
	private String name;
	private String account; 
	private String numberType;
	private long time;	
	private int action;	
	private int callStatus; 
	private int transfer; 
	private int duration;
	
	public CommLogDataObject(int _id, String _number, int _contactId, String _name, String _accountAddress, String _numberType, long _timeDate, int _action, int _callStatus, int _transfer, int _duration) {
		id = _id;
		number = _number;		
		contactId = _contactId;
		name = _name;
		account = _accountAddress;
		numberType = _numberType;
		time = _timeDate;
		action = _action;
		callStatus = _callStatus;
		transfer = _transfer;
		duration = _duration; 
	}
	
	public int getId() {
		return id;
	}
	
	public String getNumber() {
		return number;
	}
	
	public int getContactId() {
		return contactId;
	}
	
	public String getName() {
		if (TextUtils.isEmpty(name)) {
			// A null or empty name is replaced by the number and kept, so later calls return the
			// number until setName is called.
			name = number;
		}
		return name;
	}
	
	public void setName(String _name) {
		name = _name;
	}
	
	public String getAccount() {
		return this.account;
	}
	
	public String getNumberType() {
		return numberType;
	}
	
	public long getTime() {
		return time;
	}
	
	public int getAction() {
		return action;
	}
	
	public int getCallStatus() {
		return callStatus;
	}
	
	public int getTransfer() {
		return transfer;
	}
	
	public int getDuration() {
		return duration;
	}
	
	/**
	 * Sort by date descending
	 */
	@Override
	public int compareTo(CommLogDataObject another) {
		// A later time returns -1, so a sort puts this record ahead of the other one.
		if ( (this.time - another.time) > 0) {
			return -1;
		} else if ( (this.time - another.time) < 0) {
			return 1;
		} else {
			// Equal times compare as 0, and the sort does not order those records further.
			return 0;
		}
	}
}
