package com.lanvino.common.mdm.gd.wrapper_interfaces;

import java.util.Map;

/**
 * State events of the container library, as an activity that starts it receives them.
 */
public interface IGoodStateListenerWrapper {

	void onAuthorized();

	void onLocked();

	void onWiped();

	void onUpdateConfig(Map<String, Object> config);

	void onUpdatePolicy(Map<String, Object> policy);

	void onUpdateServices();

	void onUpdateEntitlements();

	void onUpdateDataPlan();
}
