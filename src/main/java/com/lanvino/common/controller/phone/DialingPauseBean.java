package com.lanvino.common.controller.phone;

/**
 * DTMF digits to send after a dialling pause ("," in the number); time counts the pauses.
 */
public class DialingPauseBean {
	private int mTime;
	private String mDtmfDigits;

	public int getTime() {
		return mTime;
	}

	public void setTime(int time) {
		mTime = time;
	}

	public String getDtmfDigits() {
		return mDtmfDigits;
	}

	public void setDtmfDigits(String digits) {
		mDtmfDigits = digits;
	}
}
