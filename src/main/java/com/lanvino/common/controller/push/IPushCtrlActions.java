package com.lanvino.common.controller.push;

public interface IPushCtrlActions {

	/** Whether the application is in the background. */
	void setIsBackground(boolean isBackground);

	/** Registers the SIP accounts with the push server, or takes them off it. */
	void registerToPushServer(boolean register);

	void startPushTimer(int aInterval);

	void cancelPushTimer();

	void saveGcmRegistrationId(String regId, int versionCode);

	/**
	 * @return the stored registration id, or an empty string when the application version changed
	 */
	String getGcmRegistrationId(int currentAppVersion);

	void prepareAppShutdown();

	void enableAccounts(String type);
}
