package com.lanvino.voip.ui.provisioning;

import java.util.Map;

/**
 * The manager a login or onboarding dialog belongs to: the dialogs only ask it to start
 * onboarding. Both the provisioning dialog manager and the older ProvisioningDialogMgr are owners.
 */
public interface IProvisDialogOwner {

	void doOnboarding(boolean ignorePreviousErrors, Map<String, String> inviteParams);
}
