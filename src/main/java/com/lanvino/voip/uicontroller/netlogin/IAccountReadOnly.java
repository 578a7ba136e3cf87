/*
 * Read-only view of one account's settings; AccountDb2 writes an Account column by column through
 * these getters and returns its rows as this type from getAllAccounts. isPrimary and
 * getAccountInfo have no column in that table.
 */
package com.lanvino.voip.uicontroller.netlogin;

import com.lanvino.voip.settings.ISettings;

public interface IAccountReadOnly {
	
	EAccountStatus getAccountStatus();
	
	String getNickname();
	String getDisplayName();
	String getUserName();
	String getPassword();
	String getDomain();
	String getOutProxy();
	String getVoiceMail();
	boolean getGlobalIp();
	boolean getGlobalIp3G();
	boolean getIncomingCalls();
	int getSipRegistrationInterval();
	boolean isPrimary();
	boolean isEnabled();
	boolean getSingleRegister();
	ISettings.ESipTransportType2 getSipTransportType();
	ISettings.EEncryptAudio2 getEncryptAudioType();
	int getUdpKeepaliveWifi();
	int getUdpKeepalive3G();
	String getDpMatch1();
	String getDpRemovePrefix1();
	String getDpAddPrefix1();
	String getDpMatch2();
	String getDpRemovePrefix2();
	String getDpAddPrefix2();
	String getDpMatch3();
	String getDpRemovePrefix3();
	String getDpAddPrefix3();
	String getAuthorizationName();
	boolean getUseTelUri();

	
	UiAccountInfo getAccountInfo();

}
