package com.lanvino.common.controller.commlog;

import java.util.Date;

public interface ICommLog {

	/**
	 * This numbering is the reverse of CommLogs, where CALL_INCOMING is 0 and CALL_OUTGOING is 1.
	 * Values from one set cannot be used as the other without converting.
	 */
	public static final int DIRECTION_OUTGOING = 0;
	public static final int DIRECTION_INCOMING = 1;


	public static final int STATUS_UNREAD=0;
	public static final int STATUS_READ=1;


	/**   status of call */
	public enum ECallStatus
	{
		CALL_STATUS_IDLE(0),			// idle - no call history exists for this number
		CALL_STATUS_ANSWERED(1),			// call with duration recently completed - received or dialed
		CALL_STATUS_TERMINATED(2),	// call terminated by user on path of an ongoing call
		CALL_STATUS_MISSED(3),			// missed call with no duration 
		CALL_STATUS_REJECTED(4),		// incoming call rejected by clicking reject/decline 
		CALL_STATUS_CANCELLED(5),	// ringing call cancelled/terminated by caller
		CALL_STATUS_VM(6),				// call status len of remote message 
		
		// returned by getStatus() for values without a matching status
		CALL_STATUS_UNKNOWN(100);
		
		/**
		 * mStatus is the stored numeric code, and getVaule returns it. Codes must stay unique,
		 * because getStatus returns the first match.
		 */
		ECallStatus( int val )	{	mStatus = val;	}
		public int getVaule()	{	return mStatus;	}
		private int mStatus;
		
		/**
		 * Linear scan over values(). An int with no match, such as 7 or -1, yields
		 * CALL_STATUS_UNKNOWN, never null and never an exception.
		 */
		public static ECallStatus getStatus( int status )	{
			for( ECallStatus eStatus : ECallStatus.values() )		{
				if( eStatus.mStatus == status ) {
					return eStatus;
				}
			}
			
			return CALL_STATUS_UNKNOWN;
		}
	};
	
	public abstract long getCallDuration();

	public abstract ECallStatus getCallStatus();
	
	public abstract int getDirection();
	
	public abstract int getId();
	
	public abstract void setId(int CallId);
	
	public abstract String getRemoteExtension();

	public abstract int getStatus();

	public abstract Date getTime();
	
	public abstract String getRemoteName();
	
	public abstract void setRemoteName(String remoteName);
	
	public abstract boolean getNew();

	/** Nickname of the account the call was made on. */
	public abstract String getAccountNickname();

	/** Host part of the remote address, empty when the number has none. */
	public abstract String getRemoteHost();

	/** Where the call was forwarded to, empty when it was not. */
	public abstract String getForwardedTo();

	/** True when the log holds what a call log entry needs: a time, a status and a remote party. */
	public abstract boolean validateCallLog();


}
