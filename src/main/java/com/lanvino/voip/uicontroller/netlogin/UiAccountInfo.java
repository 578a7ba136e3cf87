/*
 * A mutable holder for the settings of one account as entered in the UI. createAccount builds an
 * Account from it, and changeAccount copies it into an existing Account. Each field has a public
 * default so a new instance is a usable empty form, and deepCopyFrom copies every field so two
 * instances share no String objects.
 */
package com.lanvino.voip.uicontroller.netlogin;

import com.lanvino.voip.settings.ISettings;

public class UiAccountInfo
{
	/**
	 * The string fields start as empty strings rather than null, so the `new String` copies in
	 * deepCopyFrom and the nickname comparisons in NetLoginUICtrl work on a fresh instance.
	 */
	public String mNickname = "";
	public String mDisplayName = "";
	public String mUserName = "";
	public String mPassword = "";
	public String mDomain = "";
	public String mOutboundProxy = "";
	public String mAuthorizationName = "";
	public String mVoicemail = "";
	/**
	 * These defaults are what a new account gets when the form does not change them, for example
	 * UDP transport and no audio encryption.
	 */
	public boolean mbGlobalIp = true;
	public boolean mbGlobalIp3G = true;
	public ISettings.ESipTransportType2 meSipTransport = ISettings.ESipTransportType2.eUDP;
	public ISettings.EEncryptAudio2 meEncryptAudio = ISettings.EEncryptAudio2.eNever;
	public boolean mbIncomingCalls = true;
	public boolean mbSingleRegister = false;
	/**
	 * The default of 900 seconds equals 15 minutes.
	 */
	public int mSipRegistrationIntervalInSeconds = 900;
	public boolean mbUseTelUri = false;
	/**
	 * Separate values are kept for the two network kinds. The defaults are 30 for the Wi-Fi
	 * variant and 9 for the 3G variant; no unit is given in the code.
	 */
	public int mUdpKeepaliveWifi = 30;
	public int mUdpKeepalive3G = 9;
	/**
	 * Three numbered groups, each holding a match, a remove-prefix and an add-prefix string,
	 * copied and exposed group by group.
	 */
	public String mDpMatch1 = "";
	public String mDpRemovePrefix1 = ""; 
	public String mDpAddPrefix1 = "";
	public String mDpMatch2 = "";
	public String mDpRemovePrefix2 = ""; 
	public String mDpAddPrefix2 = "";
	public String mDpMatch3 = "";
	public String mDpRemovePrefix3 = ""; 
	public String mDpAddPrefix3 = "";
	
	public UiAccountInfo(){}
	
	/**
	 * The copy constructor gives the same field-by-field copy as deepCopyFrom.
	 */
	public UiAccountInfo(UiAccountInfo uiAccountInfo)
	{
		deepCopyFrom(uiAccountInfo);
	}
	
    /**
     * Strings are copied with `new String`, so a null string field in the source throws
     * NullPointerException. Primitives and enum constants are assigned directly. The nickname is
     * overwritten too, which is why changeAccount reads the old nickname before calling this.
     */
    public void deepCopyFrom(UiAccountInfo uiAccountInfo)
    {
        mNickname = new String(uiAccountInfo.mNickname);
        mDisplayName = new String(uiAccountInfo.mDisplayName);
        mUserName = new String(uiAccountInfo.mUserName);
        mPassword = new String(uiAccountInfo.mPassword);
        mDomain = new String(uiAccountInfo.mDomain);
        mOutboundProxy = new String(uiAccountInfo.mOutboundProxy);
        mAuthorizationName = new String(uiAccountInfo.mAuthorizationName);
        mVoicemail = new String(uiAccountInfo.mVoicemail);
        mbGlobalIp = uiAccountInfo.mbGlobalIp;
    	mbGlobalIp3G = uiAccountInfo.mbGlobalIp3G;
        meSipTransport = uiAccountInfo.meSipTransport;
        meEncryptAudio = uiAccountInfo.meEncryptAudio;
        mbIncomingCalls = uiAccountInfo.mbIncomingCalls;
        mbSingleRegister = uiAccountInfo.mbSingleRegister;
        mSipRegistrationIntervalInSeconds = uiAccountInfo.mSipRegistrationIntervalInSeconds;
        mbUseTelUri = uiAccountInfo.mbUseTelUri;
        mUdpKeepaliveWifi = uiAccountInfo.mUdpKeepaliveWifi;
        mUdpKeepalive3G = uiAccountInfo.mUdpKeepalive3G;

        mDpMatch1 = new String(uiAccountInfo.mDpMatch1);
        mDpRemovePrefix1 = new String(uiAccountInfo.mDpRemovePrefix1);
        mDpAddPrefix1 = new String(uiAccountInfo.mDpAddPrefix1);
        
        mDpMatch2 = new String(uiAccountInfo.mDpMatch2);
        mDpRemovePrefix2 = new String(uiAccountInfo.mDpRemovePrefix2);
        mDpAddPrefix2 = new String(uiAccountInfo.mDpAddPrefix2);
        
        mDpMatch3 = new String(uiAccountInfo.mDpMatch3);
        mDpRemovePrefix3 = new String(uiAccountInfo.mDpRemovePrefix3);
        mDpAddPrefix3 = new String(uiAccountInfo.mDpAddPrefix3);
    }
	
    public String getNickname()					{ return mNickname; }
    public String getDisplayName()				{ return mDisplayName; }
    public String getUserName()					{ return mUserName; }
    public String getPassword()					{ return mPassword; }
    public String getDomain()					{ return mDomain; }
    /**
     * The getter names differ from some field names: getOutProxy returns mOutboundProxy and
     * getVoiceMail returns mVoicemail.
     */
    public String getOutProxy()					{ return mOutboundProxy; }
    public String getAuthorizationName()		{ return mAuthorizationName; }
    public String getVoiceMail()				{ return mVoicemail; }
    public boolean getGlobalIp()				{ return mbGlobalIp; }
    public boolean getGlobalIp3G()			    { return mbGlobalIp3G; }
    public boolean getSingleRegister()			{ return mbSingleRegister; }
    public ISettings.ESipTransportType2 getSipTransportType() { return meSipTransport; }
    public ISettings.EEncryptAudio2 getEncryptAudioType() { return meEncryptAudio; }
    public boolean getIncomingCalls()			{ return mbIncomingCalls; }
    /**
     * Returns the value in seconds, despite the shorter name.
     */
    public int getSipRegistrationInterval()		{ return mSipRegistrationIntervalInSeconds; }
    public boolean getUseTelUri()				{ return mbUseTelUri; }
    public int getUdpKeepaliveWifi()			{ return mUdpKeepaliveWifi; }
    public int getUdpKeepalive3G()				{ return mUdpKeepalive3G; }

    public String getDpMatch1()					{ return mDpMatch1; }
    public String getDpRemovePrefix1()			{ return mDpRemovePrefix1; }
    public String getDpAddPrefix1()				{ return mDpAddPrefix1; }
	
    public String getDpMatch2()					{ return mDpMatch2; }
    public String getDpRemovePrefix2()			{ return mDpRemovePrefix2; }
    public String getDpAddPrefix2()				{ return mDpAddPrefix2; }
	
    public String getDpMatch3()					{ return mDpMatch3; }
    public String getDpRemovePrefix3()			{ return mDpRemovePrefix3; }
    public String getDpAddPrefix3()				{ return mDpAddPrefix3; }
	
}
