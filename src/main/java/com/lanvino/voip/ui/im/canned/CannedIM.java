package com.lanvino.voip.ui.im.canned;

/** One ready-made message the user can pick instead of typing. */
public class CannedIM {
	private String mMessage;

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}
}
