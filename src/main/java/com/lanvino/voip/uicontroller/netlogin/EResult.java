/*
 * Pass or fail result with a message; each constant is shared, so its message persists.
 */
package com.lanvino.voip.uicontroller.netlogin;

public enum EResult {
	
	eOK,
	eError;
	
	private String mMessage;
	
	public void setMessage(String message) {
		mMessage = message;
	}
	
	public String getMessage() {
		return mMessage;
	}
	

}
