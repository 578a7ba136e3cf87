/*
 * A mutable record for one call-log entry. It holds when the call happened, the remote party,
 * direction, read status, outcome, duration and a new flag. Callers reading through ICommLog see
 * mostly getters, while the concrete setters fill in the rest. The account nickname, remote host
 * and forwarded-to fields start as empty strings. Time, call status and remote extension start as
 * null, so validateCallLog returns false until all three have been set.
 */
package com.lanvino.common.controller.commlog;

import java.util.Date;

public class CommLog implements ICommLog {

	/**    Call Id */
    private int mId;
    
    /**    time log was created */
    private Date mTime;
    
    /**    status of comms log */
    private int mStatus;
    
    /**    direction of call */
    private int mDirection;

    /**    number */
    private String mRemoteExtension;
    
    /**    remote name */
    private String mRemoteName;
    
    /**    callstatus */
    private ECallStatus mCallStatus;
    
    /**    duration */
    private long mCallDuration;
    
    /**    true if it is a new call log */
    private boolean mNew;

    /**
     * Empty-string defaults mean these three getters return "" rather than null, unless a caller
     * passes null to a setter.
     */
    private String mAccountNickname = "";
    private String mRemoteHost = "";
    private String mForwardedTo = "";

	@Override
	public long getCallDuration() {
		return mCallDuration;
	}
	
	public void setCallDuration(long duration){
		mCallDuration = duration;
	}

	@Override
	public ECallStatus getCallStatus() {
		return mCallStatus;
	}
	
	public void setCallStatus(ECallStatus callStatus){
		mCallStatus = callStatus;
	}

	@Override
	public int getDirection() {
		return mDirection;
	}
	
	/**
	 * Any int is stored. ICommLog defines 0 as outgoing and 1 as incoming, but no range check is
	 * made here.
	 */
	public void setDirection(int direction){
		mDirection = direction;
	}

	@Override
	public int getId() {
		return mId;
	}

	@Override
	public void setId(int id){
		mId = id;
		
	}
	
	@Override
	public String getRemoteExtension() {
		return mRemoteExtension;
	}
	
	public void setRemoteExtension(String remoteExtension){
		mRemoteExtension = remoteExtension;
	}

	@Override
	public int getStatus() {
		return mStatus;
	}
	
	/**
	 * Read status is kept separate from the new flag and from mCallStatus; ICommLog defines 0 as
	 * unread and 1 as read.
	 */
	public void setStatus(int status){
		mStatus = status;
	}

	@Override
	public Date getTime() {
		return mTime;
	}
	
	public void setTime(Date time){
		mTime = time;
	}

	@Override
	public String getRemoteName() {
		return mRemoteName;
	}
	
	@Override
	public void setRemoteName(String remoteName){
		mRemoteName = remoteName;
	}
	
	public void setNew(boolean nw){
		mNew = nw;
	}
	
	@Override
	public boolean getNew(){
		return mNew;
	}

	@Override
	public String getAccountNickname() {
		return mAccountNickname;
	}

	public void setAccountNickname(String accountNickname) {
		mAccountNickname = accountNickname;
	}

	@Override
	public String getRemoteHost() {
		return mRemoteHost;
	}

	public void setRemoteHost(String remoteHost) {
		mRemoteHost = remoteHost;
	}

	@Override
	public String getForwardedTo() {
		return mForwardedTo;
	}

	public void setForwardedTo(String forwardedTo) {
		mForwardedTo = forwardedTo;
	}

	@Override
	public boolean validateCallLog() {
		// Only the three reference fields are checked, because the int, long and boolean fields
		// can never be null. For example, a log with a time and a status but no extension returns
		// false.
		return mTime != null && mCallStatus != null && mRemoteExtension != null;
	}

}
