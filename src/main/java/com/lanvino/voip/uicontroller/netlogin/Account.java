/*
 * A package-private mutable account that extends UiAccountInfo with a registration status and
 * setters writing its inherited fields. Status starts disabled and changes through enable, disable
 * or setAccountStatus. A redundant enable or disable logs an error but still assigns the status.
 * One static reference, shared by all instances, marks the primary account, and isPrimary compares
 * against it by identity. getAccountInfo hands out a new UiAccountInfo built from the account on
 * every call.
 */
package com.lanvino.voip.uicontroller.netlogin;

import android.util.Log;

import com.lanvino.voip.settings.ISettings;

// A class for internal class-wide use only (not public)
class Account extends UiAccountInfo implements IAccountReadOnly {
	
	private static final String LOG_TAG = "Account";
	
	// only 1 Primary
	private static IAccountReadOnly msPrimaryAccount = null;
	
	/**
	 * Static and shared by every Account. Setting a different object makes isPrimary false for the
	 * previous primary.
	 */
	static void setPrimaryAccount( IAccountReadOnly primaryAccount ){
		msPrimaryAccount = primaryAccount;
	}
	static IAccountReadOnly getPrimaryAccount() {
		return msPrimaryAccount;
	}

	// data - account status
	EAccountStatus meAccountStatus = EAccountStatus.eDisabled;
	boolean mbOutOfCoverage = false;
	
	// ctors
	Account(){};
	/**
	 * Field values come from the given info, but status still starts at eDisabled.
	 */
	Account( UiAccountInfo uiAccountInfo )	{
		super( uiAccountInfo );
	}
	
	@Override
	public EAccountStatus getAccountStatus()	{	return meAccountStatus;	}
	
	@Override
	public boolean isEnabled()	{	return meAccountStatus.isEnabled();	}
	
	// status
	void setAccountStatus( EAccountStatus eAccountStatus ) {
		// The old status is logged before the assignment, since it is lost once the field is
		// overwritten.
		Log.d(	LOG_TAG,
				"setAccountStatus() - accountNickname==" + getNickname() + 
				"; oldAccountStatus==" + meAccountStatus + 
				"; newAccountStatus==" + eAccountStatus );
		
		meAccountStatus = eAccountStatus;
	}
	
	void enable()	{
		// The warning does not stop the change: calling enable on an already enabled account
		// resets it to eTryingToRegister.
		if( meAccountStatus != EAccountStatus.eDisabled ) {
			Log.e( LOG_TAG, "account is already enabled" );
		}
		meAccountStatus = EAccountStatus.eTryingToRegister;		
	}
	void disable()	{
		// Likewise, a redundant disable only logs and leaves the status eDisabled.
		if( meAccountStatus == EAccountStatus.eDisabled ) {
			Log.e( LOG_TAG, "account is already disabled" );
		}
		meAccountStatus = EAccountStatus.eDisabled;		
	}
	
	@Override
	public UiAccountInfo getAccountInfo() {
		// A new object on each call, built through UiAccountInfo's constructor from this account.
		return new UiAccountInfo(this);
	}
	
	// set data

	public void setNickname( String nickname ) {	super.mNickname = nickname;	}
	@Override
	public boolean isPrimary()	{	 return this == msPrimaryAccount;	}
	public void setDisplayName( String displayName ) {	super.mDisplayName = displayName;	}
	public void setUserName( String userName ) {	super.mUserName = userName;	}
	public void setPassword( String pass ) {	super.mPassword = pass;	}
	public void setDomain( String domain ) {	super.mDomain = domain;	}
	public void setOutboundProxy( String outboundProxy ) {	super.mOutboundProxy = outboundProxy;	}
	public void setAuthorizationName( String authorizationName ) {	super.mAuthorizationName = authorizationName;	}
	public void setVoiceMail( String voiceMail ) {	super.mVoicemail = voiceMail;	}
	public void setGlobalIp( boolean bGlobalIp ) {	super.mbGlobalIp = bGlobalIp;	}
	public void setGlobalIp3G( boolean bGlobalIp3G ) {	super.mbGlobalIp3G = bGlobalIp3G;	}
	public void setSingleRegister( boolean bSingleRegister ) {	super.mbSingleRegister = bSingleRegister;	}
	public void setSipTransportType( ISettings.ESipTransportType2 eSipTransportType ) {	super.meSipTransport = eSipTransportType;	}
	public void setEncryptAudioType( ISettings.EEncryptAudio2 eEncryptAudio ) {	super.meEncryptAudio = eEncryptAudio;	}
	// int 0= false , otherwise true
	public void setIncomingCalls( int value ) {
		// Only 0 maps to false; any other value, such as 2 or -1, maps to true.
		if ( value == 0 ) {
			super.mbIncomingCalls = false;
		} else {
			super.mbIncomingCalls = true;
		}
	}
	public void setIncomingCalls( Boolean value ) { 
			super.mbIncomingCalls = value;
	}
	public void setSipRegistrationInterval( int sipRegistrationInterval ) {	super.mSipRegistrationIntervalInSeconds = sipRegistrationInterval;	}
	public void setUseTelUri( boolean bUseTelUri ) {	super.mbUseTelUri = bUseTelUri;	}
	public void setUdpKeepaliveWifi( int value ) {	super.mUdpKeepaliveWifi = value;	}
	public void setUdpKeepalive3G( int value ) {	super.mUdpKeepalive3G = value;	}
	/**
	 * Three numbered groups of match, remove-prefix and add-prefix values; each setter stores its
	 * string as given, with no check.
	 */
	public void setDpMatch1( String value ) {	super.mDpMatch1 = value;	}
	public void setDpRemovePrefix1( String value ) {	super.mDpRemovePrefix1 = value;	}
	public void setDpAddPrefix1( String value ) {	super.mDpAddPrefix1 = value;	}
	public void setDpMatch2( String value ) {	super.mDpMatch2 = value;	}
	public void setDpRemovePrefix2( String value ) {	super.mDpRemovePrefix2 = value;	}
	public void setDpAddPrefix2( String value ) {	super.mDpAddPrefix2 = value;	}
	public void setDpMatch3( String value ) {	super.mDpMatch3 = value;	}
	public void setDpRemovePrefix3( String value ) {	super.mDpRemovePrefix3 = value;	}
	public void setDpAddPrefix3( String value ) {	super.mDpAddPrefix3 = value;	}
}
