package com.lanvino.voip.util;

import android.app.Activity;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;

/**
 * Developer codes typed on the dialer (letters spelled on the keypad):
 * *#*#8372673#*#* (VERBOSE) toggles verbose logging, *#*#787428#*#* (STRICT) toggles strict mode
 * and *#*#797564#*#* (SYSLOG) saves the system log beside the application log.
 */
public class DeveloperUtils {

	private static final String TAG = "DeveloperUtils";

	/** What the last recognised code did, for the caller to show. */
	public static String lastMessage = "";

	/**
	 * @return true if the input is a developer code, which has then been carried out
	 */
	public static boolean react(String input, Activity activity) {
		if ("*#*#8372673#*#*".equals(input)) {
			boolean verbose = !Controllers.get().settings.getBool(ESetting.VerboseLogging);
			Controllers.get().settings.set(ESetting.VerboseLogging, verbose);
			lastMessage = "Verbose logging " + (verbose ? "on" : "off");
		} else if ("*#*#787428#*#*".equals(input)) {
			if (ClientConfig.get().isStrictMode())
				ClientConfig.get().disableStrictMode();
			else
				ClientConfig.get().enableStrictMode(new Class<?>[] { activity.getClass() });
			lastMessage = "Strict mode " + (ClientConfig.get().isStrictMode() ? "on" : "off");
		} else if ("*#*#797564#*#*".equals(input)) {
			lastMessage = Log.saveSystemLog() ? "System log saved to " + Log.getSystemFilePath() : "Saving the system log failed";
		} else {
			return false;
		}
		Log.i(TAG, lastMessage);
		return true;
	}
}
