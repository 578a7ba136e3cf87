package com.lanvino.common.controller.phone;

import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

/**
 * A call request from an intent: the number of its tel:/sip: (or other) URI, and the extras
 * "account", "display" (display name), "dial" (call at once, default: when the URI's query names
 * "dial", as in cpctel:gina?dial, or unless it is ACTION_DIAL) and "video".
 */
public class BriaCallUriBundle {
	private final String mNumber;
	private final String mAccount;
	private final String mDisplayName;
	private final boolean mDial;
	private final boolean mVideo;

	public BriaCallUriBundle(Intent intent) {
		Uri uri = intent.getData();
		String number = uri == null ? intent.getStringExtra("number") : uri.getSchemeSpecificPart();
		boolean dialQuery = false;
		if (number != null) {
			number = number.replaceFirst("^//", "");
			int query = number.indexOf('?');
			if (query >= 0) {
				dialQuery = Arrays.asList(number.substring(query + 1).split("&")).contains("dial");
				number = number.substring(0, query);
			}
		}
		mNumber = number;
		mAccount = intent.getStringExtra("account");
		mDisplayName = intent.getStringExtra("display");
		mDial = intent.getBooleanExtra("dial", dialQuery || !Intent.ACTION_DIAL.equals(intent.getAction()));
		mVideo = intent.getBooleanExtra("video", false);
	}

	/**
	 * The number without visual separators; a SIP address is kept as it is.
	 */
	public String getCleanNumber() {
		if (mNumber == null)
			return null;
		String n = mNumber.trim();
		return n.contains("@") ? n : n.replaceAll("[\\s\\-().]", "");
	}

	public String getAccount() {
		return mAccount;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public boolean getDial() {
		return mDial;
	}

	public boolean getVideo() {
		return mVideo;
	}
}
