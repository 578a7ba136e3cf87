/*
 * Holds a presence subscription request, fixed at creation apart from its new flag. equals
 * compares type, URI and account, null-safe and case-sensitive, and ignores display name and flag.
 * hashCode uses only URI and type, so requests that are equal always hash alike.
 */
package com.lanvino.common.controller.contact.buddy;

import android.text.TextUtils;

/**
 * A presence subscription request; two requests are equal when type, URI and account match.
 */
public class BuddyRequest implements IBuddyRequest {

	private final String mUri;
	private final String mDisplayName;
	private final String mAccountNickname;
	private final EBuddyRequestType mType;
	/**
	 * The only changeable field; it is not part of equals or hashCode, so setting it keeps a
	 * request findable in a hash set.
	 */
	private boolean mIsNewRequest;

	public BuddyRequest(String uri, String displayName, String accountNickname, EBuddyRequestType type, boolean isNew) {
		mUri = uri;
		mDisplayName = displayName;
		mAccountNickname = accountNickname;
		mType = type;
		mIsNewRequest = isNew;
	}

	@Override
	public String getUri() { return mUri; }

	@Override
	public String getDisplayName() { return mDisplayName; }

	@Override
	public String getAccountNickname() { return mAccountNickname; }

	@Override
	public EBuddyRequestType getType() { return mType; }

	@Override
	public boolean isNewRequest() { return mIsNewRequest; }

	public void setIsNewRequest(boolean isNew) { mIsNewRequest = isNew; }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BuddyRequest))
			return false;
		BuddyRequest r = (BuddyRequest) o;
		return mType == r.mType && TextUtils.equals(mUri, r.mUri) && TextUtils.equals(mAccountNickname, r.mAccountNickname);
	}

	@Override
	public int hashCode() {
		// Requests that differ only in account share a hash, e.g. the same URI on two accounts,
		// but equals still tells them apart.
		return (mUri == null ? 0 : mUri.hashCode()) * 31 + (mType == null ? 0 : mType.hashCode());
	}
}
