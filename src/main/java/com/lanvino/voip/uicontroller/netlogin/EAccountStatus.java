/*
 * Lists the states an account can be in. Each state carries whether the account counts as enabled
 * and two drawable ids, one for normal display and one for the primary account. Only eDisabled is
 * not enabled.
 */
package com.lanvino.voip.uicontroller.netlogin;

import com.lanvino.voip.R;

public enum EAccountStatus {

	eDisabled(false, R.drawable.account_status_disabled, R.drawable.account_status_disabled_primary),
	eTryingToRegister(true, R.drawable.account_status_trying_to_register, R.drawable.account_status_trying_to_register_primary),
	eRegistered(true, R.drawable.account_status_registred, R.drawable.account_status_registred_primary),
	eRegistrationFailed(true, R.drawable.account_status_registration_failed, R.drawable.account_status_registration_failed_primary),
	eRegisteredOutboundOnly(true, R.drawable.account_status_registred_outgoing, R.drawable.account_status_registred_outgoing_primary);

	private final boolean mbIsEnabled;
	private final int mResIdNormalIcon;
	private final int mResIdPrimaryIcon;
	
	private EAccountStatus(boolean bIsEnabled, int resIdNormalIcon, int resIdPrimaryIcon) {
		this.mbIsEnabled = bIsEnabled;
		this.mResIdNormalIcon = resIdNormalIcon;
		this.mResIdPrimaryIcon = resIdPrimaryIcon;
	}
	
	public boolean isEnabled() {
		return mbIsEnabled;
	}
	
	/**
	 * Returns the primary-account icon when bIsPrimary is true, otherwise the normal one.
	 */
	public int getIconResId(boolean bIsPrimary) {
		return bIsPrimary ? mResIdPrimaryIcon : mResIdNormalIcon;
	}
}
