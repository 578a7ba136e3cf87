/*
 * Holds one call log entry as a plain value object. The constructor sets every field, and only
 * name and genbandKey can change afterwards, through their setters or the name fallback in
 * getName. Entries sort newest first, so a sorted list starts with the latest call.
 */
package com.lanvino.common.controller.commlog;

import android.text.TextUtils;

public class CallLogDataObject implements Comparable<CallLogDataObject>{
	
	private int id;
	private String number;
	private int contactId;
	private String name;
	private String account; 
	private String numberType;
	/**
	 * The value compareTo orders by; larger means later.
	 */
	private long time;	
	private int action;	
	private int callStatus; 
	private int transfer; 
	private int duration;
	private String remoteName;
	private String remoteHost;
	private String accountUsername;
	private String accountDomain;
	private String forwardedTo;
	private String genbandKey;
	private String recordingFile;
	
	/**
	 * The value passed as _accountAddress is what getAccount returns, and _timeDate becomes the
	 * time used for sorting.
	 */
	public CallLogDataObject(int _id, String _number, int _contactId, String _name, String _accountAddress, String _numberType, long _timeDate, int _action, int _callStatus, int _transfer, int _duration,
			String _remoteName, String _remoteHost, String _accountUsername, String _accountDomain, String _forwardedTo, String _genbandKey, String _recordingFile) {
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
		remoteName = _remoteName;
		remoteHost = _remoteHost;
		accountUsername = _accountUsername;
		accountDomain = _accountDomain;
		forwardedTo = _forwardedTo;
		genbandKey = _genbandKey;
		recordingFile = _recordingFile;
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
		// An empty or null name is replaced by the number and written back to the field. Later
		// calls then return the number until setName sets another name.
		if (TextUtils.isEmpty(name)) {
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
	
	public String getRemoteName() {
		return remoteName;
	}
	
	public String getRemoteHost() {
		return remoteHost;
	}
	
	public String getAccountUsername() {
		return accountUsername;
	}
	
	public String getAccountDomain() {
		return accountDomain;
	}
	
	public String getForwardedTo() {
		return forwardedTo;
	}
	
	public String getGenbandKey() {
		return genbandKey;
	}
	
	public void setGenbandKey(String _genbandKey) {
		genbandKey = _genbandKey;
	}
	
	public String getRecordingFile() {
		return recordingFile;
	}
	
	/**
	 * A call with no number, or from the "anonymous.invalid" host that SIP uses for a hidden
	 * caller, is anonymous.
	 */
	public boolean isAnonymous() {
		return TextUtils.isEmpty(number) || "anonymous.invalid".equalsIgnoreCase(remoteHost);
	}
	
	/**
	 * Sort by date descending
	 */
	@Override
	public int compareTo(CallLogDataObject another) {
		// The sign of the time difference decides the order. For example, with this.time 2000 and
		// another.time 1000 the difference is 1000, so this returns -1 and the later entry sorts
		// first. Equal times return 0.
		if ( (this.time - another.time) > 0) {
			return -1;
		} else if ( (this.time - another.time) < 0) {
			return 1;
		} else {
			return 0;
		}
	}
}
