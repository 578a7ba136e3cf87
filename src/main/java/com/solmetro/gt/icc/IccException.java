/*
 * Exception carrying one ErrorCode whose numeric code selects a fixed message text, optionally
 * followed by a mechanism string; getMessage builds the text on each call and toString prefixes it
 * with GT_ICCException.
 */
package com.solmetro.gt.icc;

@SuppressWarnings("serial")
public class IccException extends IccBaseException {
	public static enum ErrorCode {
		SERVICES_GENERAL (1), 
		SERVICES_APP_NOT_FOUND (2), 
		SERVICES_SERVICE_NOT_FOUND (3), 
		SERVICES_SERVICE_VERSION_NOT_FOUND (4), 
		SERVICES_METHOD_NOT_FOUND (5), 
		SERVICES_NOT_ALLOWED (6), 
		SERVICES_INVALID_PARAMS (7), 
		SERVICES_IN_USE (8), 
		SERVICES_CERTIFICATE_NOT_FOUND (9), 
		SERVICES_METHOD_DISABLED (10), 
		SERVICES_VERSION_DISABLED (11), 
		SERVICES_SERVICE_DISABLED (12), 
		SERVICES_SENDING_APP_IN_BACKGROUND (13), 
		SERVICES_NULL_CONNECTION (14), 
		SERVICES_ENTERPRISE_USER_NOT_MATCH (15);
		
		private final int code; 
		/**
		 * Indexed by code minus one, so the entry order must match codes 1 to 15; a new constant
		 * needs its message at the matching position, or describe returns the wrong text or throws
		 * for a code past the end.
		 */
		private static String[] messages = {
			"Generic error",
			"Requested application not found",
			"Requested service not found",
			"Name of unsupported type provided",
			"Method not found",
			"This service is not allowed",
			"Parameters are not correct",
			"Service in use", 
			"Certificate not found, is a signing request in progress ?",
			"Method disabled",
			"Version disabled",
			"Service disabled",
			"Sending application in background", 
			"Connection is NULL",
			"Enterprise user number does not match"
		};
		ErrorCode (int code) {
		    this.code = code;
        }
		
		public final String describe() {
			return messages [code - 1];
		}
		
		public final int getCode() {
			return code;
		}
		
	}
	
	private ErrorCode error;
	/**
	 * Set to 1 only by the two-argument constructor; getMessage tests this flag rather than
	 * checking mechanism for null, so a null mechanism passed there still prints as null, e.g.
	 * "Service in use (Mechanism level: null)".
	 */
	private int mechanismFlag = 0;
    private String mechanism = null;
	
	public IccException (ErrorCode error) {
        this.error = error;
    }
	
	public IccException (ErrorCode error, String mechanism) {
        this.error = error;
        this.mechanismFlag = 1;
        this.mechanism = mechanism;
    }
	
	public final ErrorCode getError () {
	    return error;
	}
	
	@Override public String getMessage() {
	    String message;
	    if (mechanismFlag == 0) {
	        message = error.describe ();
	    } else {
	        message = error.describe () + " (Mechanism level: " + mechanism + ")";
	    }
        return message;
    }
	
	@Override
	public String toString() {
	    return "GT_ICCException: " + getMessage ();
	}
}
