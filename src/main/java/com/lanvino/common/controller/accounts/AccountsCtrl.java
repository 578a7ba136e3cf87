/*
 * Keeps the app's list of SIP and XMPP accounts and ties it to the SIP stack. Changes go through
 * AccountsPersister, logins and logouts go through the stack's RegistrationManager, and every
 * change is reported to IAccountsCtrlObserver observers as status, list, primary-account or
 * voicemail events. The stack calls back with registration status and MWI updates, and the
 * settings controller reports setting changes; these handlers rewrite the persisted accounts and
 * may re-initialise the stack. A battery-saver path logs all accounts out while the app is in the
 * background and back in when it returns: calls are debounced on a Handler, then applied under
 * mBatterySaverLock, followed by a Timer re-check. onStartCtrl must run before anything else,
 * because every collaborator field is null until it does.
 */
package com.lanvino.common.controller.accounts;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.lanvino.common.ApplicationState;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EBatterySaverMode;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.EMediaType;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.observers.IMwiObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.IRegistrationManagerObserver;
import com.lanvino.common.sdkwrapper.MwiManager;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.StackInitException;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.BroadWorksException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Serves as its own action interface, since getEvents returns this. It also listens to three
 * sources: settings, MWI (from MwiManager) and registration status (from RegistrationManager).
 */
public class AccountsCtrl extends 
RCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> 
implements IAccountsCtrlActions, ISettingsObserver, IMwiObserver,
		   IRegistrationManagerObserver{
	/**
	 * Source of global settings, feature flags and account templates, and the observable that
	 * attachSettingsObserver subscribes to; assigned only in onStartCtrl.
	 */
	private ISettingsCtrlActions mSettingsCtrl;
	private IController mController;

	/**
	 * Obtained from the SipStackManager singleton in onStartCtrl; used for per-account login and
	 * logout and for the connection type read in the error-code handling.
	 */
	private RegistrationManager mRegManager;
	private MwiManager mVoicemailManager;
	/**
	 * Store of the account instances; lookups by id or nickname return the internal instance, and
	 * the AccountsChangeInfo from updateAccount decides which observer events fire.
	 */
	private AccountsPersister mAccountsPersister;
	/**
	 * Created with the no-argument Handler constructor, so it posts to the looper of the thread
	 * that ran onStartCtrl; used only for presence retry posts and set to null in onDestroyCtrl.
	 */
	private Handler mPresenceUpdateHandler;
	/**
	 * number of presence update attempts
	 */
	private short mPresenceUpdateCounter = 0;
	/**
	 * Shared by enterBatterySaver and exitBatterySaver, so clearing its queue drops whichever
	 * enter or exit is still pending and only the latest request runs.
	 */
	private Handler mBatterySaverHandler;
	
	/**
	 * True while accounts have been logged out by battery saver. It is guarded by mBatterySaverLock
	 * in registerAccounts, unregisterAccounts and the delayed re-check, and it is reassigned inside
	 * those blocks.
	 */
	private Boolean mInBatterySaverMode = false;
	/**
	 * Serialises registerAccounts, unregisterAccounts and the Timer re-check, which run on the
	 * handler thread and on the Timer thread.
	 */
	private final Object mBatterySaverLock = new Object();
	private boolean mEnteringBatterySaverMode = false;
	/**
	 * True after enterBatterySaver and false after exitBatterySaver; updateBatterySaverStatus
	 * reads it to exit battery saver only while the app is in the foreground.
	 */
	private boolean mAppIsInBackground = false;
	/**
	 * Runs the delayed logout re-check. It is replaced rather than reused, because a cancelled
	 * java.util.Timer rejects new schedules with IllegalStateException.
	 */
	private Timer mBatterySaverTimer = new Timer();
	/**
	 * Wall-clock milliseconds of the last enter or exit request. It starts at 0, so 0 + 5000 - now
	 * is negative and the first request runs without delay.
	 */
	private long mLastBatterySaverAction = 0;
	/**
	 * Gate for unregisterAllAccounts: true from onReadyCtrl until onDestroyCtrl.
	 */
	private boolean mReady = false;
	
	/**
	 * onSettingsChanged receives change sets only for these three groups: account data, global
	 * settings and the BroadWorksData group.
	 */
	private void attachSettingsObserver(){
		ArrayList<ESettingGroup> groups = new ArrayList<ESettingGroup>();
		groups.add( ESettingGroup.AccountsData );
		groups.add( ESettingGroup.GlobalSettings );
		groups.add( ESettingGroup.BroadWorksData ); 
		mSettingsCtrl.attachObserver(AccountsCtrl.this, 
								  		groups.toArray(new ESettingGroup[groups.size()]));
	}
	
	/**
	 * Returns true only when the battery saver policy allows it, no call exists and no incoming
	 * call is ringing. An empty call list counts as no calls.
	 */
	private boolean checkForUnregisterAccounts(boolean allowDuringCall) {

		boolean shouldUnregister = false;
		boolean canUnregister = shouldGoToBatterySaverMode(allowDuringCall);
		
		if (canUnregister) {

			boolean isCurrentIncomingCall = false;
			
			try {
				// Any exception from the phone controller leaves isCurrentIncomingCall false, so
				// that failure does not block the logout.
				isCurrentIncomingCall = mController.getPhoneCtrl().getEvents().isIncomingCallInProgress();
			} catch(Exception e) {
			}
            
			// Null phone events count as zero calls.
			int nCalls = mController.getPhoneCtrl().getEvents() != null ? mController.getPhoneCtrl().getEvents().getCallCount() : 0;
			if(nCalls == 0 && !isCurrentIncomingCall && canUnregister) {
				shouldUnregister = true;
			}

		}
		return shouldUnregister;
	}
	
	private void detachSettingsObserver() {
		mSettingsCtrl.detachObserver(AccountsCtrl.this);
	}
	
	/**
	 * Accounts are addressed in the stack by nickname. Types other than SIP and XMPP cause no
	 * stack call.
	 */
	private void disableAccountInSuaInterface(Account account){
		if(account.getType() == EAccountType.Sip){
			mRegManager.logoutAccount(account.getStr(EAccSetting.Nickname));
		}
		else if(account.getType() == EAccountType.Xmpp) {
			mRegManager.disconnectXmppAcc(account.getStr(EAccSetting.Nickname));
		}
	}
	
	/**
	 * Marks the account disabled and persists that before stopping it in the stack. It then clears
	 * the error code and message so observers see no stale failure, and fires
	 * onAccountStatusChanged. It never fires onAccountsChanged or a primary change; callers handle
	 * those.
	 */
	private void disableAccountInternal(Account account){
		Log.d("AccountsCtrl", "disableAccount() accountNickname==" + account.getStr(EAccSetting.Nickname));	
		account.disable();
		mAccountsPersister.updateAccount(account);
		disableAccountInSuaInterface(account);
		account.setRegistrationErrorCode(0);//reseting regError
		account.setRegistrationErrorMessage("");
		fireOnAccountStatusChanged(account);
	}

	/**
	 * Every failure path ends in disableAccountInternal, so the account is left disabled. The
	 * returned result says why, and the account status event has already fired.
	 */
	private EAccountResult enableAccountInternal(Account account) {
		Log.d("AccountsCtrl", "enableAccountInternal() - account.Nickname = "+ account.getStr(EAccSetting.Nickname));
		
		// Example: a SIP account missing only its Password passes when AllowEmptySIPPassword is
		// true; an XMPP account missing its Password fails. The missing field is stored on the
		// shared EmptyMandatoryField constant, where the caller reads it back.
		EAccSetting emptyField = account.getMissingMandatoryField();
		boolean allowEmptySipPassword = mSettingsCtrl.getBool(ESetting.AllowEmptySIPPassword);
		if(emptyField != null && 
		  !(account.getType() == EAccountType.Sip && emptyField ==  EAccSetting.Password && allowEmptySipPassword)){
			EAccountResult.EmptyMandatoryField.setResultDetails(emptyField);
			disableAccountInternal(account);
			return EAccountResult.EmptyMandatoryField;
		}
		
		// Only another enabled account with a different id that isMatching blocks this one.
		// Disabled look-alikes do not block it.
		for(Account returnAccount : mAccountsPersister.getAccounts()){
			if(returnAccount.isEnabled() && 
			   returnAccount.getId() != account.getId() && 
			   returnAccount.isMatching(account)){
				disableAccountInternal(account);
				return EAccountResult.NotUniqueUserDomain;
			}
		}
		
		// The account is enabled before the license check; a failed check reverts it through
		// disableAccountInternal in the else branch.
		account.enable();
		
 		ILicenseCtrlActions licenseEvents = mController.getLicenseCtrl( ).getEvents( );
		String errorMessage = "";
		if(licenseEvents.isLicensed(ELicenseType.eBaseLicense)) {
			if(account.getType() == EAccountType.Sip){
				// A negative result is logged. Only -5 and -3 get a user message and the
				// RegistrationFailed status; any other negative value leaves the status to later
				// stack callbacks.
				int regAccResult = mRegManager.loginAccount(account);
   				if(regAccResult < 0) {
   					Log.e("AccountsCtrl", "enableAccountInternal() - loginAcocunt in registeration manager failed: " + regAccResult);
   				}
   				if(regAccResult == - 5) {
					// The message text depends on genbandEnabled(): one resource string is used
					// when it is true and another otherwise.
					errorMessage = mSettingsCtrl.genbandEnabled() ? Utils.getResourceString("tCellDataConnectionIsNotEnabledGenband") :
																	Utils.getResourceString("tCellDataConnectionIsNotEnabled");
					account.setAccountStatus(EAccountStatus.RegistrationFailed);
				}
				else if(regAccResult == - 3) {
					errorMessage = Utils.getResourceString("tThereIsNoDataChannel");
					account.setAccountStatus(EAccountStatus.RegistrationFailed);
				}
			}
			else if(account.getType() == EAccountType.Xmpp) {
				// XMPP connection results are not checked here; status arrives later through
				// onAccountStatusChanged.
				SipStackManager.getInstance().getRegistrationManager().connectXmppAcc(account);
			}

			// The error code is reset to 0 while the message may still hold the -5 or -3 text, and
			// Success is returned even in those cases.
			account.setRegistrationErrorCode(0);//reseting regError
			account.setRegistrationErrorMessage(errorMessage);
			fireOnAccountStatusChanged(account);
			
			return EAccountResult.Success;
		} else {
			disableAccountInternal(account);
			return EAccountResult.LicenseCheckFailed;			
		}
	}
	
	/**
	 * Each fire helper wraps a single observer call in an INotificationAction and hands it to
	 * RCtrlBase.notifyObserver, which applies it to the attached observers.
	 */
	private void fireOnAccountStatusChanged(final Account account){
		notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
			public void execute(IAccountsCtrlObserver observer) {
				observer.onAccountStatusChanged(account);
			}
		});
	}
	
	private void fireOnAccountVMNumberChanged(final VoiceMail voice){
		AccountsCtrl.this.notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
			public void execute(IAccountsCtrlObserver observer) {
				observer.onAccountVMNumberChanged(voice);
			}
		});
	}
	
	private void fireOnAccountsChanged(final AccountsChangeInfo info){
		notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
			public void execute(IAccountsCtrlObserver observer) {
				observer.onAccountsChanged(info);
			}
		});
	}
	
	/**
	 * A null primary account produces no notification.
	 */
	private void fireOnPrimaryAccountChanged(final Account defAcc){
		if(defAcc != null){
			notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
				public void execute(IAccountsCtrlObserver observer) {
					observer.onPrimaryAccountChanged(defAcc);
				}
			});
		}
	}
	
	/**
	 * Returns true as soon as any setting of the AccountsData group appears in the changed set;
	 * settings from other groups are ignored.
	 */
	private boolean isAccountSettingChanged(Set<ESetting> changedSettings){
		boolean accountSettingChanged = false;
		ESetting[] accounts = mSettingsCtrl.getSettingsByGroup(ESettingGroup.AccountsData);
		for(ESetting setting : accounts){
			if(changedSettings.contains(setting)){
				accountSettingChanged = true;
				break;
			}
		}
		return accountSettingChanged;
	}
	
	/**
	 * Holds mBatterySaverLock so it cannot interleave with unregisterAccounts or its
	 * delayed re-check.
	 */
	private void registerAccounts() {
		
		// registerAccounts logs accounts back in after battery saver.
		synchronized(mBatterySaverLock) {
			Log.d("AccountsCtrl", "registerAccounts");
			
			if (SipStackManager.getInstance().getRegistrationManager().getIsDeregistered()) {
				// Override Battery Saver Mode if SDK is deregistered
				mInBatterySaverMode = false;
			} else {
				// A login happens when the flag is set, or when the mode is Always or
				// MobileNetwork even with the flag clear. With any other mode and the flag clear,
				// nothing is done.
				EBatterySaverMode batterySaverMode = mSettingsCtrl.getEnum(ESetting.BatterySaver, EBatterySaverMode.class);
				if (mInBatterySaverMode 
						|| batterySaverMode == EBatterySaverMode.Always
						|| batterySaverMode == EBatterySaverMode.MobileNetwork) {
												
					Log.d("AccountsCtrl", "registerAccounts: Login all accounts" );
					
					// Cancels a pending three-second re-check so it cannot log accounts out right
					// after this login; unregisterAccounts creates a fresh Timer before scheduling
					// again.
					mBatterySaverTimer.cancel();
					
					mInBatterySaverMode = false;
					
					SipStackManager.getInstance().getRegistrationManager().loginAllActive();
				} 
			}			
		}
	}
	
	/**
	 * Example: mode Always, screen on, app in foreground and allowDuringCall false gives false;
	 * the same with the screen off gives true. With MobileNetwork the result is also false when
	 * cell service is not ready. Any other mode gives false.
	 */
	private boolean shouldGoToBatterySaverMode(boolean allowDuringCall) {
		
		boolean goToBatterySaver = true;
		
		EBatterySaverMode batterySaverMode = mSettingsCtrl.getEnum(ESetting.BatterySaver, EBatterySaverMode.class);
		
		boolean isMobileNetwork = true;
		try{
			// If the network controller throws, isMobileNetwork stays true, so MobileNetwork mode
			// is treated as on cellular.
			isMobileNetwork = mController.getNetworkCtrl().getEvents().isCellServiceReady();
		} catch(Exception e){
		}
		if((batterySaverMode != EBatterySaverMode.Always) 
				&& (batterySaverMode != EBatterySaverMode.MobileNetwork || !isMobileNetwork)){
			goToBatterySaver = false;
		}
		else if (!allowDuringCall) {
			if (Utils.isScreenOn()) {
				if (!ApplicationState.get().isBackground()) {
					goToBatterySaver = false;
				}
			}
		}
		
		return goToBatterySaver;
	}
	
	/**
	 * Sorts the given list in place by the declaration order of EAccountType. Collections.sort is
	 * stable, so accounts of the same type keep the persister's order. A null account or type
	 * compares equal to anything.
	 */
	private void sortAccounts(List<Account> resultSet){
		Collections.sort(resultSet, 
						 new Comparator<Account>() {
					    	@Override
					    	public int compare(Account lo, Account ro) {
					    		return (lo == null || ro == null || lo.getType() == null || ro.getType() == null) ? 0 : lo.getType().compareTo(ro.getType());
					    	}
		});
	}
	
	/**
	 * Runs only while presence is unknown or offline. A presence controller that throws counts as
	 * unknown. The first enabled account that is a connected XMPP account, or a non-XMPP account
	 * with IsIMPresence, triggers publishing an available presence and ends the scan.
	 */
	private void startAccountAndPresenceUpdateProcess(){
		EPresenceStatus pStatus = EPresenceStatus.eUnknown;
		try{
			pStatus = mController.getPresenceCtrl().getEvents().getPresence().getStatus();
		}catch(Exception e){
		}
		
		boolean presenceWasUpdated = false;
		boolean xmppNeedRetry = false;
		// if bria is in offline state - perform presence/account update
		if(pStatus == EPresenceStatus.eUnknown || pStatus == EPresenceStatus.eOffline){
			for (Account account : mAccountsPersister.getAccounts()) {
				if (account.isEnabled()) {
					if (account.getType() == EAccountType.Xmpp) {
						if (SipStackManager.getInstance().
													getRegistrationManager().
														isConnected(account.getStr(EAccSetting.Nickname))) {
							presenceWasUpdated = true;
							break;
						}
						// An enabled XMPP account that is not yet connected marks a retry, but the
						// scan goes on in case a later account can publish now.
						xmppNeedRetry = true;
					} else if (account.getBool(EAccSetting.IsIMPresence)) {
						presenceWasUpdated = true;
						break;
					}
				}
			}
		}
		if(presenceWasUpdated) {
			// Status eConnected is used when genbandEnabled() is true, eAvailable otherwise. The
			// status is turned into a full Presence from the user's settings.
			EPresenceStatus eStatus = mSettingsCtrl.genbandEnabled() ? EPresenceStatus.eConnected : EPresenceStatus.eAvailable;
			Presence availablePresence = mController.getPresenceCtrl().getEvents().
					getPresenceFromSettings(eStatus);
			if(!mSettingsCtrl.getBool(ESetting.FeaturePassivePresence)) {
				mController.getPresenceCtrl().getEvents().updatePresence(availablePresence, false);
			}
		} else if (xmppNeedRetry) {
			// Backoff grows linearly: attempt n is posted after n × 500 ms, so attempts 1 to 10
			// wait 500 to 5000 ms, 27.5 s in total. The counter is reset only by the ImPresence
			// enable path in onSettingsChanged.
			mPresenceUpdateCounter++;
			if(mPresenceUpdateCounter <= 10) {
				mPresenceUpdateHandler.postDelayed(mAccountAndPresenceUpdateRunnable, mPresenceUpdateCounter * 500);
			} else {
				Log.d("AccountsCtrl", "Unable to update presence after 10 attempts");
			}
		}
	}
	
	/**
	 * Counterpart of unsubscribeAllGenbandFriends: resubscribes the friend list only when it was
	 * unsubscribed while in the background.
	 */
	private void subscribeAllGenbandFriends(){
		if (mSettingsCtrl.genbandEnabled()) {
			IGenbandContactCtrlEvents genbandContactEvents = mController.getGenbandContactCtrl().getEvents();
			if(genbandContactEvents.getAllFriendsUnsubscribedInBackground()) {
				Log.d("AccountsCtrl", "subscribeAllGenbandFriends");
				genbandContactEvents.subscribeFriendList();
			}
		}	
	}
	
	/**
	 * Logs out under the lock when allowed, then always reschedules the three-second re-check,
	 * even when the first check said no.
	 */
	private void unregisterAccounts(final boolean allowDuringCall) {
		synchronized(mBatterySaverLock) {
			Log.d("AccountsCtrl", "unregisterAccounts" );
			if( checkForUnregisterAccounts(allowDuringCall) ) {
				Log.d("AccountsCtrl", "unregisterAccounts: Logout all accounts" );
				mInBatterySaverMode = true;
				SipStackManager.getInstance().getRegistrationManager().logoutAllActive();
			}
			
			// Check again after 3 seconds and log out once more if the enabled SIP accounts are still registered
			mBatterySaverTimer.cancel();
			mBatterySaverTimer = new Timer();              
			mBatterySaverTimer.schedule(
			  new TimerTask() {
			    @Override
			    public void run() {		    						
					// The TimerTask runs on the Timer's own thread, which is why it takes the same
					// lock as the handler-side calls.
					synchronized(mBatterySaverLock) {		    			 
				    	Log.d("AccountsCtrl", "unregisterAccounts (Background Thread)" ); 
				    	if( checkForUnregisterAccounts(allowDuringCall) ) {
				    		// Example: two enabled SIP accounts with one still registered give
				    		// false, so no second logout. With no enabled SIP accounts the value
				    		// stays true and logoutAllActive is called again.
				    		boolean allAccountsRegistered = true;
				    		
				    		for( Account account: getEnabledAccounts(EAccountType.Sip) ) {
				    			allAccountsRegistered = allAccountsRegistered && account.isRegistered();
				    			Log.d("AccountsCtrl", "unregisterAccounts (Background Thread): Account: " + account.getStr(EAccSetting.AccountName) + " Registered:" + account.isRegistered()); 
				    		}
				    		
				    		if( allAccountsRegistered ) {
						    	Log.d("AccountsCtrl", "unregisterAccounts (Background Thread): Logout all accounts" ); 
						    	
								mInBatterySaverMode = true;
		
								SipStackManager.getInstance().getRegistrationManager().logoutAllActive();
				    		} 
						} 
					}
			    } 
			  }, 3000
			);
			
		}
	}
	
	/**
	 * Posted on mPresenceUpdateHandler by the retry branch; removed in onDestroyCtrl.
	 */
	private final Runnable mAccountAndPresenceUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			startAccountAndPresenceUpdateProcess();
		}
	};
	
	/**
	 * Created lazily by getAccountsProvider and detached in onDestroyCtrl.
	 */
	private AccountsProvider mAccountsProvider = null;
	/**
	 * Registers itself as an observer of this controller and forwards status and list changes to
	 * its own observers through a separate SyncObservableDelegate. Primary-account and voicemail
	 * events are dropped. Its account queries delegate to the controller, so the results come back
	 * sorted.
	 */
	class AccountsProvider implements IAccountsCtrlObserver, IAccountsProvider, IObservable<IAccountsProviderObserver>{
		
		private SyncObservableDelegate<IAccountsProviderObserver> mObservableAdapter = new SyncObservableDelegate<IAccountsProviderObserver>();
		
		/**
		 * Attaching in the constructor means the instance keeps receiving controller events until
		 * destroy detaches it.
		 */
		AccountsProvider(){
			AccountsCtrl.this.attachObserver(this);
		}
		
		void destroy(){
			AccountsCtrl.this.detachObserver(this);
		} 
		
		@Override
		public void onAccountStatusChanged(final Account account) {
			notifyObserver(new INotificationAction<IAccountsProviderObserver>() {
				@Override
				public void execute(IAccountsProviderObserver observer) {
					observer.onAccountStatusChanged(account);
				}
			});
		}

		@Override
		public void onAccountsChanged(final AccountsChangeInfo info) {
			notifyObserver(new INotificationAction<IAccountsProviderObserver>() {
				@Override
				public void execute(IAccountsProviderObserver observer) {
					observer.onAccountsChanged(info);
				}
			});
		}
		
		@Override
		public void onPrimaryAccountChanged(Account defaultAcc) {
		}

		@Override
		public void onAccountVMNumberChanged(VoiceMail voice) {
		}

		@Override
		public List<Account> getAccounts(IAccountsFilter filter) {
			return AccountsCtrl.this.getAccounts(filter);
		}

		@Override
		public void attachObserver(IAccountsProviderObserver observer) {
			mObservableAdapter.attachObserver(observer);
		}

		@Override
		public void detachObserver(IAccountsProviderObserver observer) {
			mObservableAdapter.detachObserver(observer);			
		}

		public void notifyObserver(INotificationAction<IAccountsProviderObserver> action) {
			mObservableAdapter.notifyObserver(action);			
		}
		
	}
	
	/**
	 * Runs only when genbandEnabled() is true and the list is still subscribed; it then
	 * unsubscribes when forced by allowDuringCall or when the app is in the background.
	 */
	public void unsubscribeAllGenbandFriends(boolean allowDuringCall){
		if (mSettingsCtrl.genbandEnabled()) {
			IGenbandContactCtrlEvents genbandContactEvents = mController.getGenbandContactCtrl().getEvents();
			if(!genbandContactEvents.getAllFriendsUnsubscribedInBackground()) {
				if( allowDuringCall || ApplicationState.get().isBackground()) {
					Log.d("AccountsCtrl", "unsubscribeAllGenbandFriends");
					genbandContactEvents.unsubscribeFriendList(false);
				}
			}
		}
	}
	
	/**
	 * Fetches the points value off the UI thread, then applies, persists and announces it in
	 * onPostExecute. Only the first parameter is used. A failed request yields an empty string, so
	 * the stored Points value is cleared.
	 */
	private class UpdateAccountPointsAsyncTask extends AsyncTask<Account, Void, Account> {
		@Override
		protected Account doInBackground(Account... params) {
			Account accountToUpdate = params[0];
			
			String points = getPhytterPoints(accountToUpdate.getStr(EAccSetting.UserName), 
					 				  		 accountToUpdate.getStr(EAccSetting.Password));
			accountToUpdate.set(EAccSetting.Points, points);
			
			return accountToUpdate;
		}
		
		@Override
		protected void onPostExecute(Account accountToUpdate) {
			accountToUpdate.applyChanges();
			AccountsChangeInfo info = mAccountsPersister.updateAccount(accountToUpdate);
			fireOnAccountsChanged(info);
		}		
	}

	/**
	 * onAccountsChanged fires only when the persister reports updated accounts. On a non-success
	 * result the persister's result is returned and no event fires. inProvisioningMode is only
	 * logged here.
	 */
	@Override
	public EAccountResult changeAccount(Account changedAccount,
										boolean inProvisioningMode) {
		Log.d("AccountsCtrl", "changeAccount(Account changedAccount) called. "+inProvisioningMode);
    	AccountsChangeInfo info = mAccountsPersister.updateAccount(changedAccount);
    	if (info.result == EAccountResult.Success) {
    		if (info.updatedAccounts.size() > 0) {
    			fireOnAccountsChanged(info);
    		}
    		if (info.isPrimaryAccountChanged()){
    			fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
    		}
    		return EAccountResult.Success;
    	}
    	return info.getResult();
	}
	

	/**
	 * The persister adds exactly the one account that is read from addedAccounts. Success is
	 * returned even if auto-enable fails; that outcome shows only in the account's status. The
	 * nickname is left in Success's result details for the caller.
	 */
	@Override
	public EAccountResult createAccount(AccTemplate newAccountTemplate) {
		Log.d("AccountsCtrl", "createAccount(AccTemplate newAccountTemplate) called.");
		
    	AccountsChangeInfo info = mAccountsPersister.addAccount(newAccountTemplate);
    	if (info.result != EAccountResult.Success) {
    		return info.getResult();
    	}
    	Account addedAccount = info.addedAccounts.get(0);
    	
		if(newAccountTemplate.getAutoEnable()){
			enableAccountInternal(addedAccount);
		}
		
		// The list event fires after the optional enable, so observers see the account's enabled
		// state.
		fireOnAccountsChanged(info);
		if (info.isPrimaryAccountChanged()){
			fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
		}
		
		EAccountResult.Success.setResultDetails(addedAccount.getStr(EAccSetting.Nickname));
		return EAccountResult.Success;
	}
	
	/**
	 * Acts on the persister's instance for the given id; an unknown id is logged and ignored.
	 * EnabledBefore records whether the account should be restored later: true for a user disable,
	 * false during provisioning.
	 */
	@Override
	public void disableAccount(Account account, boolean inProvisioningMode) {
		Log.d("AccountsCtrl", "disableAccount(Account accountToDisable) called.");
    	Account disabledAccount = mAccountsPersister.getAccount(account.getId());
    	
    	if(disabledAccount == null) {
    		Log.e("AccountsCtrl", "disableAccount - account not found ( id: " + account.getId() + " )");
    		return;
    	}
    	
    	if(account.isEnabled()){
    		account.set(EAccSetting.EnabledBefore, !inProvisioningMode);
    	}
    	
    	disableAccountInternal(disabledAccount);
    	// disableAccountInternal already persisted the account; this second update supplies the
    	// change info used to detect a new primary account.
    	AccountsChangeInfo info = mAccountsPersister.updateAccount(disabledAccount);
    	
    	if (info.isPrimaryAccountChanged()){
    		fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
    	}
	}

	/**
	 * Disables each enabled account; no primary-account event fires here.
	 */
	@Override
	public void disableAllAccounts() {
		Log.d("AccountsCtrl", "disableAllAccounts() called.");
		for(Account account : mAccountsPersister.getAccounts()){
			if(account.getAccountStatus().isEnabled()){
				disableAccountInternal(account);
			}
		}
	}

	/**
	 * Returns NotFound for an unknown id. Otherwise it returns the result of
	 * enableAccountInternal, and persists again only on success to check for a primary-account
	 * change.
	 */
	@Override
	public EAccountResult enableAccount(Account account) {
		Log.d("AccountsCtrl", "enableAccount(Account accountToEnable) - account.Nickname = "+ account.getStr(EAccSetting.Nickname));
    	Account enabledAccount = mAccountsPersister.getAccount(account.getId());
    	EAccountResult enableResult = EAccountResult.Success;
    	
    	if(enabledAccount == null) {
    		Log.e("AccountsCtrl", "enableAccount - account not found ( id: " + account.getId() + " )");
    		return EAccountResult.NotFound;
    	}

    	enableResult = enableAccountInternal(enabledAccount);
    	
    	if(enableResult == EAccountResult.Success) {
    		AccountsChangeInfo info = mAccountsPersister.updateAccount(enabledAccount);
			if (info.isPrimaryAccountChanged()){
				fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
			}		
    	}
    	return enableResult;
	}

	/**
	 * Results are discarded: an account that fails validation, uniqueness or licensing is left
	 * disabled.
	 */
	@Override
	public void enableAllAccounts() {
		Log.d("AccountsCtrl", "enableAllAccounts() called.");
		for(Account account : mAccountsPersister.getAccounts()){
			if(!account.getAccountStatus().isEnabled()){
				enableAccountInternal(account);
			}
		}
	}

	@Override
	public void enterBatterySaver(final boolean force) {
		Log.d("AccountsCtrl", "enterBatterySaver" ); 
		
		mAppIsInBackground = true;
		
		// Debounce screen off / screen on events: run at most 5 seconds after the last battery saver action,
		// a newer action cancels the pending one.
		long now = new Date().getTime();
		long runAfter = Math.max(0, mLastBatterySaverAction + 5000 - now);
		mLastBatterySaverAction = now;
		
		// Drops a pending exit, so quickly switching the screen off and on does not log out and
		// back in.
		mBatterySaverHandler.removeCallbacksAndMessages(null);
		mBatterySaverHandler.postDelayed(
				new Runnable() {
			    @Override
			    public void run() {		    			    	
			    	Log.d("AccountsCtrl", "enterBatterySaver: Unregister" );
			    	
			    	// force is passed as allowDuringCall, so a forced entry ignores the screen and
			    	// foreground state.
			    	if( shouldGoToBatterySaverMode(force) )
			    	{
			    		mEnteringBatterySaverMode = true;			    		
			    	}
			    	
			    	// Called before the deregistered check, so the friend list is unsubscribed
			    	// even when the logout is skipped.
			    	unsubscribeAllGenbandFriends(force);
			    	
			    	for( Account account: mAccountsPersister.getAccounts() ) {
			    		if( account.getAccountStatus() ==  EAccountStatus.Deregistered ) {			    			
			    			// a deregistered account skips the battery saver
			    			return;
			    		}
			    	}
			    	
			    	// force again acts as allowDuringCall for both the immediate check and the
			    	// three-second re-check.
			    	unregisterAccounts(force);
			    	
			    } 
			}, runAfter
		);

	}

	/**
	 * Uses the same debounce as enterBatterySaver and shares its timestamp, so an exit within five
	 * seconds of an enter is delayed until that window ends.
	 */
	@Override
	public void exitBatterySaver() {
		Log.d("AccountsCtrl", "exitBatterySaver" ); 
		
		mAppIsInBackground = false;
	    
		// Debounce screen off / screen on events: run at most 5 seconds after the last battery saver action,
		// a newer action cancels the pending one.
		long now = new Date().getTime();
		long runAfter = Math.max(0, mLastBatterySaverAction + 5000 - now);
		mLastBatterySaverAction = now;
		
		mBatterySaverHandler.removeCallbacksAndMessages(null);
		mBatterySaverHandler.postDelayed(
			new Runnable() {
			    @Override
			    public void run() {		    			 
			    	Log.d("AccountsCtrl", "exitBatterySaver: Register" ); 
			    	mEnteringBatterySaverMode = false;
			    	
					// Logs in first, then resubscribes the friend list.
					registerAccounts();
					subscribeAllGenbandFriends();
			    } 
			}, runAfter
		);
	}
	
	/**
	 * Returns the edit-screen visibility map from the account's template in settings.
	 */
	@Override
	public Map<IGuiKey, EGuiVisibility> getAccGuiVisibilities(Account account){
		return mSettingsCtrl.getAccountTemplate(account).getVisibilitiesForEdit();
	}
	
	@Override
	public Account getAccount(String nickname) {
    	return mAccountsPersister.getAccount(nickname);
	}
	
	@Override
	public List<Account> getAccounts() {
		// Every list query below sorts its persister result by account type before returning it.
		List<Account> resultSet = mAccountsPersister.getAccounts();
		sortAccounts(resultSet);
    	return resultSet;
	}
	
	@Override
	public List<Account> getAccounts(IAccountsFilter filter) {
		List<Account> resultSet = mAccountsPersister.getAccounts(filter);
		sortAccounts(resultSet);
    	return resultSet;
	}
	
	@Override
	public List<Account> getAccounts(EAccountType... accountType) {
		List<Account> resultSet = mAccountsPersister.getAccounts(accountType);
		sortAccounts(resultSet);
    	return resultSet;
	}
	
	@Override
	public IAccountsProvider getAccountsProvider(){
		if(mAccountsProvider == null){
			mAccountsProvider = new AccountsProvider();
		}
		return mAccountsProvider;
	}
	
	@Override
	public int getAccountsSize() {
		return mAccountsPersister.getAccounts().size();
	}
	
	/**
	 * Selects accounts of the given types that are disabled but still have IsPushActive set. An
	 * empty type list matches nothing.
	 */
	@Override
	public List<Account> getAccountsWithActivePush(final EAccountType... types) {
		final EnumSet<EAccountType> accTypes = EnumSet.noneOf(EAccountType.class);
		Collections.addAll(accTypes, types);
		List<Account> resultSet = mAccountsPersister.getAccounts(new IAccountsFilter() {
											public boolean pass(Account account) {
												return accTypes.contains(account.getType()) &&
													   !account.isEnabled() &&
													   account.getBool(EAccSetting.IsPushActive);
									}});
		sortAccounts(resultSet);
    	return resultSet;
	}

	/**
	 * Requires an enabled account with both the presence-watcher and personal-address-book flags
	 * set.
	 */
	@Override
	public List<Account> getAccountsWithEnabledPWA() {
		Log.d("AccountsCtrl", "getAccountsWithActivePWA() called.");
		List<Account> resultSet = mAccountsPersister.getAccounts(new IAccountsFilter() {
											public boolean pass(Account account) {
												return account.isEnabled() &&
														account.getBool(EAccSetting.GenbandAccEnablePresenceWatcher) &&
														account.getBool(EAccSetting.GenbandAccEnablePersonalAddressBook);
										}});	
		sortAccounts(resultSet);
    	return resultSet;
	}

	/**
	 * Active means the status reports registered. An empty type list yields an empty list.
	 */
	@Override
	public List<Account> getActiveAccounts(final EAccountType... types) {
		final EnumSet<EAccountType> accTypes = EnumSet.noneOf(EAccountType.class);
		for(int i=0; i<types.length; i++)
			accTypes.add(types[i]);
					
		List<Account> resultSet = mAccountsPersister.getAccounts(new IAccountsFilter() {
											public boolean pass(Account account) {
												return accTypes.contains(account.getType()) &&
													   account.getAccountStatus().isRegistered();
									}});	
		sortAccounts(resultSet);
    	return resultSet;
	}
	
	/**
	 * Same as getActiveAccounts, with the per-account IsSMS flag also required.
	 */
	@Override
	public List<Account> getActiveAccountsWithEnabledSMS(final EAccountType... types) {
		final EnumSet<EAccountType> accTypes = EnumSet.noneOf(EAccountType.class);
		for(int i=0; i<types.length; i++)
			accTypes.add(types[i]);
					
		List<Account> resultSet = mAccountsPersister.getAccounts(new IAccountsFilter() {
											public boolean pass(Account account) {
												return accTypes.contains(account.getType()) &&
													   account.getAccountStatus().isRegistered() &&
													   account.getBool(EAccSetting.IsSMS);
									}});	
		sortAccounts(resultSet);
    	return resultSet;
	}

	/**
	 * Registered accounts of any type that have IM/presence enabled.
	 */
	@Override
	public List<Account> getActiveImAccounts() {
		List<Account> resultSet = mAccountsPersister.getAccounts(new IAccountsFilter() {
											public boolean pass(Account account) {
												return  account.getAccountStatus().isRegistered() &&
														account.getBool(EAccSetting.IsIMPresence);
									}});	
		sortAccounts(resultSet);
    	return resultSet;
	}
	 
	/**
	 * Only SIP accounts qualify. The domain must match exactly and case-sensitively.
	 */
	@Override
	public List<Account> getActiveImAccountsForDomain(final String domain) {
		List<Account> resultSet = mAccountsPersister.getAccounts(new IAccountsFilter() {
											public boolean pass(Account account) {
												return  account.getType() == EAccountType.Sip &&
														account.getStr(EAccSetting.Domain).equals(domain) &&
														account.getAccountStatus().isRegistered() &&
														account.getBool(EAccSetting.IsIMPresence);
									}});	
		sortAccounts(resultSet);
    	return resultSet;
	}
	
	@Override
	public List<Account> getActiveSyncableXmppAccounts() {
		List<Account> resultSet = mAccountsPersister.getAccounts(new IAccountsFilter() {
											public boolean pass(Account account) {
												return  account.getType() == EAccountType.Xmpp &&
														account.getAccountStatus().isRegistered() &&
														account.getBool(EAccSetting.RemoteSyncEnabled);
									}});	
		sortAccounts(resultSet);
    	return resultSet;
	}

	/**
	 * Returns one registered XMPP account with this exact user name whose domain starts with the
	 * given domain. If the given domain contains a colon, everything after the last colon is
	 * dropped first, so "host:5222" is matched as "host".
	 */
	@Override
	public Account getActiveXMPPAccountForUserAndDomain(final String user, final String domain) {
		return mAccountsPersister.getAccount(new IAccountsFilter() {
												public boolean pass(Account account) {
													if(account.getType() == EAccountType.Xmpp &&
														account.getAccountStatus().isRegistered() &&
														account.getStr(EAccSetting.UserName).equals(user))
													{
														String friendDomain = (! domain.contains(":")) ? domain : domain.substring(0, domain.lastIndexOf(":")); 
														return account.getStr(EAccSetting.Domain).startsWith(friendDomain);
													}
														
													return false;
												}
										     });
	}
	
	/**
	 * Enabled means the account's own isEnabled flag; the registration state does not matter.
	 */
	@Override
	public List<Account> getEnabledAccounts(final EAccountType... types) {
		final EnumSet<EAccountType> accTypes = EnumSet.noneOf(EAccountType.class);
		for(int i=0; i<types.length; i++)
			accTypes.add(types[i]);
					
		List<Account> resultSet = mAccountsPersister.getAccounts(new IAccountsFilter() {
											public boolean pass(Account account) {
												return accTypes.contains(account.getType()) &&
													   account.isEnabled();
									}});	
		sortAccounts(resultSet);
    	return resultSet;
	}	

	/**
	 * Enabled accounts of the given types that have UsePushNotifications set.
	 */
	@Override
	public List<Account> getEnabledPushAccounts(EAccountType... types) {
		final EnumSet<EAccountType> accTypes = EnumSet.noneOf(EAccountType.class);
		Collections.addAll(accTypes, types);
		List<Account> resultSet = mAccountsPersister.getAccounts(new IAccountsFilter() {
											public boolean pass(Account account) {
												return accTypes.contains(account.getType()) &&
													   account.isEnabled() &&
													   account.getBool(EAccSetting.UsePushNotifications);
									}});	
		sortAccounts(resultSet);
    	return resultSet;
	}

	/**
	 * Enabled XMPP accounts that have RemoteSyncEnabled.
	 */
	@Override
	public List<Account> getEnabledSyncableXmppAccounts() {
		List<Account> resultSet = mAccountsPersister.getAccounts(new IAccountsFilter() {
											public boolean pass(Account account) {
												return  account.getType() == EAccountType.Xmpp &&
														account.getAccountStatus().isEnabled()&&
														account.getBool(EAccSetting.RemoteSyncEnabled);
									}});	
		sortAccounts(resultSet);
    	return resultSet;
	}

	@Override
	public IAccountsCtrlActions getEvents() {
		return this;
	}
	
	@Override
	public boolean getInBatterySaver() {
		return mInBatterySaverMode;
	}
	
	/**
	 * Counts registered accounts of the given types.
	 */
	@Override
	public int getNumberActiveAccounts(EAccountType... types) {
		return getActiveAccounts(types).size();
	}
	
	
	/**
	 * Retrive Phytter points from Phytter server by sending url-encoded username and password as POST params
	 * 
	 * @param user - username 
	 * @param password - password  
	 *  
	 */
	
	public String getPhytterPoints(String user, String password) {
		
		// Returns an empty string on any failure: a non-200 status, a read error, a first line
		// that is missing or not an integer, or any exception. Parsing and reprinting normalises
		// the value, so "0042" becomes "42".
		String balance = "";
		String connectURL = "";

		// The endpoint comes from the PhytterBalanceUrl setting.
		connectURL = mSettingsCtrl.getStr(ESetting.PhytterBalanceUrl);
		Log.d("AccountsCtrl", "getPhytterPoints() called, Phytter server URL = " + connectURL );
		
		// Set http connection and socket timeout 
		int timeoutConnection = 10000;
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		HttpClient httpClient = Factories.getHttpClientFactory().newHttpClient(httpParameters);

		// When this check is true, the same two timeouts are also written onto the client's own
		// params.
		if(Utils.isGoodDynamicsBuild()){
			httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeoutConnection);
			httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, timeoutSocket);
		}

		try {
			// Prepare a request object
			HttpPost httpPost = new HttpPost(connectURL);
			
			// Checking if user providing username and password
			if (user != null && !user.equals("")) {
				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("username", user));
				nameValuePairs.add(new BasicNameValuePair("password", password));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			}

			// Execute HTTP Post Request
			HttpResponse response;
			response = httpClient.execute(httpPost);

			HttpEntity httpEntity = response.getEntity();
			InputStream inputStream = httpEntity.getContent();

			// check status code returned by server
			int statusCode = response.getStatusLine().getStatusCode();
			// Only status 200 is read; other statuses are logged and leave the balance empty.
			if (statusCode == 200) {
				
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream), 8192);
				
				try {
					// Reading phontter points from first line of the response
					balance = Integer.toString(Integer.parseInt(reader .readLine()));
				} catch (IOException e) {
					Log.e("AccountsCtrl", "getPhytterPoints - Error reading phytter points balance form server", e);
				} catch (NumberFormatException e) {
					Log.e("AccountsCtrl", "getPhytterPoints - Eror parsing phytter points to integer", e);
				}
				Log.d("AccountsCtrl", "getPhytterPoints() result = " + balance);
			}

			else{
				Log.e("AccountsCtrl", "getPhytterPoints() - Unable to connect to server, status code = " + statusCode );
			}
			inputStream.close();
		} catch (Exception e) {
			Log.e("AccountsCtrl", "getPhytterPoints() - Error performing HTTP post request",e);
		}
		
		return balance;
	}
	
	@Override
	public Account getPrimaryAccount(){ 	
    	// Returns null before onStartCtrl has created the persister.
    	return mAccountsPersister == null ? null : mAccountsPersister.getPrimaryAccount();
	}
	
	/**
	 * Adds up NewVMCount over registered SIP accounts without MWI subscription that have a
	 * voicemail number. A count of -1 is skipped, so counts 3 and -1 give 3.
	 */
	@Override
	public int getUnsolicitedVMCountForAllActiveAccounts() {
		int waitingVMCount = 0;
		
		for( Account account: getActiveAccounts(EAccountType.Sip)) {
			if( !account.getBool(EAccSetting.MwiSubscription) && 
				account.getInt(EAccSetting.NewVMCount) > -1 && 
				account.getStr(EAccSetting.VMNumber) != null &&
				account.getStr(EAccSetting.VMNumber).length() > 0 ) {
				waitingVMCount += account.getInt(EAccSetting.NewVMCount);
			}
		}
		
		return waitingVMCount;		
	}
	
	/**
	 * Same sum, taken over accounts that do have MWI subscription.
	 */
	@Override
	public int getVMCountForAllMwiSubscribedActiveAccounts() {
		int waitingVMCount = 0;
		
		for( Account account: getActiveAccounts(EAccountType.Sip)) {
			if( account.getBool(EAccSetting.MwiSubscription) && 
				account.getInt(EAccSetting.NewVMCount) > -1 && 
				account.getStr(EAccSetting.VMNumber) != null &&
				account.getStr(EAccSetting.VMNumber).length() > 0 ) {
				waitingVMCount += account.getInt(EAccSetting.NewVMCount);
			}
		}
		
		return waitingVMCount;	
	}
	
	@Override
	public boolean isPrimaryAccount(Account account){ 	
    	// Compares ids, so any instance with the primary account's id matches. False when there is
    	// no persister or no primary account.
    	return mAccountsPersister != null && 
    		   mAccountsPersister.getPrimaryAccount() != null && 
    		   account.getId() == mAccountsPersister.getPrimaryAccount().getId();
	}
		
	@Override
	public boolean isThereUnsolicitedVMForActiveAccounts() {
		// True if any qualifying account has new messages, or has a waiting-message flag that
		// equals "yes" or the localized tYes string, ignoring case.
		boolean thereIsVM = false;
		
		for( Account account: getActiveAccounts(EAccountType.Sip)) {
			if( !account.getBool(EAccSetting.MwiSubscription) && 
				(account.getInt(EAccSetting.NewVMCount) > 0 || account.getStr(EAccSetting.MwiWaitingMsg).equalsIgnoreCase(Utils.getResourceString("tYes")) || account.getStr(EAccSetting.MwiWaitingMsg).equalsIgnoreCase("yes")) &&
				account.getStr(EAccSetting.VMNumber) != null && 
				account.getStr(EAccSetting.VMNumber).length() > 0) {
				thereIsVM = true;
			}
		}
		return thereIsVM;		
	}
	
	@Override
	public boolean isThereVMForActiveAccounts() {
		// Same test as isThereUnsolicitedVMForActiveAccounts, but only over MWI-subscribed
		// accounts.
		boolean thereIsVM = false;
		
		for( Account account: getActiveAccounts(EAccountType.Sip)) {
			if( account.getBool(EAccSetting.MwiSubscription) && 
				(account.getInt(EAccSetting.NewVMCount) > 0 || account.getStr(EAccSetting.MwiWaitingMsg).equalsIgnoreCase(Utils.getResourceString("tYes")) || account.getStr(EAccSetting.MwiWaitingMsg).equalsIgnoreCase("yes")) &&
				account.getStr(EAccSetting.VMNumber) != null && 
				account.getStr(EAccSetting.VMNumber).length() > 0) {
				thereIsVM = true;
			}
		}
		return thereIsVM;		
	}

	@Override
	public boolean isVideoEnabled(Account account) {
		// Wi-Fi reads each video codec's Wi-Fi setting; any other connection reads its cell
		// setting.
		boolean isOnWifi = mController.getNetworkCtrl().getEvents().getConnectionStatus() == INetworkCtrlObserver.EConnType.Wifi;
		boolean codecUsed = true;
		

		boolean isVideoCodecAllowed = false; 
		for(ECodecType codec : ECodecType.values()){
			if(codec.getMediaType() == EMediaType.Video){
				if (isOnWifi) {
					// One allowed video codec is enough: for example, on cellular with only one
					// codec's cell setting on, the result is true.
					isVideoCodecAllowed = isVideoCodecAllowed || mSettingsCtrl.getBool(codec.getWifiSetting());  
				}
				else {
					isVideoCodecAllowed = isVideoCodecAllowed || mSettingsCtrl.getBool(codec.getCellSetting());
				}					
			}					
		}
		codecUsed = isVideoCodecAllowed;
		
		// Video also needs the app feature, the global VideoEnabled setting and the account's own
		// VideoEnabled flag; a null account gives false.
		return   account != null &&
				 mSettingsCtrl.checkAppFeature(ESetting.FeatureVideo) && 
				 mSettingsCtrl.getBool(ESetting.VideoEnabled) &&
				 account.getBool(EAccSetting.VideoEnabled) &&
				 codecUsed;
	}

	
	
	/*
	 * IRegistrationManagerObserver
	 */
	@Override
	public void onAccountStatusChanged(Account account, 
									   EAccountStatus newAccountStatus,
									   int code,
									   final int errorCode,
									   final String errorMessage) {
		
		Log.d("AccountsCtrl", "onAccountStatusChanged() -  accountNickname=" + account.getStr(EAccSetting.UserName)
				+ " " + account.getStr(EAccSetting.Nickname)
				+ "; oldAccountStatus=" + account.getAccountStatus()
				+ "; newAccountStatus=" + newAccountStatus
				+ "; errorCode=" + errorCode
				+ "; errorMessage=" + errorMessage);
		
		// All updates go to the persister's instance for this id. An unknown id is ignored. A
		// stale report that arrives after a deregister is dropped unless the new status is
		// Unregistered.
		Account accountToChange = mAccountsPersister.getAccount(account.getId());
		if(accountToChange == null) {
    		Log.e("AccountsCtrl", "onAccountStatusChanged() - internal account instance not found ( nickname: " + 
    					account.getStr(EAccSetting.Nickname) + ", id: " + account.getId() + " )");
    		return;			
		}		
		else if( account.getAccountStatus() == EAccountStatus.Deregistered && 
		         newAccountStatus != EAccountStatus.Unregistered ) {
			Log.e("AccountsCtrl", "onAccountStatusChanged() - race condition. Register happened after deregister. Ignore it");			
			return;			
		}
		else if( accountToChange.getAccountStatus().isEnabled() != newAccountStatus.isEnabled() && 
				newAccountStatus !=  EAccountStatus.Deregistered) {
			// A status change that would flip enabled to disabled (or back), other than
			// Deregistered, is logged and nothing is updated.
			Log.e("AccountsCtrl", String.format("onAccountStatusChanged() - this case is not expected, accountNickname=%s; " +
					  				  			"oldAccountStatus=%s, newAccountStatus=%s ;" +
					  				  			"Changing status from Enabled to Disabled (and vice versa) should not be done" +
					  				  			" calling this f-on", 
					  				  			account.getStr(EAccSetting.Nickname), account.getAccountStatus(), newAccountStatus
					   )
			);
		}
		else {
			// When the points feature is on for branded or provisioned accounts, a registration,
			// including outbound-only, starts a points fetch; any other status clears Points and
			// announces the list change.
			if(mSettingsCtrl.getBool(ESetting.FeatureAccountPoints) && 
			   (account.getEnum(EAccSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Branded ||
			   account.getEnum(EAccSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Provisioned)){
				if (newAccountStatus == EAccountStatus.Registered || newAccountStatus == EAccountStatus.RegisteredOutboundOnly) {
					Log.d("AccountsCtrl", "onAccountStatusChanged() - scheduleAccountForPointsUpdate");
					updateAccountPoints(account);
				} else {
					accountToChange.set(EAccSetting.Points, "");
					AccountsChangeInfo info = mAccountsPersister.updateAccount(accountToChange);
					fireOnAccountsChanged(info);
				}
			}
			
			if (newAccountStatus == EAccountStatus.Registered) {
				
				// Set once, on the first successful registration, and persisted; the 408 handling
				// below relies on it.
				if (account.getBool(EAccSetting.SeenRegistered) == false) {
					account.set(EAccSetting.SeenRegistered, true);
					changeAccount(account, false);
				}
				
				// When the push feature is on and push is registered, a successful registration
				// also registers again with the push server.
				if (mSettingsCtrl.getBool(ESetting.FeaturePush) &&
					mSettingsCtrl.getBool(ESetting.PushRegistered)) {
					mController.getPushCtrl().getEvents().
												registerToPushServer(false);	
				}
				
				if (mSettingsCtrl.genbandEnabled()) {
				}
				if (mSettingsCtrl.isBroadworksEnabled()) {
					
					String xsiUsername = mSettingsCtrl.getStr(ESetting.BroadWorksXsiUsername);
					String xsiPassword = mSettingsCtrl.getStr(ESetting.BroadWorksXsiPassword);
					// Fall back to the provisioning credentials when the XSI credentials are empty
					if (TextUtils.isEmpty(xsiUsername) || TextUtils.isEmpty(xsiPassword)) {
						xsiUsername = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
						xsiPassword = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
					}
					
					if (xsiUsername != null && xsiPassword != null) {
						
						try {
							// A BroadWorksException from loading the account or reloading data is
							// only logged; the status update below still runs.
							Account bwAccount = mSettingsCtrl.getBroadWorksAccount();
							bwAccount.set(EAccSetting.BwUserName, xsiUsername);
							bwAccount.set(EAccSetting.BwPassword, xsiPassword);
							
							changeAccount(bwAccount, true);
							
							IBWServiceMgtCtrlActions events = mController.getBWServiceMgtCtrl().getEvents();
							events.reloadAllBroadWorksData();					
						} catch (BroadWorksException e) {
							Log.i("AccountsCtrl", e.getMessage());
						}
					}
				}
			}
			
			if (newAccountStatus == EAccountStatus.RegistrationFailed) {
				// SingleReg is switched off and persisted so the next attempt runs without it. The
				// status still becomes RegistrationFailed below.
				if (errorCode == 403 && account.getBool(EAccSetting.SingleReg)) {
					account.set(EAccSetting.SingleReg, false);
					changeAccount(account, false);
					Log.d("AccountsCtrl", "Trying with single register off before disabling account");
				}
				
				// Applies only before the account has ever registered. Connection type 4 clears
				// GlobalIP, any other non-zero type clears GlobalIP3G, and 0 changes nothing. Each
				// flag is cleared at most once because the change is guarded by its current value.
				if (errorCode == 408 && !account.getBool(EAccSetting.SeenRegistered)) {
					int connectionState =  mRegManager.getConnectionType();

					if (connectionState == 4) {
						if(account.getBool(EAccSetting.GlobalIP)){
							account.set(EAccSetting.GlobalIP, false);
							changeAccount(account, false);
						}
					}
					else if(connectionState != 0) {
						if(account.getBool(EAccSetting.GlobalIP3G)){
							account.set(EAccSetting.GlobalIP3G, false); 	
							changeAccount(account, false);
						}
					}
				}
			}
			
			accountToChange.setAccountStatus(newAccountStatus);
			accountToChange.setRegistrationErrorCode(errorCode);
			Log.e("AccountsCtrl", "raw error1: " + errorCode + "|" + errorMessage );
			// The raw code and message are turned into the user-facing text by
			// Utils.getResourceStringForSDK.
			String finalErrorMsg = Utils.getResourceStringForSDK(errorCode, errorMessage);
			Log.e("AccountsCtrl", "raw error2: " + finalErrorMsg );
			accountToChange.setRegistrationErrorMessage(finalErrorMsg);

			// A fresh registration resets the voicemail counters and waiting flag; later MWI
			// callbacks fill them in again.
			if(newAccountStatus == EAccountStatus.Registered){
				accountToChange.set(EAccSetting.NewVMCount, 0);
				accountToChange.set(EAccSetting.SavedVMCount, 0);
				accountToChange.set(EAccSetting.MwiWaitingMsg, "");
			}

			// Persisted before notifying so observers read the stored status; a status change can
			// also change the primary account.
			AccountsChangeInfo info = mAccountsPersister.updateAccount(accountToChange);
			fireOnAccountStatusChanged(accountToChange);

			if (info.isPrimaryAccountChanged()){
				fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
			}
		}
	}

	@Override
	public void onDestroyCtrl() {
		Log.d("AccountsCtrl", "shutdown()");
		// Cleared first so unregisterAllAccounts does nothing during and after shutdown. Pending
		// presence retries, battery saver posts and the timer are cancelled before the observers
		// are detached and the stack is stopped last.
		mReady = false;
		if(mAccountsProvider != null){
			mAccountsProvider.destroy();
		}
		mPresenceUpdateHandler.removeCallbacks(mAccountAndPresenceUpdateRunnable);
		mPresenceUpdateHandler = null;
		mBatterySaverHandler.removeCallbacksAndMessages(null);
		mBatterySaverTimer.cancel();
		detachSettingsObserver();
        mRegManager.detachObserver(this);
        mVoicemailManager.detachObserver(this);
		SipStackManager.getInstance().stop();
	}
	
	@Override
	public void onMwiChange(final VoiceMail voiceMail) {
		Log.d("AccountsCtrl", "onMwiChange: " + voiceMail._newMessageCount);
		String accountNickname = voiceMail.getAccountNickname();
    	// Looks the account up by nickname; an unknown nickname is logged. Only
    	// onAccountVMNumberChanged fires, not onAccountsChanged.
    	Account accountToChange = mAccountsPersister.getAccount(accountNickname);
    	
    	if(accountToChange != null){
    		accountToChange.set(EAccSetting.NewVMCount, voiceMail.getNewMessageCount());
    		accountToChange.set(EAccSetting.SavedVMCount, voiceMail.getSavedMessageCount());
    		accountToChange.set(EAccSetting.MwiWaitingMsg, voiceMail.getMwiWaitingMsg());
    		mAccountsPersister.updateAccount(accountToChange);
    		fireOnAccountVMNumberChanged(voiceMail);
    	}
    	else {
    		Log.e("AccountsCtrl", "onMwiChange - account \"" + accountNickname + "\" not found!");
    	}
	}

	@Override
	public void onReadyCtrl() {
		mReady = true;
	}

	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings) {
		String changedSettingsString = "";
		for( ESetting eSetting: changedSettings) {
			if( !changedSettingsString.equals("")) {
				changedSettingsString += ", ";
			}
			changedSettingsString += eSetting.getName();
		}
		Log.d("AccountsCtrl", "Changed account settings: " + changedSettingsString);
		if(isAccountSettingChanged(changedSettings)){
			Log.d("AccountsCtrl", "Account settings changed in application upgrade process or during provisioning.");
	    	// Reloads every account from settings and re-initialises the stack before notifying,
	    	// so observers see the reloaded set.
	    	AccountsChangeInfo info = mAccountsPersister.reloadAccounts();
	    	reInit();
	    	if (info.hasChanges()) {
	    		fireOnAccountsChanged(info);
	    	}
	    	if (info.isPrimaryAccountChanged()){
	    		fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
	    	}
		}
		// IM/Presence was switched: go offline when disabled, restore previously enabled accounts when enabled
		else if(changedSettings.contains(ESetting.ImPresence)){
			boolean imEnabled = mSettingsCtrl.getBool(ESetting.ImPresence);
			Log.d("AccountsCtrl", "ImPresence is now "+imEnabled);
			// On disable, enabled XMPP accounts publish offline and are disabled with
			// EnabledBefore set so they can be restored. Enabled SIP accounts with IM presence
			// publish offline but stay enabled. Publishing is skipped under passive presence.
			if(imEnabled == false){	
				for(Account account : mAccountsPersister.getAccounts()){
					if(account.isEnabled()){
						Presence offlinePresence = new Presence(null, null);
						offlinePresence.setStatus(EPresenceStatus.eOffline);
						offlinePresence.setPresenceNote("");
						if(account.getType() == EAccountType.Xmpp) {
							if (!mSettingsCtrl.getBool(ESetting.FeaturePassivePresence)) {
								mController.getPresenceCtrl().getEvents().updatePresence(offlinePresence, false);
							}
							disableAccount(account, false);
							account.set(EAccSetting.EnabledBefore, true);
						} else if (account.getBool(EAccSetting.IsIMPresence)) {
							if(!mSettingsCtrl.getBool(ESetting.FeaturePassivePresence)) {
								mController.getPresenceCtrl().getEvents().updatePresence(offlinePresence, false);
							}
						}
					}
				}
			}
			else{
				// On enable, only disabled accounts with EnabledBefore are restored. XMPP accounts
				// go through enableAccount, then publish at once if connected or restart the retry
				// process with the counter at 0. Other IM-presence accounts just publish.
				EPresenceStatus availabilityStatus = null;
				for(Account account : mAccountsPersister.getAccounts()){
					availabilityStatus = mSettingsCtrl.genbandEnabled() ? EPresenceStatus.eConnected : EPresenceStatus.eAvailable;
					
					Presence availablePresence = mController.getPresenceCtrl().getEvents().
							getPresenceFromSettings(availabilityStatus);
					if(!account.isEnabled() && 
					   account.getBool(EAccSetting.EnabledBefore)){
						if(account.getType() == (EAccountType.Xmpp)) {
							account.enable();
							account.set(EAccSetting.EnabledBefore, true);
							// enableAccount reruns the full checks and disables the account again
							// if any of them fails.
							enableAccount(account);		
							if (SipStackManager.getInstance().getRegistrationManager().isConnected(account.getStr(EAccSetting.Nickname))) {
								if (!mSettingsCtrl.getBool(ESetting.FeaturePassivePresence)) {				
									mController.getPresenceCtrl().getEvents().updatePresence(availablePresence, false);
								}
							} else {
								mPresenceUpdateCounter = 0;
								startAccountAndPresenceUpdateProcess();
							}
						} else if (account.getBool(EAccSetting.IsIMPresence)
							   && (!mSettingsCtrl.getBool(ESetting.FeaturePassivePresence))) {
								mController.getPresenceCtrl().getEvents().updatePresence(availablePresence, false);
						}
					}
				}
			}
		}
		else if(changedSettings.contains(ESetting.PlaybackStream) || 
				changedSettings.contains(ESetting.QosRtpDscpValue)||
				changedSettings.contains(ESetting.QosSipDscpValue)||
				changedSettings.contains(ESetting.Qos)){
			// Playback and QoS changes re-initialise the stack; a StackInitException is only
			// logged.
			try {
				SipStackManager.getInstance().reInitialize();
			} catch(StackInitException e) {
				Log.e("AccountsCtrl", "StackInitException!!!", e);
			}
		}
		// Update BW accounts settings, if BW is enabled
    	if (mSettingsCtrl.isBroadworksEnabled()) {
    		
    		// Triggered only by a change to the XSI user name or password. If either is empty,
    		// both fall back to the stored provisioning credentials; onAccountStatusChanged falls
    		// back to ProvisioningUsername instead.
    		boolean doSettingsChange = false;
    		String xsiUsername = "";
    		String xsiPassword = "";
    		if (changedSettings.contains(ESetting.BroadWorksXsiUsername) || changedSettings.contains(ESetting.BroadWorksXsiPassword)) {
    			doSettingsChange = true;
    			if (!TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.BroadWorksXsiUsername)) && !TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.BroadWorksXsiPassword))) {
    				xsiUsername = mSettingsCtrl.getStr(ESetting.BroadWorksXsiUsername);
    				xsiPassword = mSettingsCtrl.getStr(ESetting.BroadWorksXsiPassword);
    			} else {
					xsiUsername = mSettingsCtrl.getStr(ESetting.StoredProvisioningUsername);
					xsiPassword = mSettingsCtrl.getStr(ESetting.StoredProvisioningPassword);
    			}
    		}
    		
    		if (doSettingsChange) {
        		try {
        			Account bwAccount = mSettingsCtrl.getBroadWorksAccount();
	                bwAccount.set(EAccSetting.BwUserName, xsiUsername);
	                bwAccount.set(EAccSetting.BwPassword, xsiPassword);
	                
					changeAccount(bwAccount, true);
        		} catch (BroadWorksException e) {
        			Log.i("AccountsCtrl", e.getMessage()); 
        		}
    		}
    	}
	}

	@Override
	public void onStartCtrl(IController controller, Context appContext) {
		// The settings controller must be set before the persister, which is built from it. Both
		// Handlers bind to this thread's looper, so the thread must have one.
		mController = controller;
		mSettingsCtrl = controller.getSettingsCtrl().getEvents( );
		mAccountsPersister = new AccountsPersister(mSettingsCtrl);	
        
        mRegManager = SipStackManager.getInstance().getRegistrationManager();
        
        mRegManager.attachObserver(this);
        attachSettingsObserver();
        mPresenceUpdateHandler = new Handler();
        
        mVoicemailManager = SipStackManager.getInstance().getMwiManager();
        mVoicemailManager.attachObserver(this);
        
        mInBatterySaverMode = false;
        mBatterySaverHandler = new Handler();

	}

	@Override
	public void reInit() {
		Log.d("AccountsCtrl", "reInit() called.");
		try {
			SipStackManager.getInstance().reInitialize();
			IVideoCtrlEvents videoCtrl = mController.getVideoCtrl().getEvents();
			if(videoCtrl != null){
				videoCtrl.reInit();
			}
		} catch (StackInitException e) {
			Log.e("AccountsCtrl", "Error re-Initializing stack "+e.toString());
		}
	}

	@Override
	public EAccountResult removeAccount(Account account) {
		Log.d("AccountsCtrl", "removeAccount(Account accountToRemove) called.");
		//check that there are no calls in progress and then remove account
		EAccountResult result = EAccountResult.Success;
		
		// Refuses with CallInProgress while any call uses this account's nickname; a null call
		// list counts as no calls.
		ArrayList<CallData> calls = mController.getPhoneCtrl().getEvents().getCallsForAccount(account.getStr(EAccSetting.Nickname));
		if(calls == null || calls.size() == 0){
	    	AccountsChangeInfo info = mAccountsPersister.removeAccount(account);
	    	
	    	if (info.result == EAccountResult.Success) {
	    		Account removedAccount = info.removedAccounts.get(0);
	    		//if removed account first was enabled then disable it  in registration manager
	    		if(removedAccount.getAccountStatus().isEnabled()){
	    			disableAccountInternal(removedAccount);
	    		}
	    		
	    		fireOnAccountsChanged(info);
				if (info.isPrimaryAccountChanged()){
					fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
				}
	    	}
	    	else {
	    		result = info.getResult();
	    	}
		} else {
			result = EAccountResult.CallInProgress;
		}
		
    	return result;
	}
	
	@Override
	public void setAccountStatus(Account account, EAccountStatus accountStatus) {
		// Sets the status on the given instance only; nothing is persisted or announced.
		account.setAccountStatus(accountStatus);
	}
	
	@Override
	public void setPrimaryAccount(Account account) { 	
		// The FeatureDisableChangeDefaultAccount flag blocks any change. Otherwise the event fires
		// only when the persister reports that the primary account changed.
		if(mSettingsCtrl.getBool(ESetting.FeatureDisableChangeDefaultAccount)){
			Log.e("AccountsCtrl", "setPrimaryAccount() - changing of primary account is disabled.");
			return;
		}
    	if(mAccountsPersister.setPrimaryAccount(account)){
			fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
    	}
	}

	@Override
	public void unregisterAllAccounts() {
		Log.d("AccountsCtrl", "unregisterAllAccounts() called.");
		// Ignored outside the onReadyCtrl to onDestroyCtrl window.
		if(mReady) {
			SipStackManager.getInstance().getRegistrationManager().logoutAllActive();
		}
	}

	@Override
	public void updateAccountPoints(Account account) {
		// Uses the same feature and template test as the status handler. The task runs on the
		// persister's instance, and an unknown id is ignored.
		if(mSettingsCtrl.getBool(ESetting.FeatureAccountPoints) && 
		   (account.getEnum(EAccSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Branded ||
		   account.getEnum(EAccSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Provisioned)){
			Account accountToCheck = mAccountsPersister.getAccount(account.getId());
			if (accountToCheck != null) {
				(new UpdateAccountPointsAsyncTask()).execute(accountToCheck);
			}
		}
	}

	@Override
	public void updateAccountPushState(Account account,
				   				 	   boolean activePush) {
		// The push flag is persisted without any observer event; an unknown account is only
		// logged.
		Account pushAccount = mAccountsPersister.getAccount(account.getId());
		if(pushAccount!=null){
			pushAccount.set(EAccSetting.IsPushActive, activePush);
			mAccountsPersister.updateAccount(pushAccount);
		}
		else {
			Log.d("AccountsCtrl", "updateAccountPushState - account \"" + 
								  account.getStr(EAccSetting.Nickname) + "\" not found!");
		}
	}
	
	@Override
	public void updateBatterySaverStatus() {
		// The policy is checked with allowDuringCall false, so screen and foreground state count.
		// Example: the mode changes from Always to another value while the app is in the
		// foreground in battery saver, so the first test fails and exitBatterySaver runs.
		if (shouldGoToBatterySaverMode(false)) {
			enterBatterySaver(false);
		}
		else if (mInBatterySaverMode && !mAppIsInBackground) {
			exitBatterySaver();
		}
	}
}
