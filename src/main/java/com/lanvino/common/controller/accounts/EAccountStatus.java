package com.lanvino.common.controller.accounts;

/**
 * Registration state of an account. Every status but Disabled belongs to an enabled account.
 * The tag carries the detail of the last failure (e.g. the TLS certificate problem); it lives on
 * the shared enum constant, so each setTag overwrites it for every holder.
 */
public enum EAccountStatus {
	Disabled(false, false),
	TryingToRegister(true, false),
	Registered(true, true),
	RegisteredOutboundOnly(true, true),
	RegistrationFailed(true, false),
	Unregistered(true, false),
	Deregistered(true, false);

	private final boolean mEnabled;
	private final boolean mRegistered;
	private String mTag;

	EAccountStatus(boolean enabled, boolean registered) {
		mEnabled = enabled;
		mRegistered = registered;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public boolean isRegistered() {
		return mRegistered;
	}

	public String getTag() {
		return mTag;
	}

	public void setTag(String tag) {
		mTag = tag;
	}
}
