/*
 * Observer callbacks for RCS: the account used for RCS changed, or the known capabilities changed.
 */
package com.lanvino.common.controller.rcomm.capability;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IRcsCapabilityCtrlObserver extends IRealCtrlObserver {
	void onRcsAccountChanged(Account aAccount);
	void onRcsCapabilitiesChanged();
}
