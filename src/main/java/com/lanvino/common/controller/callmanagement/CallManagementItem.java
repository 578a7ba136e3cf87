package com.lanvino.common.controller.callmanagement;

/**
 * One call management page (do not disturb, call forwarding, ring my numbers, blocked numbers,
 * 911 address): its key, the web page that manages it and whether its rule is the active one.
 */
public class CallManagementItem {
	private final String mKey;
	private final String mTitle;
	private String mUrl;
	private boolean mActive;

	public CallManagementItem(String key, String title, String url) {
		mKey = key;
		mTitle = title;
		mUrl = url;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getKey() {
		return mKey;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}
}
