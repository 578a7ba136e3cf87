/*
 * Connects the app's UI to its phone, network, connectivity, account and settings controllers. The
 * constructor registers this object as an observer of each of them, and onUiCtrlShutDown detaches
 * every registration and drops the settings reference, so any call that reads settings must come
 * before shutdown. UI requests such as dialling, hold, transfer, conference, DTMF, recording and
 * audio routing are mostly passed straight to the phone controller, and a few go to the SIP stack
 * manager's call and sound managers. Controller callbacks are mapped into the UI phone state held
 * in mState and rebroadcast to IPhoneUIObserver listeners through small notifyObserver wrappers.
 * Most dial paths share one rule: when confirm-dialing is on, the number is only handed to
 * observers to fill in the dialer.
 */
package com.lanvino.voip.uicontroller.phone;

import com.lanvino.common.controller.settings.branding.EDtmfType;

import com.lanvino.common.sdkwrapper.SipStackManager;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.connectivity.IConnectivityEvents;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.AccountsCtrl;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.EActivityState;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.provisioning.ProvisioningUiCtrl;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.google.android.gms.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Acts both as the UI-side events interface (getUICtrlEvents returns this) and as an observer of
 * the lower controllers, so one instance carries both the request path and the callback path.
 */
public class PhoneUICtrl extends SpecUICtrl<IPhoneUIObserver, IPhoneUIEvents, IPhoneUIEvents.EPhoneUIState>
						 implements IConnectivityCtrlObserver, INetworkCtrlObserver,
									IPhoneCtrlObserver, IUIBaseType.Phone, IAccountsUiCtrlObserver, 
									IPhoneUIEvents, ISettingsUiObserver {

    private static final String LOG_TAG = PhoneUICtrl.class.getSimpleName();

    /**
     * Event interface of the phone controller, taken once in the constructor; almost every call
     * request and query ends up here.
     */
    private IPhoneCtrlEvents mPhoneController;
	/**
	 * Assigned last in the constructor; getAccount checks it for null and does not throw.
	 */
	private IAccountsCtrlActions mAccountCtrl;
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	private Context mContext;
	private IUIController mUiCtrl;
	private IController mController;

    /**
     * Created once in the constructor; OnKeyguardDisable and OnKeyguardEnable only test it for
     * null.
     */
    private KeyguardManager.KeyguardLock mKeyguardLock;
    private KeyguardManager mKeyguardManager;
    /**
     * Set by OnKeyguardDisable when the device is in keyguard-restricted input mode;
     * OnKeyguardEnable acts only while it is true and never clears it.
     */
    private boolean mManageKeyguard = false;
    /**
     * Remembers whether observers were last told the network is poor, so onPoorNetworkQuality
     * reports only changes; onPhoneStateChanged clears it on call end and in-call states.
     */
    private boolean mPoorNetworkIndicatorShown = false;

    /**
     * True while a call placed by pushToVoIP is current; cleared by a failed grab, by callGrabber,
     * and when the phone UI state reaches eCallEnded.
     */
    private boolean mPushedToVoIP = false;
    private boolean mbDestroyMainActIfUserMissesCall = false;
	
	private int mRequestedCallId = -1;

    /**
     * Set when an incoming call interrupts a video call, and consumed when the phone returns to a
     * single in-call call, which then shows video again.
     */
    private boolean restoreIncallVideoState = false;

    /**
     * Registers with the phone, network, connectivity, settings and accounts-UI observables; the
     * same list is detached in onUiCtrlShutDown, so a new registration here needs a matching
     * detach there.
     */
    public PhoneUICtrl(IUIController aUIController, IController aController) {
    	Log.d(LOG_TAG, "PhoneUICtrl Constructor");
    	mController = aController;
        mUiCtrl = aUIController;
        mContext = mUiCtrl.getContext();

		mPhoneController = mController.getPhoneCtrl().getEvents();
		mController.getPhoneCtrl().getObservable().attachObserver(this);

		mController.getNetworkCtrl().getObservable().attachObserver(this);
		mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getObservable().attachObserver( this );

        mSettingsUiCtrl = mUiCtrl.getSettingsUICBase().getUICtrlEvents();
        // Only the CallSettings group is observed, and onSettingsChanged ignores what it receives.
        mSettingsUiCtrl.attachObserver( this, new ESettingGroup[] {ESettingGroup.CallSettings} );

        // The UI state starts idle until the phone controller reports a state through
        // onPhoneStateChanged.
        this.mState = EPhoneUIState.eIdle;
        
		Log.d(LOG_TAG, "PhoneUICtrl Constructor calling setTBC");

        // The field is always null at this point in a new instance, so the keyguard manager and
        // lock are fetched exactly once per instance.
        if (mKeyguardManager == null) {
            mKeyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
            mKeyguardLock = mKeyguardManager.newKeyguardLock("com.lanvino.voip.uicontroller.phone.inCallKeyguard");
        }
		
		Log.d(LOG_TAG, "PhoneUICtrl Constructor complete");

		mAccountCtrl = aController.getAccountsCtrl().getEvents();
       	mUiCtrl.getAccountsUICBase().getObservable().attachObserver(this);
    }

    /**
     * The methods from here to isWiredHeadsetOn only pass queries through to the phone controller
     * and add no logic.
     */
    public int getCallCount() {
    	return mPhoneController.getCallCount();
    }
    
    public ArrayList<CallData> getCallListCopy() {
    	return mPhoneController.getCallListCopy();
    }
    
    public String getFormattedNumber(String aNumber, boolean aAddPlus) {
    	return mPhoneController.getFormattedNumber(aNumber, aAddPlus);
    }

    public CallData getLastCall() {
    	return mPhoneController.getLastCall();
    }

    public boolean isBluetoothConnected() {
    	return mPhoneController.isBluetoothConnected();
    }

    public boolean isNativeCallInProgress() {
    	return mPhoneController.isNativeCallInProgress();
    }

    public boolean isWiredHeadsetOn() {
    	return mPhoneController.isWiredHeadsetOn();
    }

   /**
    * Succeeds only when the named account is registered and has push-to-cell enabled, and
    * dialCSNumber then succeeds; dialCSNumber checks the primary account again, so both accounts
    * must be registered.
    */
   public boolean pushToCell(String aNickname) {
	   Account account = getAccount(aNickname);
	   if(account != null && account.getAccountStatus().equals(EAccountStatus.Registered))
	   {
		   // Passing true asks dialNative to start a handoff along with the cell call.
		   if(account.getBool(EAccSetting.GenbandAccEnablePushToCell))
			   return dialCSNumber(true);
		   else
			   Log.d(LOG_TAG, "Can not make pushToCell action. PushToCell feature is not enabled for the account: " + aNickname);
	   }
	   else
		   Log.d(LOG_TAG, "No valid primary account. Can not make pushToCell action.");
		return false;
    }

	/**
	 * Returns null when the grab call was placed, otherwise a message. The first failed check
	 * returns its message without placing the call.
	 */
	public String pushToVoIP(final String aNickname)
	{
		// Checks run in a fixed order: registration, grab-call enabled, native call if required,
		// data connection, then target URI. The first one that fails decides the message.
		boolean success = false;
		String errString = null;
		Account acc = getAccount(aNickname);
		
		if( acc == null || !acc.getAccountStatus().equals(EAccountStatus.Registered))
		{
			errString = "No registered account.";
			Log.w(LOG_TAG, errString);
			return errString;
		}
		
		// In vendor mode the flag comes from the account's own setting; otherwise it comes from
		// the global GrabCallEnabled setting.
		boolean isGrabCallEnabled = mSettingsUiCtrl.genbandEnabled()
				? acc != null && acc.getBool(EAccSetting.GenbandAccGrabCallEnabled)
                : mSettingsUiCtrl.getBool(ESetting.GrabCallEnabled);
		
		if(acc == null || !isGrabCallEnabled)
		{
			errString = "GrabCall feature is not enabled! Can not grab call.";
			Log.w(LOG_TAG, errString);
			return errString;
		}
			
		// A running cell call is required only when GrabCallRequireNativeCall is set; otherwise
		// the grab is attempted without one.
		if(mSettingsUiCtrl.getBool(ESetting.GrabCallRequireNativeCall) && !mPhoneController.isNativeCallInProgress())
		{
			errString = "No cell call is in progress. Can not make pushToVoIP action.";
			Log.w(LOG_TAG, errString);
			return errString;
		}

        // Any of WiFi, fast cell data or slow cell data passes; see isDataConnectionAvailable.
        if (!isDataConnectionAvailable()) {
            errString = "No data connection. Can not make pushToVoIP action.";
            Log.w(LOG_TAG, errString);
            return errString;
        }

		// The target follows the same split as the enabled flag: the per-account URI in vendor
		// mode, the global GrabCallSipUri otherwise.
		String grabCallTarget = acc == null ? "" : (mSettingsUiCtrl.genbandEnabled() ? acc.getStr(EAccSetting.GenbandAccGrabCallSipUri)
		                                                            : mSettingsUiCtrl.getStr(ESetting.GrabCallSipUri));
		// An empty target leaves success false with errString already set, so the code below
		// returns that message and skips the last-error lookup.
		if(TextUtils.isEmpty(grabCallTarget))
		{
			errString = "Invalid GrabCallSipUri! Can not make pushToVoIP action.";
			Log.e(LOG_TAG, errString);
		}
		else
		{
		    // The flag is raised before placing the call and lowered again if grabCall fails, so
		    // after return it is true only when the grab call went out.
		    mPushedToVoIP = true;
		    success = mPhoneController.grabCall(grabCallTarget, aNickname);
		    if(!success)
		        mPushedToVoIP = false;
		}
		
		if(!success)
		{
		    // With no message of its own, the failure is described by the phone controller's last
		    // error; if that is null, a generic text is used.
		    if(errString == null)
		    {
		        BriaError lastError = mPhoneController.getLastError();
		        errString = lastError != null ? lastError.getDescription() : "can not place call!";
		    }
		    
			return errString;
		}
		
		return null;
	}

	/**
	 * Returns null when a call was started, otherwise an error text. With preferData, a data
	 * connection and a known account, it dials the account's grab-call URI over VoIP; in every
	 * other case it dials the cell number without handoff.
	 */
	public String callGrabber(String nickname, boolean preferData) {

        // Reset up front so a grabber call is never taken for a push-to-VoIP call, even if this
        // attempt fails.
        mPushedToVoIP = false;
        Account account = getAccount(nickname);
        boolean success;
        // Example: preferData true but only an Initial connection type that cannot be confirmed as
        // WiFi sends the request down the cell branch instead of failing.
        if (preferData && isDataConnectionAvailable() && account != null) {
            if (mSettingsUiCtrl == null)  {
                Log.e(LOG_TAG, "SettingsUiCtrl not available!");
                return "SettingsUiCtrl not available!";
            }
            // The display name comes from a localized resource string, not from the account.
            String name = mContext.getString(R.string.tCallGrabberItem);
            String number = account.getStr(EAccSetting.GenbandAccGrabCallSipUri);
            // The VoIP branch does not check that the account is registered; it passes no
            // encryption, conference or video, and a calling mode of -1.
            success = mPhoneController.call7Params(number, nickname, name, false, false, false, -1);
        } else {
            // The cell branch fails early, with its own message, when the network controller
            // reports no cell service.
            if (!isCellServiceAvailable()) {
                String err = "Failed to establish callGrabber call!";
                Log.e(LOG_TAG, err);
                return err;
            }
            success = dialCSNumber(false);
        }
        
        if (success) {
            return null;
        } else {
            BriaError lastError = mPhoneController.getLastError();
            return lastError != null ? lastError.getDescription() : "can not place call!";
        }
    }

	/**
	 * Dials the account's meet-me conference URI with "QS" appended, for example a URI "x" becomes
	 * "xQS". It returns null on success, otherwise the last error description or a generic text.
	 */
	public String meetMeConference(String nickname)
	{
		boolean success = false;
		Account account = getAccount(nickname);
		// An unregistered or unknown account skips the dial, and the method falls through to the
		// error branch below.
		if(account != null && account.getAccountStatus().equals(EAccountStatus.Registered))
		{
			String id = account.getStr(EAccSetting.GenbandAccMeetMeConferenceSipUri)+"QS";	
			success = mPhoneController.call7Params(id, nickname, null, false, false, false, -1);
		}
		else
			Log.d(LOG_TAG, "Can not use  meet-me-conference while account is not registered!");
		
		if (success) {
			return null;
		} else {
			BriaError lastError = mPhoneController.getLastError();
			return lastError != null ? lastError.getDescription() : "can not place call!";
		}
	}

	/**
	 * Uses the primary account's handoff number whatever nickname is given; the nickname only
	 * selects the calling account in the private pullCall. An empty or missing number returns
	 * false without dialling.
	 */
	public boolean pullCall(String nickname)
	{
		Account account = mController.getAccountsCtrl().getEvents().getPrimaryAccount();	
		if(account != null && account.getHandOffNumber() != null && !account.getHandOffNumber().equals(""))
			return pullCall(account.getHandOffNumber(), nickname);
		return false;
	}
	
	public boolean isPushedToCell()
	{
		return mPhoneController.isPushedToCell();
	}
	
	public String callVoiceMail(String aNickname) {
		return mPhoneController.callVoiceMail(aNickname);
	}


    public void onNativeDialedNumber(String aNumber) {
    	mPhoneController.onNativeDialedNumber(aNumber);
    }

    public void startTimerForPriDialer() {
    	mPhoneController.startTimerForPriDialer();
    }

    /**
     * Darkens the whole main window when isBright is false; with no main activity it only logs.
     */
    public void setScreenToBright(boolean isBright) {
    	if(mUiCtrl.getMainActivity()==null)
    		Log.w(LOG_TAG, "MainActivity is null!");
    	else
    	{
    		mUiCtrl.getMainActivity().darkenWholeScreen(!isBright);
    		Log.d(LOG_TAG, "Screen Bright is "+isBright);
    	}
    }
    public BriaError getLastError() {
    	return mPhoneController.getLastError();
    }

    public void muteRingtone() {
    	mPhoneController.muteRingtone();
    }

    public boolean isMicrophoneMuted() {
    	return mPhoneController.isMicrophoneMuted();
    }

    public void setMicrophoneMute(boolean mute) {
    	mPhoneController.setMicrophoneMute(mute);
    }

    @Override
    public boolean hold(int callId) {
    	return mPhoneController.hold(callId);
    }

    @Override
    public boolean resume(int callId) {
    	return mPhoneController.resume(callId);
    }

    @Override
    public boolean hangup(int callId) {
    	return mPhoneController.hangup(callId);
    }

    /**
     * The count is read before hangupAll, so the result says whether any call existed, not whether
     * hanging up worked.
     */
    @Override
    public boolean hangupAll() {
    	boolean hadCalls = mPhoneController.getCallCount() > 0;
    	mPhoneController.hangupAll();
    	return hadCalls;
    }

    @Override
    public void swap() {
    	mPhoneController.swap();
    }

    /** The phone controller conferences its active and held call, which are these two. */
    @Override
    public void conference(int callId, int otherCallId) {
    	// Each call remembers whether it was held, so that a split can hold it again.
    	for (CallData call : mPhoneController.getCallListCopy())
    		if (call.getCallId() == callId || call.getCallId() == otherCallId)
    			call.setPreConfHold(call.getOnHold());
    	// The ids above only choose which calls record their hold state; the conference request
    	// itself takes no call ids.
    	mPhoneController.conference();
    }

    /**
     * Both ids are ignored; the phone controller decides which conference to split.
     */
    @Override
    public void splitConference(int callId, int otherCallId) {
    	mPhoneController.splitConference();
    }

    @Override
    public void transferReplace(int callToTransferId, int callToReplaceId) {
    	mPhoneController.transferReplace(callToTransferId, callToReplaceId);
    }

    /**
     * Finds the call by id (the last match wins if there are several), then reads the DTMF type
     * from that call's account. If the call, the account or the setting is missing, RFC is used;
     * for example, an unknown callId sends the digits as RFC.
     */
    @Override
    public void sendDtmf(int callId, String digits) {
    	CallData call = null;
    	for (CallData c : mPhoneController.getCallListCopy())
    		if (c.getCallId() == callId)
    			call = c;
    	Account account = call == null ? null : mAccountCtrl.getAccount(call.getAccountNickname());
    	EDtmfType type = account == null ? null : (EDtmfType) account.getEnum(EAccSetting.DtmfType, EDtmfType.class);
    	SipStackManager.getInstance().getCallManager().sendDtmf(callId, digits, type == null ? EDtmfType.RFC : type);
    }

    /**
     * "Active" here means the phone controller reports that recording can be turned off.
     */
    @Override
    public boolean isCallRecordingActive() {
    	return mPhoneController.isTurnOffRecordingPossible();
    }

    @Override
    public void startCallRecording() {
    	mPhoneController.turnOnCallRecording(0);
    }

    @Override
    public void stopCallRecording() {
    	mPhoneController.turnOffCallRecording();
    }

    @Override
    public boolean isCallRecordingPaused() {
    	return mPhoneController.isCallRecordingPaused();
    }

    /**
     * The per-call recording methods go directly to the SIP stack's call manager rather than
     * through the phone controller.
     */
    @Override
    public boolean isCallRecordingActive(int callId) {
    	return SipStackManager.getInstance().getCallManager().isPartOfActiveCallRecording(callId);
    }

    @Override
    public void startCallRecording(int callId) {
    	// A single call id is wrapped in a one-element array because the call manager takes a list
    	// of calls.
    	SipStackManager.getInstance().getCallManager().startOrResumeCallRecording(new int[] { callId }, false);
    }

    @Override
    public void stopCallRecording(int callId) {
    	SipStackManager.getInstance().getCallManager().stopCallRecording(callId);
    }

    @Override
    public boolean isPushedToVoip() {
    	return mPushedToVoIP;
    }

    @Override
    public boolean isAudioOutBT() {
    	return mPhoneController.getPhoneAudioOutput() == EPhoneAudioOutput.eBluetooth;
    }

    /**
     * Order matters: route the audio, turn the speakerphone state on only for eSpeakerPhone, then
     * record the choice in the phone controller so getPhoneAudioOutput and isAudioOutBT report it.
     */
    @Override
    public void setPhoneAudioOutput(EPhoneAudioOutput output) {
    	SipStackManager.getInstance().getSoundManager().setAudioOutput(output);
    	SipStackManager.getInstance().getSoundManager().changeSpkPhState(false, output == EPhoneAudioOutput.eSpeakerPhone);
    	mPhoneController.setPhoneAudioOutputVariable(output);
    }

    /**
     * Unlike onPhoneStateChanged, this notifies observers even when UseNewWindowManager is on,
     * because switchToState always fires.
     */
    @Override
    public void showVideoInCall() {
    	switchToState(EPhoneUIState.eInCallVideo);
    }

    /** As from the v2 call screen: the flag makes the dialer add the call, shown in the main window. */
    @Override
    public void showAddInCall() {
    	mPhoneController.setAboutToAddCall(true);
    	mUiCtrl.getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.DialerScreen);
    }

    @Override
    public boolean getDestroyMainActIfUserMissesCall() {
    	return mbDestroyMainActIfUserMissesCall;
    }

    @Override
    public void setDestroyMainActIfUserMissesCall(boolean destroy) {
    	mbDestroyMainActIfUserMissesCall = destroy;
    }

    /**
     * Only the direction relative to 1 counts: 1.5 and 10 each raise the volume by one step, 0.2
     * lowers it by one step, and exactly 1 does nothing.
     */
    @Override
    public void changeVolume(float factor) {
    	if (factor > 1f)
    		SipStackManager.getInstance().getSoundManager().increaseVolume();
    	else if (factor < 1f)
    		SipStackManager.getInstance().getSoundManager().decreaseVolume();
    }

    @Override
    public int getCurrentMicrophoneLevelDb() {
    	return SipStackManager.getInstance().getCallManager().getCurrentMicrophoneLevelDb();
    }

    @Override
    public int getCurrentSpeakerLevelDb() {
    	return SipStackManager.getInstance().getCallManager().getCurrentSpeakerLevelDb();
    }

    @Override
    public void setPoorNetworkIndicatorFlag(boolean poor) {
    	mPhoneController.setPoorNetworkIndicatorFlag(poor);
    }

    @Override
    public String getVoiceMailNumber(String accountNickname) {
    	return mPhoneController.getVoiceMailNumber(accountNickname);
    }

    @Override
    public String getLastCalled() {
    	return mPhoneController.getLastCalled();
    }

	public EPhoneUIState getPhoneUIState() {
		return mState;
	}

	/**
	 * The class implements IPhoneUIEvents itself, so the events interface is this instance.
	 */
	public IPhoneUIEvents getUICtrlEvents() {
		return this;
	}
	
    public void idle(int aCallID) {
    	mPhoneController.idle(aCallID);
    }

    public void callBack(String aNumber) {
    	mPhoneController.callBack(aNumber);
    }

    public void transfer(int aCurrentCallId, String aCurrentCallNickname,
    						String aNumberToCall, boolean aBlindXfer) {
    	mPhoneController.transfer(aCurrentCallId, aCurrentCallNickname, aNumberToCall, aBlindXfer);
    }
    

    public int getGenbandSpecificCallCode() {
    	return mPhoneController.getGenbandSpecificCallCode();
    }

    /**
     * The phone controller returns a number, and any non-zero value counts as success.
     */
    public boolean prefixCall(String number, String accountNickname, String displayName) {
    	return mPhoneController.prefixCall(number, accountNickname, displayName)!= 0 ? true :false;
    }

    /**
     * With confirm-dialing on, the number only goes to observers and true is returned although
     * nothing was dialled. Otherwise it is a Generic call with an empty display name, and a
     * non-zero result means success.
     */
    public boolean call(final String aNumber, final String aAccount) {
    	if (mSettingsUiCtrl.getBool(ESetting.FeatureConfirmDialing))
    	{
    	    fireOnSetPhoneNumber(aNumber);
    	    return true;
    	}
    	return mPhoneController.call(aNumber, aAccount, "", CallData.ECallType.Generic)== 0 ? false : true;
    }

    /**
     * Same rule as the two-argument call, but passes the given display name through.
     */
    public boolean call(final String aNumber, final String aAccount, String displayName) {
    	if (mSettingsUiCtrl.getBool(ESetting.FeatureConfirmDialing))
    	{
    		fireOnSetPhoneNumber(aNumber);
    		return true;
    	}
    	return mPhoneController.call(aNumber, aAccount, displayName, CallData.ECallType.Generic)== 0 ? false : true;
    }

    /**
     * Skips the confirm-dialing check and always dials directly.
     */
    public boolean callWithCallingMode(final String aNumber, final String aAccount, String displayName,
			 boolean isEncrypted, boolean supportConf, boolean supportVideo, int callingMode) {
    	
    	return mPhoneController.call7Params(aNumber, aAccount, displayName,
    			isEncrypted, supportConf, supportVideo, callingMode);
    }

    /**
     * Confirm-dialing applies to video calls too; the number is handed to observers and true is
     * returned.
     */
    public boolean callVideo(final String aNumber, final String aAccount) {
    	if (mSettingsUiCtrl.getBool(ESetting.FeatureConfirmDialing))
    	{
    		fireOnSetPhoneNumber(aNumber);
    		return true;
    	}
    	else
    	{
    		return mPhoneController.callVideo(aNumber, aAccount);
    	}
    }
    
    public boolean callVideo(final String aNumber, final String aAccount, String displayName) {
    	if (mSettingsUiCtrl.getBool(ESetting.FeatureConfirmDialing))
    	{
    		fireOnSetPhoneNumber(aNumber);
    		return true;
    	}
    	else
    	{
    		return mPhoneController.callVideo(aNumber, aAccount, displayName);
    	}
    }

    /**
     * Returns false, with an error log, when there is no network controller.
     */
    public boolean isCellServiceAvailable() {
    	IRealCtrlBase<INetworkCtrlObserver,INetworkCtrlEvents> controller = mController.getNetworkCtrl();
    	if(controller != null)
    		return controller.getEvents().isCellServiceReady();
    	else
    	{
    		Log.e(LOG_TAG, "NetworkController not available!");
    		return false;
    	}
    }

    /**
     * WiFi always allows an outgoing VoIP call. Fast or slow cell data allows it only if the
     * primary account allows both 3G calls and VoIP calls. Any other or null type gives false; for
     * example, cell data with a primary account allowing VoIP but not 3G gives false.
     */
    public boolean isVoIPOutgoingCallAvailable()
    {
		INetworkCtrlObserver.EConnType dataConnectionStatus = getConnectionStatus();
		
		if(dataConnectionStatus != null)
		{
			Log.d(LOG_TAG, "Connection type is " + dataConnectionStatus.toString());
			if(dataConnectionStatus.equals(INetworkCtrlObserver.EConnType.Wifi))
			{
				return true;
			}
			else if(dataConnectionStatus.equals(INetworkCtrlObserver.EConnType.CellHighSpeed)||
					dataConnectionStatus.equals(INetworkCtrlObserver.EConnType.CellLowSpeed))
			{
				Account acc = mController.getAccountsCtrl().getEvents().getPrimaryAccount();
				boolean isCellVoIPEnabled3g = false;
                boolean isCellVoIPEnabled = false;
				if(acc!=null)
                {
					isCellVoIPEnabled3g = acc.getAllow3gCallAcc();
                    isCellVoIPEnabled = acc.getAllowVoipCallAcc();
                    Log.d(LOG_TAG, "Primary account "+ acc.getStr(EAccSetting.AccountName));
                }
				else {
                    Log.w(LOG_TAG, "Primary Account is null");
                }
                return isCellVoIPEnabled3g && isCellVoIPEnabled;
			}
		}
		else
			Log.e(LOG_TAG, "con_type is null.");
		
		return false;
    }
    
    /**
     * Counts WiFi and both cell data speeds as available, with no account checks; an unresolved
     * Initial type or null gives false.
     */
    private boolean isDataConnectionAvailable() {
    	boolean isDataAvailable = false;
    	
    	INetworkCtrlObserver.EConnType dataConnectionStatus = getConnectionStatus();
    	
    	if(dataConnectionStatus != null)
    	{
    		isDataAvailable |= dataConnectionStatus.equals(INetworkCtrlObserver.EConnType.Wifi);
    		isDataAvailable |= dataConnectionStatus.equals(INetworkCtrlObserver.EConnType.CellHighSpeed);
    		isDataAvailable |= dataConnectionStatus.equals(INetworkCtrlObserver.EConnType.CellLowSpeed);
    	}
    	return isDataAvailable;
    }
   
    public void doNotFixAudio(EConnType aNewType, String con_str)
    {
    	mPhoneController.doNotFixAudio(aNewType, con_str);
    }
    
    /**
     * Handles every account in the Deregistered state in turn, so two such accounts repeat the
     * sound, logout and dialog steps twice.
     */
    public void regEventLogout() {
        Log.i(LOG_TAG, "regeventLogout is called.");
        List<Account> accList = ((AccountsCtrl) mController.getAccountsCtrl()).getAccounts();
        for (int i = 0; i < accList.size(); i++) {
            final Account acc = accList.get(i);
            Log.i(LOG_TAG, "acc status - " + acc.getAccountStatus());
            if (acc.getAccountStatus() == EAccountStatus.Deregistered) {
                Log.i(LOG_TAG, "c state - " + String.valueOf(mState));
                ProvisioningUiCtrl provisioningUICBase = (ProvisioningUiCtrl) mUiCtrl.getProvisioningUICBase();
                PowerManager powerManager = (PowerManager) mUiCtrl.getContext().getSystemService(Context.POWER_SERVICE);
                boolean isScreenOn = powerManager.isScreenOn();
                // The notification sound plays only while the screen is off, whatever the phone UI
                // state is.
                if (!isScreenOn) {
                    mUiCtrl.getImUICBase().getUICtrlEvents().playNotificationSound();
                }
                // The logout happens only when the phone UI state is idle or call-ended;
                // onPhoneStateChanged calls this again on call end, so a logout that arrives
                // during a call is handled then.
                if (mState == EPhoneUIState.eIdle || mState == EPhoneUIState.eCallEnded) {
                    ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                    // Compares the package of the top activity in the foreground task with this
                    // app's package, to tell whether the app is still in front.
                    String runningActivity = am.getRunningTasks(1).get(0).topActivity.getPackageName();
                    String currentActivity = mContext.getPackageName();
                    // With the main activity live, it logs out and shows the dialog. With the
                    // activity stopped or paused but still on top, it is only brought to the
                    // foreground.
                    if (mUiCtrl.getMainActivityState() == EActivityState.Running || mUiCtrl.getMainActivityState() == EActivityState.Created
                            || mUiCtrl.getMainActivityState() == EActivityState.Restarted || mUiCtrl.getMainActivityState() == EActivityState.Started) {
                        provisioningUICBase.logOut();
                        provisioningUICBase.showRegeventDialog();
                    } else if ((mUiCtrl.getMainActivityState() == EActivityState.Stopped || mUiCtrl.getMainActivityState() == EActivityState.Paused)
                            && runningActivity.equals(currentActivity)) {
                        mUiCtrl.bringMainActivityToForeground(null);
                    }
                }
            }
        }
    }

    public boolean tryToFixAudio(final CallData aCallData, EConnType aNewConnType) {
    	return mPhoneController.tryToFixAudio(aCallData, aNewConnType);
    }

    public void revertFixAudio() {
    	mPhoneController.revertFixAudio();
    }

    public boolean isHeadsetPlugged() {
        return mPhoneController.getWiredHeadsetIsPlugged();
    }
    
    /**
     * Always notifies observers, even when the new state equals the current one.
     */
    public void switchToState(EPhoneUIState state) {
    	Log.d(LOG_TAG, "switch to "+state.toString()+" state.");
        mState = state;
        fireOnPhoneStateChanged(mState);
	}
    
    /**
     * Returns true once the native dial is handed over, not when the call connects. It refuses
     * while a native call is running or when the primary account is missing or unregistered.
     */
    private boolean dialCSNumber(boolean startHandoff)
    {
    	boolean success = false;
    	if(mPhoneController.isNativeCallInProgress())
    		Log.w(LOG_TAG, "Native call is in progress. Can not complete dialCSNumber.");
    	else
    	{
    		Account acc = mAccountCtrl.getPrimaryAccount();
    		if(acc != null && acc.getAccountStatus().equals(EAccountStatus.Registered))
    		{
    			String number = acc.getStr(EAccSetting.GenbandAccGrabberCSNumber);
    			Log.i(LOG_TAG, "Calling circuit switched cell number " + number);
    			mPhoneController.dialNative( number, startHandoff);
    			success = true;
    		}
    		else
    			Log.w(LOG_TAG, "Can not complete dialCSNumber. No valid primary account!");
    	}
    	return success;
    }
    
	/**
	 * Returns null for a missing accounts controller or a null or empty nickname; otherwise it
	 * returns whatever the controller's lookup yields.
	 */
	private Account getAccount(String aNickname)
    {
    	if(mAccountCtrl == null) {
    		Log.e(LOG_TAG, "mAccountCtrl is null.");
    		return null;
    	} 
    	else if(aNickname != null && aNickname.length() > 0)
    		return mAccountCtrl.getAccount(aNickname);
    	else {
			Log.e(LOG_TAG, "Invalid parameter value: aNickname is null or empty.");
			return null;
    	}
    }
    
	/**
	 * Returns null when there is no network controller. An Initial result is double-checked with
	 * the connectivity controller: it becomes Wifi only if that reports WiFi, and stays Initial
	 * otherwise.
	 */
	private INetworkCtrlObserver.EConnType getConnectionStatus()
	{
		INetworkCtrlObserver.EConnType dataConnectionStatus = null;
		IRealCtrlBase<INetworkCtrlObserver,INetworkCtrlEvents> controller = mController.getNetworkCtrl();
		if(controller != null)
		{
			dataConnectionStatus = controller.getEvents().getConnectionStatus();
			if(dataConnectionStatus == INetworkCtrlObserver.EConnType.Initial)
			{
				Log.d(LOG_TAG, "Connection type is Initial. Double check");
				IConnectivityCtrlObserver.EDataConType eDataConType = mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getConnectionType();
				Log.d(LOG_TAG, "eDataConType is " + eDataConType);
				if(eDataConType == IConnectivityCtrlObserver.EDataConType.eWiFi)
					dataConnectionStatus = INetworkCtrlObserver.EConnType.Wifi;
			}
		}
		else
			Log.e(LOG_TAG, "NetworkController not available!");	
		return dataConnectionStatus;
	}
    
	/**
	 * Maps the five listed controller states one to one; any other controller state yields null.
	 */
	private IPhoneUIEvents.EPhoneUIState  mapStateToUiState(IPhoneCtrlEvents.EPhoneState aState)
    {
    	IPhoneUIEvents.EPhoneUIState eTargetState = null;
		switch(aState){
			
    		case eIdle:
    			eTargetState = IPhoneUIEvents.EPhoneUIState.eIdle;
    			break;
			case eInCall:
				eTargetState = IPhoneUIEvents.EPhoneUIState.eInCall;
				break;
			case eIncomingVoipCall:
				eTargetState = IPhoneUIEvents.EPhoneUIState.eIncomingVoipCall;
				break;
			case eRinging:
				eTargetState = IPhoneUIEvents.EPhoneUIState.eRinging;
				break;
			case eCallEnded:
				eTargetState = IPhoneUIEvents.EPhoneUIState.eCallEnded;
				break;
		}
		return eTargetState;
	}
    
	/**
	 * Same confirm-dialing rule as call, but places a PullCall-type call with an empty display
	 * name.
	 */
	private boolean pullCall(String aNumber, String aAccount)
    {
    	boolean ok = false;
    	if( mSettingsUiCtrl.getBool(ESetting.FeatureConfirmDialing) ) {
	    	fireOnSetPhoneNumber(aNumber);
	    	ok = true;
	    } else {
	    	ok = mPhoneController.call(aNumber, aAccount, "", CallData.ECallType.PullCall)== 0 ? false : true;
	    }
    	return ok;
    }

    /**
     * Each fire method wraps one observer callback in an INotificationAction and hands it to
     * notifyObserver, which runs it for the registered observers.
     */
    private void fireOnUIEventCallback( final int aType, final Object[] aParams) {
        notifyObserver( new INotificationAction<IPhoneUIObserver>() {
            @Override public void execute(IPhoneUIObserver aObserver) {
                aObserver.onUIEventCallback(aType, aParams);
            }
        } );
    }
    
    private void fireOnNativeCallTerminated( ) {
        notifyObserver( new INotificationAction<IPhoneUIObserver>() {
            @Override public void execute(IPhoneUIObserver aObserver) {
                aObserver.onNativeCallTerminated();
            }
        } );
    }
    
    private void fireOnCallDataUpdated( final CallData callData) {
        notifyObserver( new INotificationAction<IPhoneUIObserver>() {
            @Override public void execute(IPhoneUIObserver aObserver) {
                aObserver.OnCallDataUpdated(callData);
            }
        } );
    }

    private void fireOnForceCallUi() {
        notifyObserver( new INotificationAction<IPhoneUIObserver>() {
        	@Override public void execute(IPhoneUIObserver aObserver) {
                aObserver.onForceCallUi();
            }
        } );
    }

    private void fireOnNewCommLog( final ICommLog aCommLog) {
        notifyObserver( new INotificationAction<IPhoneUIObserver>() {
            @Override public void execute(IPhoneUIObserver aObserver) {
                aObserver.onNewCommLog(aCommLog);
            }
        } );
    }

    private void fireOnServiceStatusChanged( final EServiceState status) {
        notifyObserver( new INotificationAction<IPhoneUIObserver>() {
            @Override public void execute(IPhoneUIObserver aObserver) {
                aObserver.onServiceStatusChanged(status);
            }
        } );
    }
    
    /**
     * The second argument of onPhoneStatusChanged is always null from this class.
     */
    private void fireOnPhoneStateChanged( final EPhoneUIState aState) {
        notifyObserver( new INotificationAction<IPhoneUIObserver>() {
    	   @Override public void execute(IPhoneUIObserver aObserver) {
    	        aObserver.onPhoneStatusChanged(aState, null);
    	    }
        } );
    }

    private void fireOnDataConnectionChanged( final EConnType aConType) {
        notifyObserver( new INotificationAction<IPhoneUIObserver>() {
    	   @Override public void execute(IPhoneUIObserver aObserver) {
    	        aObserver.onDataConnectionStatusChanged(aConType);
    	    }
        } );
    }
    
    private void fireOnCallQualityChanged( final int quality) {
        notifyObserver( new INotificationAction<IPhoneUIObserver>() {
        	@Override public void execute(IPhoneUIObserver aObserver) {
        		aObserver.onCallQualityChanged(quality);
        	}
        } );
    }

	
	private void fireOnMicrophoneMuteChanged() {
        notifyObserver( new INotificationAction<IPhoneUIObserver>() {
            @Override public void execute(IPhoneUIObserver aObserver) {
                aObserver.onMicrophoneMuteStateChanged();
            }
        });
    }
    
	private void fireOnBlueToothStateChanged(final boolean state)
	{
		notifyObserver( new INotificationAction<IPhoneUIObserver>() {
            @Override public void execute(IPhoneUIObserver aObserver) {
                aObserver.onBlueToothStateChanged(state);
            }
        });
	}
	
	private void fireOnWiredHeadsetStateChanged(final boolean state)
	{
		notifyObserver( new INotificationAction<IPhoneUIObserver>() {
            @Override public void execute(IPhoneUIObserver aObserver) {
                aObserver.onWiredHeadsetStateChanged(state);
            }
        });
	}
    
    private void fireOnShutdown() {
        notifyObserver( new INotificationAction<IPhoneUIObserver>() {
            @Override 
            public void execute(IPhoneUIObserver aObserver) {
                aObserver.onPhoneUIShutdown();
            }
        });
    }
    
    
    private void fireOnPktLossInfo( final int aLossRatio) {
    	notifyObserver( new INotificationAction<IPhoneUIObserver>() {
            @Override public void execute(IPhoneUIObserver aObserver) {
                aObserver.onPktLossInfo( aLossRatio);
            }
        } );
    }
    
    private void fireOnGoodQualityProven() {
    	notifyObserver( new INotificationAction<IPhoneUIObserver>() {
            @Override public void execute(IPhoneUIObserver aObserver) {
                aObserver.onGoodQualityProven();
            }
        } );
    }
    
    private void fireOnPoorNetworkQuality(final boolean isPoor) {
        notifyObserver( new INotificationAction<IPhoneUIObserver>() {
            @Override public void execute(IPhoneUIObserver aObserver) {
                aObserver.onPoorNetworkQuality(isPoor);
            }
        } );
    }
    
    // IPhoneCtrlObserver Methods     
    public void OnManualHandoff(boolean aIsHandoffStarted) {
    	// Resets to idle and notifies observers whether the handoff started or not.
    	Log.d(LOG_TAG, "OnManualHandoff(" + (aIsHandoffStarted?"true":"false") + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    	switchToState(EPhoneUIState.eIdle);
    	
    }
    
    // Start IPhoneCtrlObservable implementation
    
    public void OnDisplayMessage( final String msg) {
		// The message goes to the status bar under the phone category and is dropped when the
		// status bar has no events interface.
		INotificationsUiController uiControllerEvents = mUiCtrl.getStatusBarUICBase().getUICtrlEvents();
		if( uiControllerEvents != null){
			uiControllerEvents.sendNewStatusMsg(msg, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
		}
    }
    
    public void OnNewCommLog( final ICommLog aCommLog) {
    	fireOnNewCommLog( aCommLog);
    }

    public void OnGoodQualityProven() {
    	fireOnGoodQualityProven();
    }

    public void OnKeyguardDisable() {
        Log.d(LOG_TAG,  "OnKeyguardDisable()"); //$NON-NLS-1$
        // Only records that the keyguard is up, for OnKeyguardEnable to act on later.
        if( mKeyguardManager.inKeyguardRestrictedInputMode() && mKeyguardLock != null)
        {
            Log.d(LOG_TAG, "Disabling keyguard lock"); //$NON-NLS-1$
            mManageKeyguard = true;
        }
    }

    public void OnKeyguardEnable() {
        Log.d(LOG_TAG,  "OnKeyguardEnable()"); //$NON-NLS-1$
        if( mKeyguardLock != null && mManageKeyguard == true)
        {
            Log.d(LOG_TAG,  "Releasing keyguard lock - disconected" ); //$NON-NLS-1$
            // With the push feature on, tells the push controller the app is not in the
            // background; without it, this callback only logs.
            if(mSettingsUiCtrl.getBool(ESetting.FeaturePush)) {
            	IPushCtrlActions pushEvents = mController.getPushCtrl().getEvents();
            	pushEvents.setIsBackground(false);
            }
        }
    }
    
    public void OnPowerManagerActivate()
    {
    	Log.d(LOG_TAG, "OnPowerManagerActivate()");
    	// Activation lights the screen, while OnPowerManagerDeactivate below only logs.
    	setScreenToBright(true);
    }
    
    public void OnPowerManagerDeactivate()
    {
    	Log.d(LOG_TAG, "OnPowerManagerDeactivate()");
    }
    
    public void OnPktLossInfo( int aLossRatio) {
    	fireOnPktLossInfo( aLossRatio);
    }
    
    public void onCallQualityChanged(int quality) {
    	fireOnCallQualityChanged(quality);
    }
    
    public void onMicrophoneMuteChanged() {
        fireOnMicrophoneMuteChanged();
    }
    
    public void OnBluetoothStateChanged(boolean isOn)
	{
		fireOnBlueToothStateChanged(isOn);
	}
	
	public void OnWiredHeadsetStateChanged(boolean isOn)
	{
		fireOnWiredHeadsetStateChanged(isOn);
	}
    // End IPhoneCtrlObservable implementation

    
	// Start IUIControllerBase implementation

    public void onConnectionLost( String aMessage) {
        // Shows a long toast made of the localized "connection lost" text, a colon and the given
        // message.
        CustomToast.makeCustText( mContext, mContext.getString( R.string.tConnectionLost) + ": " + aMessage, Toast.LENGTH_LONG).show();
    }
	

    /**
     * Detaches from all the observables attached in the constructor, then clears mSettingsUiCtrl;
     * observers get onPhoneUIShutdown last. After this, any method that reads settings cannot be
     * used.
     */
    public void onUiCtrlShutDown() {
        Log.d(LOG_TAG,  "onUiShutdown()");
        mUiCtrl.getAccountsUICBase().getObservable().detachObserver(this);
		mController.getPhoneCtrl().getObservable().detachObserver(this);
		mController.getNetworkCtrl().getObservable().detachObserver(this);
		mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getObservable().detachObserver( this );
        mSettingsUiCtrl.detachObserver( this);
		mSettingsUiCtrl = null;
		fireOnShutdown();
    }
    
	// End UIControllerBase
    
    
	//    IAccountsUICtrlObserver
    public void onAccountsChanged(AccountsChangeInfo aAccountsChangeInfo) {
    }

    /**
     * Only a Deregistered status triggers anything, and regEventLogout then scans all accounts,
     * not just the one changed.
     */
    public void onAccountStatusChanged(Account aEditedAccount) {
        if (aEditedAccount.getAccountStatus() == EAccountStatus.Deregistered) {
            Log.i(LOG_TAG,  "regeventlogout called from onAccountStatusChanged " + "EAccountStatus = " + aEditedAccount.getAccountStatus());
            regEventLogout();
        }
    }

    public void onPrimaryAccountChanged(Account aAccount) {}
	public void onAccountVMNumberChanged(VoiceMail aVoiceMail) {}

    // <ISettingsUiCtrlObserver>
    @Override
    public void onSettingsChanged(Set<ESetting> aChangedSettings) {}
    
	// </ISettingsUiCtrlObserver>

	public void OnUIEventCallback(final int type, final Object [] params) {
        // Posted to the main thread; the other forwards here notify observers on the caller's
        // thread.
        Threading.executeOnMainThread(new Runnable() {
            public void run() {
                fireOnUIEventCallback( type, params);
            }
        });
	}
	
	public void OnNativeCallTerminated() {
		fireOnNativeCallTerminated();
	}
	
	public void OnCallDataUpdated(final CallData callData) {
		fireOnCallDataUpdated(callData);
	}

    @Override
    public void onDataConnected(EConnType aConType) {
        fireOnDataConnectionChanged(aConType);
    }

    /**
     * A disconnect is reported through the same callback as a connection, with EConnType.None.
     */
    @Override
    public void onDataDisconnected() {
        fireOnDataConnectionChanged(EConnType.None);
    }

    @Override
    public void onDataSuspended(final boolean isSuspended) {

    }
    
    @Override
    public void onDataConnected(EDataConType aType, IConnectivityEvents.ECellType aCellType, boolean aDataAvailable) {
    }

    @Override
    public void onDataDisconnected_() {
    }

    
    @Override
    public void onCellModeChanged(boolean isCellModeEnabled) {
    }

    @Override
    public void onIncomingCallUiNeeded() {
    }
    
    @Override
    public void onNoAudioFix(final CallData callData, final INetworkCtrlObserver.EConnType to) {
        notifyObserver( new INotificationAction<IPhoneUIObserver>() {
            @Override public void execute(IPhoneUIObserver aObserver) {
                aObserver.onNoAudioFix(callData, to);
            }
        } );
    }
    
    /**
     * Reports only changes: the inputs true, true, false notify observers with true once and then
     * with false once.
     */
    @Override
    public void onPoorNetworkQuality( final boolean isPoor) {
       	if( mPoorNetworkIndicatorShown == false && isPoor) {
       		fireOnPoorNetworkQuality(true);
       		mPoorNetworkIndicatorShown = true;
       	} else if( mPoorNetworkIndicatorShown && isPoor == false) {
       		fireOnPoorNetworkQuality(false);
       		mPoorNetworkIndicatorShown = false;
       	}
    }

    /**
     * Maps the controller state to a UI state, then adjusts it for video calls, tells observers,
     * resets per-call flags and triggers any pending logout.
     */
    @Override
    public void onPhoneStateChanged(final IPhoneCtrlEvents.EPhoneState state) {
    	IPhoneUIEvents.EPhoneUIState previousState = mState;

    	// Remaps only when the controller state differs from the one the current UI state stands
    	// for, so a UI state that refines the same controller state is kept.
    	if(mState.getPhoneState() != state)
    		mState = mapStateToUiState(state);
		Log.d(LOG_TAG, "Switched state from " + previousState + " to " + mState);

        // An incoming call during video sets the restore flag. The first return to in-call with a
        // single call switches back to video and clears the flag.
        if(previousState == IPhoneUIEvents.EPhoneUIState.eInCallVideo && mState == IPhoneUIEvents.EPhoneUIState.eIncomingVoipCall) {
            restoreIncallVideoState = true;
        } else if(mState == IPhoneUIEvents.EPhoneUIState.eInCall && getCallCount() == 1 && restoreIncallVideoState) {
            mState = IPhoneUIEvents.EPhoneUIState.eInCallVideo;
            restoreIncallVideoState = false;
        }

        
		// With the new window manager on, observers are not told here; the adjustment below for an
		// ended video call changes mState after any notification.
		if(!mSettingsUiCtrl.getBool(ESetting.UseNewWindowManager))
		{
			fireOnPhoneStateChanged(mState);
		}

		// A new or ended call resets the poor-network indicator, so the next poor report notifies
		// observers again.
		if(mState == EPhoneUIState.eCallEnded || mState == EPhoneUIState.eInCall || mState == EPhoneUIState.eInCallVideo)
			mPoorNetworkIndicatorShown = false;

		if(mState == EPhoneUIState.eCallEnded)
			mPushedToVoIP = false;

        // When a video call ends with two calls listed, the call that is not disconnected is kept;
        // the second call is chosen if the first is disconnected, otherwise the first. If the kept
        // call is not on hold, the state stays eInCallVideo.
        if(previousState == IPhoneUIEvents.EPhoneUIState.eInCallVideo && mState == IPhoneUIEvents.EPhoneUIState.eCallEnded) {
            ArrayList<CallData> calls = getCallListCopy();

            if(calls.size() == 2) {
                CallData recallData = calls.get(0).getCallState() == ICallStateObserver.ECallStates.STATE_DISCONNECTED ? calls.get(1) : calls.get(0);
                if(!recallData.getOnHold())
                    mState = IPhoneUIEvents.EPhoneUIState.eInCallVideo;
            }
        }

        // Runs the deregistration handling that regEventLogout only performs while the phone UI
        // state is idle or call-ended.
        if(mState == EPhoneUIState.eCallEnded)
         	{regEventLogout();}

	}

    @Override
    public void onServiceStatusChanged(EServiceState serviceStatus) {
        fireOnServiceStatusChanged(serviceStatus);
    }
    
    public void onForceCallUi() {
    	fireOnForceCallUi();
    }
    
    public void OnMissedCall() {
        fireOnMissedCall();
    }
    
    /**
     * The call list is checked per observer when it is notified: with any call present, the number
     * fills the add-call field, otherwise the main dialer.
     */
    @Deprecated
    private void fireOnSetPhoneNumber( final String aNumber) {
        notifyObserver( new INotificationAction<IPhoneUIObserver>() {
            @Override public void execute(IPhoneUIObserver aObserver) {
                if (getCallListCopy().size() > 0)
                    aObserver.onSetAddCallPhoneNumber(aNumber);
                else
                    aObserver.onSetPhoneNumber(aNumber);
            }
        } );
    }


    private void fireOnMissedCall() {
        notifyObserver( new INotificationAction<IPhoneUIObserver>() {
            @Override public void execute(IPhoneUIObserver aObserver) {
                aObserver.onMissedCall();
            }
        } );
    }
	
    /**
     * Only logs the result; exception and success are logged independently, so a failed POST with
     * an exception produces two warnings.
     */
    public void OnVQmonServerPostFinished(boolean aSuccess, Exception aException) {
    	if(aException == null) {
    		Log.d(LOG_TAG, "VQmon POST had no exceptions");
    	} else {
    	    Log.w(LOG_TAG, "VQmon POST had exception ", aException);
    	}
    	if (aSuccess) {
    		Log.d(LOG_TAG, "VQmon POST was a success");
    	} else {
    	    Log.w(LOG_TAG, "VQmon POST failed");
    	}
    }
}
