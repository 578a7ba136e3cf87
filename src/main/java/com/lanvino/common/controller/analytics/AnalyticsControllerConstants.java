/*
 * Holds the analytics constants. GenericAnalyticsController keys its stored counts by each
 * EAnalyticsEvents constant's name(), so renaming a constant starts a fresh count under the new
 * key.
 */
package com.lanvino.common.controller.analytics;

public final class AnalyticsControllerConstants {

	/**
	 * Private constructor: the class only holds the nested enum.
	 */
	private AnalyticsControllerConstants() {
	}

	/**
	 * User actions and application events that are counted.
	 */
	public enum EAnalyticsEvents {
		EAnalyticsEvent_AccessCallHistory,
		EAnalyticsEvent_AccessCallHistory_All,
		EAnalyticsEvent_AccessCallHistory_All_ViewContact,
		EAnalyticsEvent_AccessCallHistory_In,
		EAnalyticsEvent_AccessCallHistory_In_ViewContact,
		EAnalyticsEvent_AccessCallHistory_Out,
		EAnalyticsEvent_AccessCallHistory_Out_ViewContact,
		EAnalyticsEvent_AccessCallHistory_Missed,
		EAnalyticsEvent_AccessCallHistory_Missed_ViewContact,
		EAnalyticsEvent_AccessHelpSettings,
		EAnalyticsEvent_AccessPreferenceSettings,
		EAnalyticsEvent_AccessVoicemail,
		EAnalyticsEvent_Application_Crash,
		EAnalyticsEvent_ComposeSMS,
		EAnalyticsEvent_DialpadOpen,
		EAnalyticsEvent_DisableSetting_SMS,
		EAnalyticsEvent_DisableSetting_Video,
		EAnalyticsEvent_EnableSetting_SMS,
		EAnalyticsEvent_EnableSetting_Video,
		EAnalyticsEvent_ProvisionAttempt_Failed,
		EAnalyticsEvent_ProvisionAttempt_Successful
	}
}
