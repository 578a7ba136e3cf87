package com.lanvino.voip.util;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;

/**
 * UI rules of the Genband builds.
 */
public class GenbandUIUtil {

	/**
	 * Whether the presence status of a contact is shown. Outside Genband builds it always is
	 * (also for a contact without presence, which shows as unknown); in a Genband build only a
	 * subscribed presence has a status worth showing.
	 */
	public static boolean showPresenceStatus(Presence presence) {
		if (!Controllers.get().settings.getBool(ESetting.FeatureGenband))
			return true;
		return presence != null && presence.isSubscribed();
	}
}
