/*
 * Drives a native SIP stack through JNI to register, retry and tear down SIP accounts, and reports
 * each outcome to observers. Public calls such as loginAccount, logoutAccount and reInitialize,
 * and the network callbacks dataConnected and dataDisconnected, mostly post messages to
 * StackHandler. StackHandler runs on a dedicated HandlerThread and carries out stack init, account
 * add/enable/disable and codec setup one message at a time. The native stack answers through
 * OnRegistered, OnNotRegistered and DeRegistered, which post to mRegHandler; that handler turns
 * results into observer events and picks retries from a per-account backoff list. State such as
 * mInitialized, mConnType, mCurrentIp and the wake-lock flag is read and written from the caller,
 * stack, handler and timer threads.
 */
package com.lanvino.common.suainterface;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.im.protocols.SIPImManager;
import com.lanvino.common.controller.im.protocols.XMPPImManager;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.network.NetworkController;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ECallRecordingType;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.ESipHeaderElem;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.presence.XmppManager;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.voip.util.LicenseTracking;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The constructor hands this object to the native side through setGlobalReference and to the
 * connection manager as a listener, and keeps the single live instance in mInstance.
 */
public class RegistrationManager implements IRegistrationManager, 
		IObservable<IRegistrationManagerObserver>,
		IConnectionManagerListener{
	final private static String LOG_TAG ="RegistrationManager";

	/**
	 * MSG_DO_* codes are handled by StackHandler on the stack thread, while MSG_REGISTERED through
	 * MSG_DEREGISTERED go to mRegHandler; codes only need to be unique within the handler that
	 * receives them, but a delayed stack message also uses its code in the cancel token (nickname
	 * hash plus code), so two codes differing by a hash difference could share a token.
	 */
	public static final int MSG_DO_CODEC = 15;
	public static final int MSG_DO_REINIT = 14;
	private static final int MSG_DO_INIT = 13;
	private static final int MSG_DO_REGISTER = 11;
	private static final int MSG_DO_UNREGISTER = 12;
	private static final int MSG_DO_WATCHDOG = 10;
	private static final int MSG_DO_DESTROY = 16;
	final private static int	MSG_REGISTERED = 1;
	final private static int	MSG_NOT_REGISTERED = 2;
	final private static int  MSG_REGISTERING = 3;
	final private static int  MSG_UNREGISTERING = 4;	
	final private static int  MSG_NOINBOUNDCALLS_REGISTERED = 5;
	final private static int  MSG_DEREGISTERED = 17;
	final private static int  MSG_DO_DEREGISTER = 18;
	private static final int MSG_DO_REG_SUB_START = 19;	
	
	public static final int PWL_SLEEP_PERIOD = 8*1000;		//8 seconds
	public static final int PWL_AWAKE_PERIOD = 1*1000;

	private final static String EXTRA_TIMER_SCHEME = "cputimer";
	/**
	 * Static, so it is shared by every instance. It is set true only after initStack returns 0 in
	 * MSG_DO_INIT, and cleared by reinit, by init and by a failed network check in dataConnected;
	 * startReRegisterTimer reads it to choose between a delayed register and a delayed full
	 * reinit.
	 */
	private static boolean mInitialized = false;
	/**
	 * True from the start of MSG_DO_REINIT handling until the fall-through init finishes; while it
	 * is set, startReRegisterTimer does not queue another reinit.
	 */
	private static boolean mREINITInProgress = false;
	private static PowerManager.WakeLock mWakelock = null;
	private static IConnectionManager mConnectionManager = null;
	public final static boolean USE_BRIA_TIMER = true;
	/**
	 * Raised just before every initStack attempt and lowered only when initStack returns 0, so its
	 * default keeps it raised until the first successful init.
	 */
	public static boolean IGNORE_BRIA_TIMERTASK=true;	// Don't process the timer task in the very beginning.
	/**
	 * Kept across calls so setupNatTraversal still passes the last known domain to setStunServer
	 * when no primary account exists at that moment.
	 */
	private String mPrimaryAccountDomain = "";
	
	/**
	 * Last local address and connection type accepted by dataConnected; together they let a
	 * repeated notification for the same network be ignored, and MSG_NOT_REGISTERED only schedules
	 * a retry while both are set.
	 */
	private String mCurrentIp = "";
	private INetworkCtrlObserver.EConnType mConnType = INetworkCtrlObserver.EConnType.None;

	// These will be used to determine if the sip stack locked up
	private Timer mWatchdogTimer = null;
	/**
	 * The task ticks every mWatchDogInterval; the first tick that falls outside the initial-init
	 * case cancels the whole timer through clearInitWatchTimer.
	 */
	private RegistrationWatcherTask mWatchdogTimerTask = null;
	/**
	 * End of the initial-init window: five watchdog intervals after construction, 5 s × 5 = 25 s
	 * of uptime.
	 */
	private long mDoInitTime = 0;
	/**
	 * Once true, the watchdog no longer starts the first MSG_DO_INIT. It is set by the constructor
	 * when provisioning is on or no account is active, by loginAccount, by the licensed watchdog
	 * path and by initializeStackGlobalSettings.
	 */
	private boolean mRunOnce = false;
	/**
	 * Set only by destroy(); the JNI callbacks then drop their results and createStackThread
	 * refuses to start a new thread.
	 */
	private boolean mShuttingDown = false;
	/**
	 * Besides the tick period, this scales the stalled-thread threshold (× 12 = 60 s) and the
	 * initial-init window (× 5 = 25 s).
	 */
	private long mWatchDogInterval = 5*1000;	// 5 seconds
	/**
	 * Base step for the backoff in startReRegisterTimer: retries wait 30 s, 60 s, 90 s and so on
	 * up to 600 s (20 steps), then start again at 30 s.
	 */
	private final long DEFAULT_REG_INTERVAL = 30*1000;	// 30 seconds
	/**
	 * Refreshed on the stack thread by MSG_DO_WATCHDOG; if it falls more than 60 s behind uptime,
	 * the watchdog task rebuilds the stack thread.
	 */
	private long mLastWatchdog = 0;
	/**
	 * Uptime of the last reinit; MSG_NOT_REGISTERED drops a 503 for UDP accounts that arrives
	 * within 30 s of it.
	 */
	private long mLastReInit = 0;
	
	/**
	 * Keeps wake-lock requests paired: set on the first successful add of an account that accepts
	 * incoming calls, cleared on init or reinit, or when logoutAccount leaves no active account.
	 */
	private boolean PARTIAL_WAKE_LOCK_acquired = false;

	/**
	 * Delay in ms before dataDisconnected reinitializes; a dataConnected inside this window
	 * cancels the pending reinit.
	 */
	private int mDataConnectivityTimer = 10000;
	private Timer mDataDisconnectedTimer = null;
	private TimerTask mDataDisconnectedTimerTask = null;
	/**
	 * Created lazily by getInstance(...) and cleared by destroy().
	 */
	private static RegistrationManager mInstance = null;
	
	@SuppressWarnings("unused")
	private Context mPWLService;
	AlarmManager mAlarmManager;
	
	public static final String TIMER_ACTION="com.lanvino.BRIA_CPU_TIMER";  

	private HandlerThread handlerThread;
	private StackHandler stackHandler;
	/**
	 * Backoff records, at most one per nickname once startReRegisterTimer has pruned; every scan
	 * runs inside synchronized(mReRegTimers) because iterators of a synchronized list are not
	 * synchronized on their own.
	 */
	List<ReRegData> mReRegTimers = Collections.synchronizedList(new ArrayList<ReRegData>());
	
	private IController mController;
	private ISettingsCtrlActions mSettingsCtrl;
	private IAccountsCtrlActions mAccountsCtrl;
	/**
	 * Certificate text captured by isTlsCertValid when informUser is set; fireOnRegError attaches
	 * it as the tag of RegistrationFailed and then clears it.
	 */
	private String lastTlsCertInfo;
    
	static {
		// Loads the native libraries when the class is initialized, before any native method below
		// can be called.
		Utils.loadCPLibraries();
	}
	
	/**
	 * Order matters: the stack thread exists before the watchdog's first immediate tick posts to
	 * it, setGlobalReference runs before the other native calls, and the connection listener is
	 * added last so no network callback arrives before setup is done. mRegHandler is built by a
	 * field initializer with Handler's no-argument constructor, so it binds to the constructing
	 * thread's Looper, and that thread must have one.
	 */
	public RegistrationManager(
			IController controller, 
			ISettingsCtrlActions settingsCtrl, 
			IAccountsCtrlActions accountsCtrl) {
		
		super();
		Log.d(LOG_TAG, "RegistrationManager constructor");
		
		BriaTimerWrapper.create(Utils.getContext());
		mController = controller;
		mSettingsCtrl = settingsCtrl;
		mAccountsCtrl = accountsCtrl;
		mConnectionManager = ConnectionManager.getInstance();
		// Get a reference to the system ConnectivityManager.  This will
		// keep track of available network connections and enable the
		// SipStack to make best effort to communicate on available
		// interfaces.
		mConnectionManager.start();
		IntentFilter connIntentFilter = new IntentFilter();
		connIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		
		mInitialized = false;

		mReRegTimers = new Vector<ReRegData>();
		
		// Create a background thread for the SDK.
		// This is used so that it will not block the UI 
		//   thread in the native code.
		// This will be used to process messages sent to it
		//   via the Handler.
		createStackThread();
		
		// Only run the initial init after the license is known
		//   or isn't needed
		mRunOnce = false;
		mShuttingDown = false;
		// With provisioning on, or no enabled SIP account, the watchdog must not run the initial
		// init, so mRunOnce is set here; init then comes from loginAccount, reInitialize or
		// dataConnected.
		if ( mSettingsCtrl.getBool(ESetting.FeatureProvisioning) || !thereIsActive()){
			Log.d(LOG_TAG, "There is no active account");
			Log.printlnSimplified(4, "Account","There is no active account");
			mRunOnce = true;
		}
		// Setup a timer/TimerTask to watch for the sipstack locking up
		mWatchdogTimer = new java.util.Timer("Watchdog");
		mWatchdogTimerTask = new RegistrationWatcherTask();
		mLastWatchdog = SystemClock.uptimeMillis();
		// Initial-init deadline: current uptime plus 25 s.
		mDoInitTime = ( mWatchDogInterval * 5 ) + SystemClock.uptimeMillis();
		// First tick runs at once (delay 0), then every 5 s at a fixed rate on the timer's own
		// thread.
		mWatchdogTimer.scheduleAtFixedRate(mWatchdogTimerTask, 0, mWatchDogInterval);
		// We must set the JNI global reference to this class, so 
		//  it can be used to communicat to java
		Log.d(LOG_TAG, "Calling setGlobalReference()");
		setGlobalReference();	
		
		checkCpuFeatures();
	
		// The configured user agent is run through branding resolution before the stack receives
		// it.
		String userAgent = mSettingsCtrl.getStr(ESetting.SipUserAgent);
		userAgent = LocalString.getBrandedString(userAgent);
		setUserAgent(userAgent);

		mConnectionManager.addListener(this);
	}

	/**
	 * Lazy singleton without locking; once an instance exists the arguments are ignored and the
	 * existing instance is returned.
	 */
	public static RegistrationManager getInstance(IController controller, 
			ISettingsCtrlActions settingsCtrl, IAccountsCtrlActions accountsCtrl){
		Log.i(LOG_TAG,"getInstance");
		if(mInstance == null){
			mInstance = new RegistrationManager(controller, settingsCtrl, accountsCtrl);
		}
		return mInstance;
	}
	/**
	 * Returns null before the first getInstance(...) and after destroy().
	 */
	public static RegistrationManager getInstance(){
		return mInstance;
	}
	
	/**
	 * mShuttingDown is set first so native callbacks arriving during teardown are ignored. The
	 * stack thread is quit right away, and HandlerThread.quit drops messages still queued, so a
	 * MSG_DO_DESTROY sent by shutDown must already have been handled for the native stack to be
	 * torn down.
	 */
	public void destroy(){
		Log.d(LOG_TAG, "destroy()");
		mShuttingDown = true;
		destroyStackThread();		
			
		mConnectionManager.removeListener(this);
		mConnectionManager.stop();
		mConnectionManager = null;
		if(mInstance != null){
			mInstance = null;
		}
	}

	/**
	 * Builds every per-account parameter for the native addAccount and interprets its result: 0 is
	 * success, and any other stack code becomes -1 after either a queued reinit (for four listed
	 * codes) or an OnNotRegistered report. Network-dependent values such as global IP, keep-alive,
	 * connection reuse and registration interval are read at call time, so they reflect the
	 * network active when the account is added.
	 */
	@SuppressWarnings("deprecation")
	private int addAccount( Account account) {
		Log.d(LOG_TAG, "[Login Settings - new account] addAccount() " + account.getNickname());
		Log.d(LOG_TAG, "incoming calls " + account.getBool(EAccSetting.AllowIncomingCalls));
		Log.printlnSimplified( 4, "Account", "new account:" + account.getNickname());
		Log.printlnSimplified( 4, "Account", "incoming calls: " + account.getBool(EAccSetting.AllowIncomingCalls));
		
		int primaryAccount = 0;		
		if ( mAccountsCtrl.isPrimaryAccount(account) ) {
			primaryAccount = 1;
		}
		// Authentication falls back to the user name when no separate auth name is set, including
		// an empty one.
		String authUser =  account.getStr(EAccSetting.AuthName);
    	if ( authUser == null || authUser.length()==0 ){
    		authUser =  account.getStr(EAccSetting.UserName);
		}
    	
		String nameAddr = new String("");
		if ( account.getStr(EAccSetting.UserName).length() > 0 ){
			nameAddr += "\"" + (account.getStr(EAccSetting.DisplayName) != null ? account.getStr(EAccSetting.DisplayName):"") + "\" ";
		}		
		nameAddr += "<sip:" + account.getStr(EAccSetting.UserName);
		nameAddr += "@" + account.getDomain();
		nameAddr += ">";
		
		// Stays empty for accounts that refuse incoming calls; a successful add of such an account
		// is reported below as RegisteredOutboundOnly.
		String registrar = new String("");
		if ( account.getBool(EAccSetting.AllowIncomingCalls) ){
			registrar = "sip:" + account.getDomain();
		}
		else {
			Log.d(LOG_TAG, "Incoming calls disabled for account " + account.getNickname());
			Log.printlnSimplified( 4, "Account", "Incoming calls disabled for account " + account.getNickname());
		}
		
		int useSrtp = account.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class).ordinal(); // ordinal for srtp should match C++
		// 2 when single registration is on, otherwise 1.
		int singleRegister = (account.getBool(EAccSetting.SingleReg) ?  2 : 1);
		// Defaults used when there is no active network at all: global IP off, 30 s keep-alive and
		// no connection reuse.
		int globalIp = 0;
		int keepAlive = 30;
		boolean mediaPrivateIp = false; // the account settings hold no media-private-IP switch
		boolean connReuse = false;
		ConnectivityManager conMgr = (ConnectivityManager)Utils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo != null){
			Log.d(LOG_TAG, "Network type " + netInfo.getType() + " " + netInfo.getTypeName());
			Log.printlnSimplified( 4, "Account", "Network type " + netInfo.getType() + " " + netInfo.getTypeName());
			// Wi-Fi picks the Wi-Fi variants of global IP, keep-alive and connection reuse; any
			// other active network type picks the mobile variants.
			if (netInfo.getType() == ConnectivityManager.TYPE_WIFI){
				globalIp  = ( account.getBool(EAccSetting.GlobalIP) ? 1 : 0 );
				keepAlive = account.getInt(EAccSetting.KeepAliveWifi);
				connReuse = account.getBool(EAccSetting.ConnectionReuseWifi);
			}
			else{
				globalIp  = ( account.getBool(EAccSetting.GlobalIP3G) ? 1 : 0 );
				keepAlive = account.getInt(EAccSetting.KeepAlive3G);
				connReuse = account.getBool(EAccSetting.ConnectionReuseMobile);
			}
			
			// An up VPN interface, with the UseVpn setting on, overrides the chosen global IP with
			// 0 and turns on private-IP media.
			if ( isVpnActive() ){
				mediaPrivateIp = true;
				globalIp = 0;
			}
		}
		Log.d(LOG_TAG, "GlobalIP wifi " + account.getBool(EAccSetting.GlobalIP));
		Log.d(LOG_TAG, "GlobalIP 3G " + account.getBool(EAccSetting.GlobalIP3G));
		Log.d(LOG_TAG, "GlobalIP setting " + globalIp);
		Log.d(LOG_TAG, "Keep Alive wifi " + account.getInt(EAccSetting.KeepAliveWifi));
		Log.d(LOG_TAG, "Keep Alive 3G " + account.getInt(EAccSetting.KeepAlive3G));
		Log.d(LOG_TAG, "Keep Alive setting " + keepAlive);
		Log.d(LOG_TAG, "Media traversal setting " + mediaPrivateIp);

		Log.printlnSimplified( 4, "Account", "GlobalIP wifi " + account.getBool(EAccSetting.GlobalIP));
		Log.printlnSimplified( 4, "Account", "GlobalIP 3G " + account.getBool(EAccSetting.GlobalIP3G));
		Log.printlnSimplified( 4, "Account", "GlobalIP setting " + globalIp);
		Log.printlnSimplified( 4, "Account", "Keep Alive wifi " + account.getInt(EAccSetting.KeepAliveWifi));
		Log.printlnSimplified( 4, "Account", "Keep Alive 3G " + account.getInt(EAccSetting.KeepAlive3G));
		Log.printlnSimplified( 4, "Account", "Keep Alive setting " + keepAlive);
		Log.printlnSimplified( 4, "Account", "Media traversal setting " + mediaPrivateIp);
		
		int useQos = 0;
		if ( mSettingsCtrl.getBool( ESetting.Qos ) == true ){
			useQos = 1;
		}
		Log.d(LOG_TAG, "QOS setting " + useQos);
		Log.printlnSimplified( 4, "Account", "QOS setting " + useQos);
		int startRtpPort = mSettingsCtrl.getInt(ESetting.RTPPortStart);
		Log.d(LOG_TAG, "RTP port setting " + startRtpPort);
		Log.printlnSimplified( 4, "Account", "RTP port setting " + startRtpPort);
		
		String outProxy = account.getStr(EAccSetting.OutProxy);
		// The proxy gets a sip: prefix only if the text contains sip: nowhere.
		if ( outProxy.length() > 0 && !outProxy.contains("sip:") ) {
			outProxy = "sip:" + outProxy;
		}
		final int TCP = 1;
		final int TLS = 2;
		
		// Transport codes: 0 UDP, 1 TCP, 2 TLS. For TCP and TLS the proxy always carries a
		// transport parameter: proxy.ex.org with TCP becomes sip:proxy.ex.org;transport=tcp, and
		// an empty proxy with TLS becomes sip:<domain>;transport=tls.
		int transportType = 0; //UDP
		if ( account.getEnum(EAccSetting.SipTransport, ESipTransportType.class) == ESipTransportType.TCP) {
			if ( outProxy.length() == 0 ) {
				outProxy = "sip:" + account.getDomain() + ";transport=" + "tcp";
			}
			else {
				outProxy += ";transport=tcp";
			}	
			transportType = TCP;
		}
		else if ( account.getEnum(EAccSetting.SipTransport, ESipTransportType.class) == ESipTransportType.TLS) {
			if ( outProxy.length() == 0 ) {
				outProxy = "sip:" + account.getDomain() + ";transport=" + "tls";
			}
			else {
				outProxy += ";transport=tls";
			}	
			transportType = TLS;
		}

		// Spaces are stripped after the transport suffix is added, so no space typed into the
		// proxy setting reaches the stack.
		outProxy = outProxy.replaceAll(" ", "");
		String deviceId  = Utils.getDeviceId();
		final String instanceIdPrefix = "<urn:uuid:";
		final String instanceIdSuffix = ">";
		UUID uuid;
		// A name-based UUID from the device id gives the same instance id for the same device id
		// on every call; a random UUID is used only if UTF-8 encoding is reported as unsupported.
		try {
			uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "Error - using random uuid");
			uuid = UUID.randomUUID();
		}		
		String sipInstance = instanceIdPrefix + uuid.toString() + instanceIdSuffix;
		
		StringBuilder logStr = new StringBuilder();
		// DTMF defaults to RFC when the account has no value; the stack receives true only for
		// RFC.
		EDtmfType dtmfType = EDtmfType.RFC;
		if(account.getEnum(EAccSetting.DtmfType, EDtmfType.class)!=null){
			dtmfType = account.getEnum(EAccSetting.DtmfType, EDtmfType.class);
		}
		logStr.append("[Login Settings] Account nickname         : " + account.getNickname()); logStr.append("\n");
		logStr.append("[Login Settings] Primary account          : " + primaryAccount); logStr.append("\n");
		logStr.append("[Login Settings] Display name             : " + account.getStr(EAccSetting.DisplayName)); logStr.append("\n");
		logStr.append("[Login Settings] User name                : " + account.getStr(EAccSetting.UserName)); logStr.append("\n");
		logStr.append("[Login Settings] Sip Domain               : " + account.getDomain()); logStr.append("\n");
		logStr.append("[Login Settings] Outbound proxy           : " + outProxy); logStr.append("\n");
		logStr.append("[Login Settings] Authorization name       : " + account.getStr(EAccSetting.AuthName)); logStr.append("\n");
		logStr.append("[Login Settings] Voice Mail               : " + account.getStr(EAccSetting.VMNumber)); logStr.append("\n");
		logStr.append("[Login Settings] SIP Registration interval: " + account.getInt(EAccSetting.RegInterval)); logStr.append("\n");
		logStr.append("[Login Settings] SIP Reg. interval mobile: " + account.getInt(EAccSetting.RegIntervalMobile)); logStr.append("\n");
		logStr.append("[Login Settings] SIP Transport            : " + account.getEnum(EAccSetting.SipTransport, ESipTransportType.class)); logStr.append("\n");
		logStr.append("[Login Settings] singleRegister           : " + singleRegister); logStr.append("\n");
		logStr.append("[Login Settings] Connection Reuse         : " + connReuse); logStr.append("\n");
		logStr.append("[Login Settings] SIP Instance             : " + sipInstance); logStr.append("\n");
		logStr.append("[Login Settings] SIP Keep Alive           : " + keepAlive); logStr.append("\n");
		logStr.append("[Login Settings] Global IP                : " + globalIp); logStr.append("\n");
		logStr.append("[Login Settings] Presence                 : " + account.getIsIMPresence()); logStr.append("\n");
		logStr.append("[Login Settings] Presence Agent           : " + account.getBool(EAccSetting.IsPresenceAgent)); logStr.append("\n");
		logStr.append("[Login Settings] SMS                      : " + account.getIsSms()); logStr.append("\n");
		logStr.append("[Login Settings] Video enabled            : " + ( ( mSettingsCtrl.checkAppFeature(ESetting.FeatureVideo)  
				&& account.getBool( EAccSetting.VideoEnabled)
				&& mSettingsCtrl.getBool(ESetting.VideoEnabled))) ); logStr.append("\n");
		logStr.append("[Login Settings] dtmfType            : " + dtmfType);

		Log.d(LOG_TAG, logStr.toString());
		Log.printlnSimplified( 4, "Settings", logStr.toString());
		
		// logic for sms and presence.
		int doMessage = 0;
		if ( mSettingsCtrl.getBool(ESetting.Sms) && account.getIsSms() ) {
			doMessage = 1;
		}
		if ( mSettingsCtrl.getBool(ESetting.ImPresence) && account.getIsIMPresence() ) {
			doMessage = 1;
		}
		
		// Presence follows the account flag alone, without the global ImPresence switch used for
		// messaging.
		int doPresence = 0;
		if ( account.getIsIMPresence() ) {
			doPresence = 1;
		}

		int doPresenceAgent = 0;
		if ( account.getBool(EAccSetting.IsPresenceAgent) ) {
			doPresenceAgent = 1;
		}
		
		int doMwi = 0;
		if ( account.getBool(EAccSetting.MwiSubscription) ) {
			doMwi = 1; 
		}
		
		int doRegevent = 0;
		if ( account.getBool(EAccSetting.IsRegevent) ) {
			doRegevent = 1;
		}
		
		// Headers are sent in list order with their list index. The Headers, Action and Methods
		// values must be decimal strings, because Integer.parseInt throws NumberFormatException
		// otherwise and the exception leaves this method.
		List< Map<ESipHeaderElem, Variant> > sipHeaderList = mSettingsCtrl.getList( ESetting.SipCustomHeaders, Map.class );
		if (sipHeaderList != null && sipHeaderList.size() > 0) {
			for (int i = 0; i < sipHeaderList.size(); i++) {
				Map<ESipHeaderElem, Variant> sipHeader = sipHeaderList.get(i);
				String name = sipHeader.get(ESipHeaderElem.Name).getString();
				String value = sipHeader.get(ESipHeaderElem.Value).getString();
				createSipHeaderInfo( Integer.parseInt( sipHeader.get(ESipHeaderElem.Headers).getString() ),
						Integer.parseInt( sipHeader.get(ESipHeaderElem.Action).getString() ),
						Integer.parseInt( sipHeader.get(ESipHeaderElem.Methods).getString() ),
						name,
						value, i);
			}
		}

		int retval = 0;
		int registrationInterval;
		
		// The mobile interval is used only when Wi-Fi is off and mobile data is on; every other
		// case, including both on, uses the standard interval.
		if (!Utils.isWifiEnabled() && Utils.isMobileNetworkEnabled()) {
			registrationInterval= account.getInt(EAccSetting.RegIntervalMobile);
		}
		else{
			registrationInterval = account.getInt(EAccSetting.RegInterval);
		}
		
		retval = addAccount( account.getNickname(),
				primaryAccount,
				nameAddr,
				registrar,
				outProxy, 
				authUser, 
				account.getStr(EAccSetting.Password),
				registrationInterval, 
				useSrtp, 
				globalIp, 
				singleRegister,
				keepAlive, 
				transportType, 
				useQos, 
				startRtpPort, 
				doPresence,
				doPresenceAgent,
				doMwi,
				(( mSettingsCtrl.checkAppFeature(ESetting.FeatureVideo)  
						&& account.getBool( EAccSetting.VideoEnabled)
						&& mSettingsCtrl.getBool(ESetting.VideoEnabled))),				//use video
				doRegevent,
				doMessage,
				connReuse,
				mediaPrivateIp,
				sipInstance,
				dtmfType == EDtmfType.RFC,
				account.getBool(EAccSetting.PassiveSessionTimer));

			// Nonzero results: the four listed stack codes queue a full reinit, and every other
			// code is reported as a failed registration for this account through OnNotRegistered,
			// which also deletes it from the stack. Both paths return -1.
			if ( retval != 0 ) {
				if (retval == 70009 ||
					retval == 70010 ||
					retval == 120101 ||
					retval == 171002 )
				{
					// We need an re-init of the stack
					sendStackHandlerMsg( MSG_DO_REINIT, "", 0 );
					retval = -1;
				}
				else {
					String msg = Utils.getResourceString("tRegManagerErrorDescriptionSIP");
					this.OnNotRegistered( -1, 
							account.getNickname(),
							retval, 
							msg);
					retval = -1;
				}
			}
			else {
				// A Disabled account is still created in the stack and then disabled straight
				// away.
				if (account.getAccountStatus() == EAccountStatus.Disabled) {
					disableAccount(account.getNickname());
				}					
				//No inbound calls for this account
				if ( ! account.getBool(EAccSetting.AllowIncomingCalls) ) {
					//Apply the codec settings
					sendStackHandlerMsg(MSG_DO_CODEC, "", 0);
					//Make the status become registered outbound only
					Bundle bdl = new Bundle();
					bdl.putString("nickname", account.getNickname());										
					// Posted to mRegHandler, so the status change reaches observers on that
					// handler's thread, not the stack thread.
					Message outMsg = mRegHandler.obtainMessage(MSG_NOINBOUNDCALLS_REGISTERED, 0, 0, "");
					outMsg.setData(bdl);
					mRegHandler.sendMessage(outMsg);					
				}
				
			}
		return retval;
	}
	
	/**
	 * Returns -4 when provisioning is on and not logged in, the negative checkNetworkConnectivity
	 * code when the network is unusable (after reporting failure for all active accounts), and
	 * otherwise that check's non-negative result. When the stack is not initialized a reinit is
	 * queued first, so the MSG_DO_REGISTER queued after it runs later on the same thread.
	 */
	public int loginAccount(Account account){
		Log.d(LOG_TAG, "[Login Settings] loginAccount() " + account.getNickname());
		boolean proceed = true;
		int retval = 0;
		// only provisioned login states matter
		if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning) &&
				mController.getProvisioningCtrl().getEvents().getLoginState() != EProvisioningLoginState.LoggedIn) {
			proceed = false;
		}
		if ( !proceed ){
			Log.d(LOG_TAG, "[Login Settings] loginAccount() " + account.getNickname() + " prov login state not valid " + mController.getProvisioningCtrl().getEvents().getLoginState());
			Log.printlnSimplified( 4, "Account", "login account " + account.getNickname()  + " prov login state not valid " + mController.getProvisioningCtrl().getEvents().getLoginState());
			retval = -4;
		}
		else{
			retval = checkNetworkConnectivity();
			// We shouldn't try to initialize the sip stack,
			//  since it won't really register
			if ( retval < 0 ){
				String msg = Utils.getResourceString("tNoDataNetworkAvailable");
				if ( retval == -2 ){
					if(mSettingsCtrl.genbandEnabled()){
						msg = Utils.getResourceString("tCellDataConnectionIsNotEnabledGenband");
					}
					else{
						Map<String, EGuiVisibility> visibilities = mSettingsCtrl.getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class);
						if(visibilities != null){
							final EGuiVisibility guiVis = visibilities.get("Allow3gCalls");
							final boolean summary = ((guiVis != null) && (guiVis == EGuiVisibility.Hidden));
							if(summary){
								msg = Utils.getResourceString("tNoWifiConnection");
							}
							else{
								msg = Utils.getResourceString("tCellDataConnectionIsNotEnabled");
							}
						}
					}
				}	
				else if ( retval == -3 ){
					msg = Utils.getResourceString("tThereIsNoDataChannel");
				}
				globalRegistrationFailure(retval,msg);
			}
			else{
				// If the stack is not initialized yet, force a reinit first
				if ( ! mInitialized ) {
					Log.d(LOG_TAG, "loginAccount(): Not INITed yet. Force a INIT");
					// The watchdog's initial init is no longer needed once an explicit reinit is
					// queued, so its timer is cancelled.
					clearInitWatchTimer();
					mRunOnce = true;
					sendStackHandlerMsg( MSG_DO_REINIT, "", 0 );
				}

				// enableAccount runs on the calling thread; a negative result falls back to
				// queuing MSG_DO_REGISTER, which adds the account through addAccount on the stack
				// thread.
				int nRes = enableAccount(account.getNickname());                                   
                if ( nRes < 0 ){
                    sendStackHandlerMsg( MSG_DO_REGISTER, account.getNickname(), 0 );
                    retval = 0;
                }
				
			}		
		}
		
		return retval;
	}

	/**
	 * Logs in each SIP account that is not Disabled through loginAccount, ignoring its return
	 * code, and starts XMPP login once if any XMPP account exists and IMPS is enabled. Always
	 * returns 0.
	 */
	public int loginAllActive(){
		// Do not attempt to check the network connectivity here,
		//  because this might be called over a 3g connection if
		//  allow 3g is true
		
		Log.d(LOG_TAG, "loginAllActive() ");
		EAccountType type;
		boolean haveXmppAccount = false;
		List<Account> accountList = mAccountsCtrl.getAccounts();
		Iterator<Account> i = accountList.iterator();       				
		while (i.hasNext()) {
			Account account = i.next();
			type = account.getType();
			if ( type ==  EAccountType.Sip )
			{
				if ( account.getAccountStatus()!=EAccountStatus.Disabled ){
					loginAccount ( account );
				}
			}
			else if ( !haveXmppAccount && type == EAccountType.Xmpp)
				haveXmppAccount = true;
		}
		
		// If we have an enabled account and we are licensed for IMPS, then
		// log into all active enabled accounts.
        if (haveXmppAccount && mSettingsCtrl.getBool(ESetting.FeatureImps)) {
        	XmppManager xmppManager = XMPPImManager.getInstance();
        	xmppManager.init(mSettingsCtrl, mController, mAccountsCtrl);
        	xmppManager.loginAllActive();
        }
				
		return 0;
	}

	/**
	 * False while provisioning is on and not logged in; otherwise true as soon as one SIP account
	 * is not Disabled. Callers use it to decide on wake-lock release and on the delayed disconnect
	 * reinit.
	 */
	private boolean thereIsActive(){
		Log.d(LOG_TAG, "Check thereIsActive()");
		// only consider provisioned account types
		boolean result = false;
		if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning) &&
				mController.getProvisioningCtrl().getEvents().getLoginState() != EProvisioningLoginState.LoggedIn) {
			Log.d(LOG_TAG, "Not Provisioned Yet");
		}
		else{
			List<Account> accountList = mAccountsCtrl.getAccounts();
			Iterator<Account> i = accountList.iterator();       				
				while (i.hasNext()) {
					Account account = i.next();
					if ( account.getType() ==  EAccountType.Sip &&
						 account.getAccountStatus()!=EAccountStatus.Disabled ) {
						result = true;
						break;
					}
				}
		}
		return result;
	}

	/**
	 * Applies stack-wide settings before initStack: the TLS-verification flag and the primary
	 * account's transport with QoS. The work is skipped only when an active network exists but is
	 * not connected; with no active network at all it still runs. Always returns 0 and sets
	 * mRunOnce so the watchdog will not start init again.
	 */
	private int initializeStackGlobalSettings() {
		Log.d(LOG_TAG, "initializeStackGlobalSettings() ");
		mRunOnce = true;
		
		ConnectivityManager conMgr = (ConnectivityManager)Utils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if ( netInfo != null && !netInfo.isConnected() ){
			Log.e(LOG_TAG, "Network is not connected");
		}
		else {
		
			setIgnoreTlsCertVerify(mSettingsCtrl.getBool(ESetting.ProvisioningIgnoreTlsCertVerify));
			
			int useQos = 0;
			if (mSettingsCtrl.getBool(ESetting.Qos)) {
				useQos = 1;
			}
			Account primAcc = mAccountsCtrl.getPrimaryAccount();
			if(primAcc!=null){
				ESipTransportType transType = primAcc.getEnum(EAccSetting.SipTransport, ESipTransportType.class); 
				// Passes the transport enum ordinal; with no primary account no transport is set
				// here.
				setTransport(transType.ordinal(), useQos);	
			}
		}			
		return 0;
	}
	
	/**
	 * Queues the unregister and returns true at once. thereIsActive reads the current account
	 * statuses before the stack thread has acted; if no account is left active, the wake-lock flag
	 * is released.
	 */
	@Override
	public boolean logoutAccount(String nickname) {
		Log.d(LOG_TAG, "[Login Settings] logoutAccount() " + nickname);
		Log.printlnSimplified( 4, "Account", "logout account " + nickname);
		sendStackHandlerMsg( MSG_DO_UNREGISTER, nickname, 0 );	
		if( !thereIsActive() ){
			if( PARTIAL_WAKE_LOCK_acquired ) {
				Log.d(LOG_TAG, "unregistering Bria. Release PARTIAL_WAKE_LOCK");
				manage_partial_wake_lock(false);
				PARTIAL_WAKE_LOCK_acquired = false;
			}
		}
		return true;
	}
	
	/**
	 * Removes the account from the native stack; on a non-negative result it posts
	 * MSG_NOT_REGISTERED with code 200 and text OK, which mRegHandler treats as a clean removal:
	 * no error event and no retry, only the IM disconnect notice.
	 */
	public int delete(String nickname) {
		Log.d(LOG_TAG, "delete() " + nickname);
		Log.printlnSimplified( 4, "Account", "delete() " + nickname);
		int result = deleteAccount(nickname);
		if ( result >= 0 ) {
			//create status change event with value
			Bundle bdl = new Bundle();
			bdl.putString("nickname", nickname);										
			Message msg = mRegHandler.obtainMessage(MSG_NOT_REGISTERED, result, 200, "OK");
			msg.setData(bdl);
			mRegHandler.sendMessage(msg);
		}
		return result;
	}
	
	public int checkStatus(String nickname) {
		Log.d(LOG_TAG, "checkStatus() " + nickname);
		// Native query on the calling thread, not the stack thread.
		int regStatus = checkRegistration(nickname);
		Log.d(LOG_TAG, "Account  " + nickname + " status " + regStatus);
		return regStatus;
	}	
	
	/**
	 * Disables every stack account directly on the calling thread, logs out XMPP when IMPS is on,
	 * then reports Unregistered for each enabled account; fireOnRegStateChange skips accounts
	 * already in that status.
	 */
	public int logoutAllActive(){
		Log.d(LOG_TAG, "logoutAllActive() ");
		Log.printlnSimplified( 4, "ACcount", "logout all active"  );
		disableAll(true);
		
        if (mSettingsCtrl.getBool(ESetting.FeatureImps)) {
        	XMPPImManager.getInstance().logoutAllActive();
        }

		List<Account> accs = mAccountsCtrl.getAccounts();
		for(Account acc : accs){
			if(acc.isEnabled()){
				fireOnRegStateChange(EAccountStatus.Unregistered, acc.getNickname());
			}
		}		
		return 0;
	}

	public void reInitialize() {
		Log.d(LOG_TAG, "reInitialize()");
		// only provisioned login states matter
		if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning) &&
			mController.getProvisioningCtrl().getEvents().getLoginState() != EProvisioningLoginState.LoggedIn) {
				Log.d(LOG_TAG, "Not Provisioned Yet");
			}
		else{
			// The reinit ends in loginAllActive when initStack succeeds, so every enabled account
			// is logged in again.
			sendStackHandlerMsg( MSG_DO_REINIT, "", 0 );
		}
	}
	
	public void setController( IController controller ){
		Log.d(LOG_TAG, "setController()");
		mController = controller;
	}

	/////////////////////////////////////////////////////
	// Handlers
	/////////////////////////////////////////////////////

	/*
	 * Handle the registration state changes - send event
	 */
	private Handler mRegHandler = new Handler(){
		// Runs on the Looper of the thread that constructed the manager. Every case reads the
		// nickname from the message's Bundle; a message with no Bundle leaves it null.
		@Override
		public void handleMessage(Message msg){
			switch ( msg.what ) {
			case (MSG_REGISTERED):
			{
				int expires = msg.arg2;
				Bundle bdl = msg.getData();
				String nickname = null;
				if ( bdl != null ){
					nickname = bdl.getString("nickname");
				}
				Log.i(LOG_TAG, "MSG_REGISTERED expires=" + expires + " nickname=" + nickname);
				fireOnRegistered(nickname, expires);
				
				// Remove the nickname from the reregistration list
				removeReRegisterTimer(nickname);
				
				// Tells the SIP IM layer about the first account that has this nickname, with its
				// user name and domain.
				List<Account> accountList = mAccountsCtrl.getAccounts();
				Iterator<Account> i = accountList.iterator();		
				while (i.hasNext()) {
					Account account = i.next();
					if (  account.getNickname().equals(nickname)) {
						SIPImManager.getInstance().accountConnected(nickname,account.getStr(EAccSetting.UserName), account.getDomain());
						break;
					}
				}
			}
				break;
			case (MSG_NOT_REGISTERED):
			{
				// arg2 carries the SIP status or a negative local code from
				// checkNetworkConnectivity; obj must be the status text, because indexOf is called
				// on it.
				int sipStatusCode = msg.arg2;
				Bundle bdl = msg.getData();
				String nickname = null;
				if ( bdl != null ){
					nickname = bdl.getString("nickname");
				}
				String sipStatusText = (String) msg.obj;
				
				if ( sipStatusCode == 408 ) {
					// Timeout - 
					Log.d(LOG_TAG, "Registration timeout - think about trying to deal with this...");
				}
				
				// Cleanup the status text
				int prettyPos = sipStatusText.indexOf('(');	// Cut off from the (
				// Example: text Forbidden (auth) with code 403 becomes Forbidden  ( 403 ): cut
				// before the parenthesis, then the code appended. Codes outside 0..999 get no
				// suffix, and a '(' at position 0 is kept.
				if ( prettyPos > 0 ){
					sipStatusText = sipStatusText.substring(0, prettyPos);
				}
				if ( (sipStatusCode >= 0) && (sipStatusCode < 1000) ){
				    sipStatusText = sipStatusText + " ( " + sipStatusCode + " )";    
				}
				
    			// The status table supplies a description; an empty one falls back to the cleaned
    			// text.
    			ESipStatus status = ESipStatus.lookup( sipStatusCode );
    			String description = status.getMsg();
   			
				
				if ( description.equals("")) {
					description = sipStatusText;
				}
				
				boolean connectionOrientedTransport = false;
				List<Account> accountList = mAccountsCtrl.getAccounts();
				Log.i(LOG_TAG, "MSG_NOT_REGISTERED " + sipStatusCode + " " + sipStatusText + " nickname=" + nickname);
				// 200 is the clean-removal code posted by delete() and never raises an error
				// event.
				if ( sipStatusCode != 200 ){
					Iterator<Account> i = accountList.iterator();		
						while (i.hasNext()) {
							Account account = i.next();
							if (account.getNickname().equals(nickname)){
								if (account.getEnum(EAccSetting.SipTransport, ESipTransportType.class) == ESipTransportType.TCP ||
									account.getEnum(EAccSetting.SipTransport, ESipTransportType.class) == ESipTransportType.TLS) {
									connectionOrientedTransport = true;
									}
							}
						}									
					
					// A 503 is reported if it comes more than 30 s after the last reinit or the
					// account uses TCP or TLS; a 503 on UDP right after a reinit is dropped.
					if ((sipStatusCode != 503) || 
							(mLastReInit + 30*1000) < SystemClock.uptimeMillis() ||
							connectionOrientedTransport)						
					{
						fireOnRegError(nickname, sipStatusCode, description);
					}
					else
					{
						// Ignore this error
						Log.d(LOG_TAG, "Ignoring 503 for after reinitialization");
					}
				}

				// A 503 whose text contains broken pipe forces a reinit. Other non-negative codes
				// except 200 back off through startReRegisterTimer only while an IP and connection
				// type are known and the network check passes; otherwise the type is reset to None
				// so the next dataConnected is not taken as a repeat. Local codes -1..-3 always
				// schedule a backoff retry.
				if(sipStatusCode == 503 && sipStatusText.toLowerCase().indexOf("broken pipe") > -1){
					sendStackHandlerMsg( MSG_DO_REINIT, "", 0 );
				}
				else if( sipStatusCode >= 0 && sipStatusCode != 200) {
					if (mCurrentIp.length()>0 && mConnType != INetworkCtrlObserver.EConnType.None && checkNetworkConnectivity() >= 0 ) {
						startReRegisterTimer(nickname);
					}
					else {
						mConnType = INetworkCtrlObserver.EConnType.None;
					}
				}
				else if( sipStatusCode < 0 && sipStatusCode > -4) {
					Log.d(LOG_TAG, "No network now. Schedule to wake up and check");
					startReRegisterTimer( nickname );					
				}

				// The IM layer is told of every not-registered result, including the 200 posted by
				// delete().
				Iterator<Account> a = accountList.iterator();		
				while (a.hasNext()) {
					Account account = a.next();
					if (  account.getNickname().equals(nickname)) {
						SIPImManager.getInstance().accountDisConnected(nickname);
						break;
					}
				}

			}
				break;
			case (MSG_REGISTERING):
			{
				Bundle bdl = msg.getData();
				String nickname = null;
				if ( bdl != null ){
					nickname = bdl.getString("nickname");
				}
				Log.i(LOG_TAG, "MSG_REGISTERING " + nickname);
				fireOnRegStateChange(EAccountStatus.TryingToRegister, nickname);
			}
				break;
			case (MSG_DEREGISTERED):
			{
				Bundle bdl = msg.getData();
				String nickname = null;
				if ( bdl != null ){
					nickname = bdl.getString("nickname");
				}
				Log.i(LOG_TAG, "MSG_DEREGISTERING " + nickname);
				// fireOnRegStateChange also queues MSG_DO_UNREGISTER for this nickname when the
				// status is Deregistered.
				fireOnRegStateChange(EAccountStatus.Deregistered, nickname);
			}
				break;
			case (MSG_UNREGISTERING):
			{
				Bundle bdl = msg.getData();
				String nickname = null;
				if ( bdl != null ){
					nickname = bdl.getString("nickname");
				}
				Log.i(LOG_TAG, "MSG_UNREGISTERING " + nickname);
				// Unregistering is shown to observers as Disabled.
				fireOnRegStateChange(EAccountStatus.Disabled, nickname);
			}
				break;
			case (MSG_NOINBOUNDCALLS_REGISTERED):
			{
				Bundle bdl = msg.getData();
				String nickname = null;
				if ( bdl != null ){
					nickname = bdl.getString("nickname");
				}
				Log.i(LOG_TAG, "MSG_NOINBOUNDCALLS_REGISTERED " + nickname);
				fireOnRegStateChange(EAccountStatus.RegisteredOutboundOnly, nickname);
			}
				break;
			default:
			{
				Log.e(LOG_TAG, "Unknown message type");
			}
				break;
			}
		}
	};

	/*
	 * Watchdog task for the registration thread
	 */
	class RegistrationWatcherTask extends java.util.TimerTask {
		/**
		 * Runs on the Timer thread. If the stack thread has not handled a watchdog message for 12
		 * intervals (60 s), it is quit and a new one created; a fresh MSG_DO_WATCHDOG is then
		 * queued, and handling it refreshes mLastWatchdog.
		 */
		public void run() {
			Log.d(LOG_TAG, "watchdog");

			// Check to see if this thread has died
			if ( (SystemClock.uptimeMillis() - (mWatchDogInterval*12)) > mLastWatchdog ) {
				// This will ensure proper destruction of threads (stack thread)
				
				Log.e(LOG_TAG, "No watchdog for 60 seconds - very bad");
				// We recreate the stack thread here (if possible)
				// Note: this is very bad, memory and/or resources may be leaked
				destroyStackThread();
				createStackThread();
			}
			
			// Send a message along all of the handlers	
			sendStackHandlerMsg( MSG_DO_WATCHDOG, "", 0 );
		}
	};

	/*
	 * Handles the messages sent to the stack thread
	 */
	private class StackHandler extends Handler{

		/**
		 * Bound to the HandlerThread's Looper, so every case below runs serially on that one
		 * thread.
		 */
		public StackHandler(Looper looper) {
			super(looper);
			Log.d(LOG_TAG, "StackHandler created");
		}


		/**
		 * Messages are handled one at a time, so a reinit, an add and a codec change never
		 * interleave. obj is the nickname; senders pass an empty string when no account is meant.
		 */
		@Override
		public void handleMessage(Message msg){
			String nickname = (String) msg.obj;
			int nRes = 0;
			List<Account> accountList = mAccountsCtrl.getAccounts();
			switch ( msg.what ) {
			case (MSG_DO_REGISTER):
			{
				Log.d(LOG_TAG, "got MSG_DO_REGISTER");
				boolean allow3gCall = mSettingsCtrl.getBool(ESetting.Allow3gCall);
				int connectionType = getConnectionType();
				// Registration goes ahead on Wi-Fi (type 4 from the cached mConnType) or when
				// cellular calls are allowed; the nickname must be non-null because equals is
				// called on it.
				if ( allow3gCall || connectionType == 4 ){
					
					if ( accountList != null ) {
						Iterator<Account> i = accountList.iterator();		
						while (i.hasNext()) {
							Account account = i.next();
							if ( (nickname.equals(account.getNickname())) &&
									account.getAccountStatus()!=EAccountStatus.Disabled) {
								// Only the first successful add of an incoming-call account
								// requests the wake lock; later ones find the flag already set.
								nRes = addAccount(account);
								if ( nRes == 0 ){
									if(account.getBool(EAccSetting.AllowIncomingCalls) && !PARTIAL_WAKE_LOCK_acquired) {
										Log.d(LOG_TAG, "Acquire PARTIAL_WAKE_LOCK");
										Log.printlnSimplified( 4, "Account", "Acquire PARTIAL_WAKE_LOCK" );
										manage_partial_wake_lock(true);
										PARTIAL_WAKE_LOCK_acquired = true;
									}
								}
							}
						}
					}
				}
				else{
					Log.e(LOG_TAG, "Attempting to connect over 3G but Allow3gCall is false!!!");
					Log.printlnSimplified( 6, "Account", "Attempting to connect over 3G but Allow3gCall is false" );
	
				}
			}
				break;
			case (MSG_DO_UNREGISTER):
			{
				Log.d(LOG_TAG, "got MSG_DO_UNREGISTER - " + nickname);
				//create status change event with value
				Bundle bdl = new Bundle();
				bdl.putString("nickname", nickname);										
				Message outMsg = mRegHandler.obtainMessage(MSG_UNREGISTERING, 0, 0, "");
				outMsg.setData(bdl);
				mRegHandler.sendMessage(outMsg);					

				nRes = disableAccount( nickname );
				if ( accountList != null ) {
					Iterator<Account> i = accountList.iterator();		
					while (i.hasNext()) {
						Account account = i.next();
						// Accounts without incoming calls are removed from the stack entirely;
						// delete() posts its own not-registered 200 message.
						if ( nickname.equals(account.getNickname()) && !account.getBool(EAccSetting.AllowIncomingCalls)){
							delete(nickname);
						}	
					}
				}
			}
				break;
			case (MSG_DO_REG_SUB_START):
			{
				Log.i(LOG_TAG, "regEventSubscribeStart");
				regEventSubscribeStart(nickname);
			}
				break;
				
			case (MSG_DO_REINIT):
			{
				Log.d(LOG_TAG, "got MSG_DO_REINIT - current connection = " + mConnType);
				// Reinit cancels pending delayed registers for every account, hangs up calls and
				// disables all accounts. It then drops other queued reinits, so a burst of
				// requests collapses into this one, and falls through to the init steps.
				mREINITInProgress = true;
				if ( accountList != null ) {
					Iterator<Account> i = accountList.iterator();		
					while (i.hasNext()) {
						Account account = i.next();
						removeStackHandlerMsgs(MSG_DO_REGISTER, account.getNickname());
					}
				}
				mInitialized = false;

				CallManager.getInstance().hangupAllCalls();
				disableAll(true);	
				
				// Wait 500 msec 
				try {
					// The sleep blocks only the stack thread; other queued stack messages wait
					// behind it.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Log.e(LOG_TAG, e.toString());
				}
				removeStackHandlerMsgs( MSG_DO_REINIT );
				mLastReInit = SystemClock.uptimeMillis();

			}
			// fall through to the init
			case (MSG_DO_INIT):
			{
				// Check all of the settings here
				Log.d(LOG_TAG, "got MSG_DO_INIT - current connection = " + mConnType);

				// Queued duplicate inits are dropped. ResetCallsTask's onPostExecute runs on the
				// main thread, so the call reset is not ordered with the steps below.
				removeStackHandlerMsgs( MSG_DO_INIT );
				new ResetCallsTask().execute();
				// A plain init cancels the pending delayed registers here; a reinit has already
				// done so above.
				if ( msg.what == MSG_DO_INIT && accountList != null ){

					Iterator<Account> i = accountList.iterator();		
					while (i.hasNext()) {
						Account account = i.next();
						removeStackHandlerMsgs(MSG_DO_REGISTER, account.getNickname());
					}
				}			
				mInitialized = false;
				
				// Every init, including the reinit path, clears the wake-lock flag; the next
				// successful add of an incoming-call account sets it again.
				if ( PARTIAL_WAKE_LOCK_acquired ) {
					Log.d(LOG_TAG, "MSG_DO_INIT/REINIT. Release PARTIAL_WAKE_LOCK");
					Log.printlnSimplified( 4, "Account", "Release PARTIAL_WAKE_LOCK" );
					manage_partial_wake_lock(false);
					PARTIAL_WAKE_LOCK_acquired = false;
				}
				
				// Check the cpu feature
				checkCpuFeatures();
				
				// Verify network connectivity
				int retval = checkNetworkConnectivity();
				// initStack runs only on a usable network. Its results: 0 success, -1 already in
				// process, 320010 logged as a STUN resolution error and retried with backoff for
				// the nickname in msg.obj, and any other code reported as a failure for all active
				// accounts.
				if ( retval >= 0 ){
					Log.d(LOG_TAG, "initializing stack");
					initializeStackGlobalSettings();
					Log.d(LOG_TAG, "Ignore timer task from now on");
					IGNORE_BRIA_TIMERTASK = true;
					// The timer-task flag is raised before initStack and lowered only on success.
					retval = initStack();
					if ( retval != 0 ){
						if ( retval == -1 ) {
							Log.d(LOG_TAG, "Registration already in process");
							Log.printlnSimplified( 4, "Account", "Registration already in process" );
						}
						else if( retval==320010 ) {
							Log.e(LOG_TAG, "STUN resolution error");
							Log.printlnSimplified( 6, "Account", "STUN resolution error" );
							startReRegisterTimer( nickname );
						}
						else {					
							Log.e(LOG_TAG, "Registration Failed " + retval);
							Log.printlnSimplified( 6, "Account", "Registration Failed " + retval );
							String errorText = Utils.getResourceString("tRegManagerErrorDescriptionSIP");
							globalRegistrationFailure(retval, errorText);
						}
					}
					else{
						// Restart the timer task
						IGNORE_BRIA_TIMERTASK = false;
						Log.d(LOG_TAG, "Resume timer task from now on");
						// On success every enabled account is logged in again, since the reinit
						// path disabled them all.
						mInitialized = true;
						Log.d(LOG_TAG, "After init, loginAllActive");
						loginAllActive();
					}
				}
				else{
					// We should clear out the account list here
					// This is only necessary if the IP address goes away or there is some other error
					//  this will be seen as an unregistration, because no threads should be running
					String errorText = Utils.getResourceString("tNoDataNetworkAvailable");
					// Error text: -2 (cellular without permission) picks a text depending on a
					// branding switch and on whether the Allow3gCalls option is hidden; -3 gets
					// the no-data-channel text; -1 keeps the default no-network text.
					if ( retval == -2 ){
						if(mSettingsCtrl.genbandEnabled()){
							errorText = Utils.getResourceString("tCellDataConnectionIsNotEnabledGenband");
						}
						else{
							Map<String, EGuiVisibility> visibilities = mSettingsCtrl.getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class);
							if(visibilities != null){
								final EGuiVisibility guiVis = visibilities.get("Allow3gCalls");
								final boolean summary = ((guiVis != null) && (guiVis == EGuiVisibility.Hidden));
								if(summary){
									errorText = Utils.getResourceString("tNoWifiConnection");
								}
								else{
									errorText = Utils.getResourceString("tCellDataConnectionIsNotEnabled");
								}
							}
						}
					}	
					else if ( retval == -3 ){
						errorText = Utils.getResourceString("tThereIsNoDataChannel");
					}
					globalRegistrationFailure(retval,errorText);
				}
				
				// Cleared on every path through init, so startReRegisterTimer can queue reinits
				// again.
				mREINITInProgress = false;
			}
			break;
			case (MSG_DO_CODEC):
			{
				Log.d(LOG_TAG, "got MSG_DO_CODEC");
				setCodecs();
			}
			break;
			case (MSG_DO_DESTROY):
			{
				// Teardown order: calls first, then accounts through disableAll(false), then the
				// native stack.
				Log.d(LOG_TAG, "got MSG_DO_DESTROY");
				CallManager callCtrl = CallManager.getInstance();
				callCtrl.hangupAllCalls();
				nRes = disableAll(false);	
				destroyStack();
			}
			break;
			case (MSG_DO_WATCHDOG):
			{
				Log.d(LOG_TAG, "got MSG_DO_WATCHDOG");
				// Refreshing mLastWatchdog proves the stack thread is alive. During the 25 s
				// initial window, while mRunOnce is false, each tick checks the base license and
				// queues the first MSG_DO_INIT once licensed; the first tick outside that case
				// cancels the watchdog timer for good.
				mLastWatchdog = SystemClock.uptimeMillis();
				if ( ( mDoInitTime > SystemClock.uptimeMillis() ) &&
						( mRunOnce == false) ) {
					Log.d(LOG_TAG, "running initial init");

					// Check for the licensing here
					if ( mController != null && mController.getLicenseCtrl() != null
							&& mController.getLicenseCtrl().getEvents() != null) {
						if ( mController.getLicenseCtrl().getEvents()
								.isLicensed( ELicenseType.eBaseLicense ) ) {
							Log.d(LOG_TAG, "initial init: licensed");
							mRunOnce = true;
							sendStackHandlerMsg( MSG_DO_INIT, "", 0);
						}
					}
				}
				else{
					// clear the timer tasks
					clearInitWatchTimer();
				}
			}
			break;
			default:
			{
				Log.d(LOG_TAG, "Unexpected message " + msg.what);
			}
			break;
			}
		}
	}

	// Called when the data connection goes away
	public void dataDisconnected() {
		// Any earlier disconnect timer is cancelled first, so only the latest disconnect counts.
		// When the stack is initialized and an account is active, a reinit is scheduled 10 s later
		// on a new Timer thread, which checks thereIsActive again when it fires; XMPP logout, when
		// IMPS is on, happens at once in every case.
		Log.i(LOG_TAG, "dataDisconnected()");		
		//set the timer's task object to null
		if ( mDataDisconnectedTimerTask != null ) {
			mDataDisconnectedTimerTask.cancel();
			mDataDisconnectedTimerTask = null;
		}
		//set the timer to null		
		if ( mDataDisconnectedTimer != null ) {
			mDataDisconnectedTimer.cancel();
			mDataDisconnectedTimer = null;
		}
		
		// Wait before acknowledging disconnect
		
		if( mInitialized == true ) {
			if ( mCurrentIp == null || mCurrentIp.equals("")) {
				// This sets an invalid IP address (for now)
				mCurrentIp = "1.1";
			}
						
			//if no active account, then disable the timer
			if( thereIsActive() ){
				//create a timer task object to start it after 10 seconds
				mDataDisconnectedTimerTask = new java.util.TimerTask(){
					public void run()
					{
						if( thereIsActive() ){
							Log.d(LOG_TAG, "reinitializing stack due to dataDisconnected");
							// Resetting IP and type makes the next dataConnected differ from the
							// stored values, so it is not ignored as a repeat.
							mCurrentIp = "1.1";
							mConnType = INetworkCtrlObserver.EConnType.None;

							sendStackHandlerMsg( MSG_DO_REINIT, "", 0 );
						}					
					}
				};
				
				//create a timer object
				mDataDisconnectedTimer = new java.util.Timer();
				
				//schedule task
				mDataDisconnectedTimer.schedule(mDataDisconnectedTimerTask, mDataConnectivityTimer);
			}
		}
		if (mSettingsCtrl.getBool(ESetting.FeatureImps )) {
			XMPPImManager.getInstance().logoutAllActive();
		}
	}
	
	// This is used to initialize the sip stack after the data connectivity comes up.
	public void dataConnected( INetworkCtrlObserver.EConnType connType ) {
		Log.i(LOG_TAG, "[Data Connection] dataConnected() " + connType); 
		Log.printlnSimplified(4, "Data connection", "data connected " + connType);
		//set the timer's task object to null
		
		//if timer is running, then cancel it

		boolean dataDiscTimerTaskCancelled = false;
		
		if ( mDataDisconnectedTimerTask != null ) {
			// TimerTask.cancel returns true only if the task had not run yet, so this flag tells
			// whether a disconnect reinit was still pending.
			dataDiscTimerTaskCancelled = mDataDisconnectedTimerTask.cancel();
			mDataDisconnectedTimerTask = null;
		}
		//set the timer to null		
		if ( mDataDisconnectedTimer != null ) {
			mDataDisconnectedTimer.cancel();
			mDataDisconnectedTimer = null;
		}
		
		String newIp = getLocalIp();
		Log.d(LOG_TAG,"[IP address] newIp(1) " + newIp + " oldIp " + mCurrentIp);
		// Same IP and same connection type as last time: nothing is done, not even the XMPP login
		// below.
		if ( newIp.equalsIgnoreCase(mCurrentIp) && mConnType==connType ) 
		{
			Log.d(LOG_TAG,"ignoring dataConnected - same IP detected" );
		}
		else{
			
			mConnType = connType;	
			mCurrentIp = newIp;
	
			// A valid network leads to a reinit unless provisioning is on and not logged in. An
			// invalid one marks the stack uninitialized and reports the failure text to all active
			// accounts.
			int status = checkNetworkConnectivity();
			if (status >= 0){
				Log.d(LOG_TAG, "Valid network");
				if( !mSettingsCtrl.getBool(ESetting.FeatureProvisioning) ||
					(mController.getProvisioningCtrl().getEvents().getLoginState()) == EProvisioningLoginState.LoggedIn)	{
					Log.d(LOG_TAG, "reinitializing stack due to dataConnected");
					sendStackHandlerMsg( MSG_DO_REINIT, "", 0 );
				}
			}
			else{
				if( dataDiscTimerTaskCancelled && thereIsActive()){
					Log.d(LOG_TAG, "reinitializing stack due to dataDisconnected");
					mCurrentIp = "1.1";
					// A disconnect reinit that this callback cancelled is queued now, since the
					// new network is unusable too.
					sendStackHandlerMsg( MSG_DO_REINIT, "", 0 );
				}
				String msg = Utils.getResourceString("tNoDataNetworkAvailable");
				mInitialized = false;
				if ( status == -2 ){
					if(mSettingsCtrl.genbandEnabled()){
						msg = Utils.getResourceString("tCellDataConnectionIsNotEnabledGenband");
					}
					else{
						Map<String, EGuiVisibility> visibilities = mSettingsCtrl.getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class);
						if(visibilities != null){
							final EGuiVisibility guiVis = visibilities.get("Allow3gCalls");
							final boolean summary = ((guiVis != null) && (guiVis == EGuiVisibility.Hidden));
							if(summary){
								msg = Utils.getResourceString("tNoWifiConnection");
							}
							else{
								msg = Utils.getResourceString("tCellDataConnectionIsNotEnabled");
							}
						}
					}
				}	
				else if ( status == -3 ){
					msg = Utils.getResourceString("tThereIsNoDataChannel");
				}
				globalRegistrationFailure(status,msg);
			}
			

			// XMPP login also runs for -2 (cellular while cellular calls are not allowed), not
			// only for a valid network.
			if (mSettingsCtrl.getBool(ESetting.FeatureImps )  && (status >= 0 || status==-2) ) {
				XmppManager xmppManager = XMPPImManager.getInstance();
				xmppManager.init(mSettingsCtrl, mController, mAccountsCtrl);			
	        	xmppManager.loginAllActive();
	        }
		}
	}

	/**
	 * Cancels the watchdog task and its timer. After this nothing checks the stack thread or runs
	 * the initial init, and only the constructor creates a new watchdog timer.
	 */
	private void clearInitWatchTimer() {
		if ( mWatchdogTimerTask != null) {
			mWatchdogTimerTask.cancel();
			mWatchdogTimerTask = null;
		}
		if ( mWatchdogTimer != null) {
			mWatchdogTimer.cancel();
			mWatchdogTimer.purge();
			mWatchdogTimer = null;
		}
	}
	
	public void shutDown() {
		Log.i(LOG_TAG, "shutDown()");		
		// Only queues MSG_DO_DESTROY, which runs later on the stack thread; destroy() quits that
		// thread, so it must come after the message is handled.
		sendStackHandlerMsg( MSG_DO_DESTROY, "", 0 );
		
		// clear the timer tasks
		clearInitWatchTimer();
	}
	
	// SIP options
	private void setupSip() {
		// Maps the rport and PRACK settings to 1/0 flags for the stack.
		boolean useRport = mSettingsCtrl.getBool( ESetting.UseRport );
		boolean usePrack = mSettingsCtrl.getBool( ESetting.UsePrack );
		Log.d(LOG_TAG, "[SIP Options] useRport " + useRport );				
		Log.d(LOG_TAG, "[SIP Options] usePrack " + usePrack );
		Log.printlnSimplified(4, "SIP Options", "use Rport " +useRport);				
		Log.printlnSimplified(4, "SIP Options", "use Prack " +usePrack);				
		if ( useRport ) {
			setRport(1);
		}
		else {
			setRport(0);
		}
		if ( usePrack ) {
			setPrack( 1 );
		}
		else {
			setPrack( 0 );
		}
	}

	// Nat Traversal
	private void setupNatTraversal() {
		
		// Applies DNS, STUN and ICE choices for the current network: Wi-Fi uses the UseStun and
		// UseIce settings, and any other or no network uses the 3G variants. STUN on cellular also
		// requires Utils.hasInternetSupport().
		boolean useSRV = mSettingsCtrl.getBool( ESetting.DnsSrv  );
		boolean useSTUN = mSettingsCtrl.getBool( ESetting.UseStun );
		boolean useSTUN3G = mSettingsCtrl.getBool( ESetting.UseStun3G ) && Utils.hasInternetSupport();
		
		boolean useICE = mSettingsCtrl.getBool( ESetting.UseIce );
		boolean useICE3G = mSettingsCtrl.getBool( ESetting.UseIce3G );
		String stunSrv = mSettingsCtrl.getStr( ESetting.StunSrv );
		String travStrategy = mSettingsCtrl.getStr( ESetting.NetworkTravStrategy );
		boolean keepWiFiAwake = mSettingsCtrl.getBool( ESetting.WifiLock );

		Log.d(LOG_TAG, "[Other Settings] Keep WiFi radio awake: " + keepWiFiAwake);
		Log.printlnSimplified(4, "Other Settings", "Keep WiFi radio awake: " + keepWiFiAwake);

		StringBuilder logNATTraversal = new StringBuilder();
		logNATTraversal.append("[NAT traversal] chosen strategy   : " + travStrategy); logNATTraversal.append("\n");
		logNATTraversal.append("[NAT traversal] use STUN          : " + useSTUN); logNATTraversal.append("\n");
		logNATTraversal.append("[NAT traversal] use STUN 3G       : " + useSTUN3G); logNATTraversal.append("\n");
		logNATTraversal.append("[NAT traversal] use ICE           : " + useICE); logNATTraversal.append("\n");
		logNATTraversal.append("[NAT traversal] use ICE 3G        : " + useICE3G); logNATTraversal.append("\n");
		logNATTraversal.append("[NAT traversal] use DNS SRV       : " + useSRV); logNATTraversal.append("\n");
		logNATTraversal.append("[NAT traversal] stun server       : " + stunSrv); 
		Log.d(LOG_TAG, logNATTraversal.toString());
		Log.printlnSimplified(4, "Settings", logNATTraversal.toString() );
		
		Boolean connectedToWifi = false;
		ConnectivityManager conMgr = (ConnectivityManager)Utils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo != null){
			Log.d(LOG_TAG, "Network type " + netInfo.getType() + " " + netInfo.getTypeName());
			Log.printlnSimplified(4, "Settings", "Network type " + netInfo.getType() + " " + netInfo.getTypeName()); 
			if (netInfo.getType() ==android.net.ConnectivityManager.TYPE_WIFI){
					connectedToWifi = true;
			}
		}
		
		// With DNS SRV on, fixed fallback resolvers are used unless Wi-Fi DHCP supplies nonzero
		// DNS entries; each entry falls back on its own, and formatIpAddress turns DHCP's integer
		// form into dotted text.
		if ( useSRV ) {
			String dns1 = new String("8.8.8.8");
			String dns2 = new String("8.8.4.4");							

			if(connectedToWifi){
				WifiManager wifiMgr = (WifiManager)Utils.getContext().getSystemService(Context.WIFI_SERVICE);
				DhcpInfo dhcpInfo = wifiMgr.getDhcpInfo();				
				Log.d(LOG_TAG,"wifi dhcp " + dhcpInfo.toString() );
				
				Log.printlnSimplified(4, "Settings", "WiFi DHCP " + dhcpInfo.toString());
				if ( dhcpInfo.dns1 != 0 ){
					dns1 = Formatter.formatIpAddress(dhcpInfo.dns1);
				}
				if ( dhcpInfo.dns2 != 0 ){
					dns2 = Formatter.formatIpAddress(dhcpInfo.dns2);
				}				
			}			
			setDnsServers(dns1,dns2);
		}
		
		
		// STUN gets the primary account's domain, or the last one remembered; an empty server and
		// domain switch STUN off.
		if ( (!connectedToWifi && useSTUN3G) ||
				(connectedToWifi && useSTUN) ) 
		{
			// We look up the domain for this stun server
			Account account = mAccountsCtrl.getPrimaryAccount();			
			if ( account != null ) {
				mPrimaryAccountDomain = account.getDomain();
			}			
			setStunServer( stunSrv, mPrimaryAccountDomain );
		}
		else {
			setStunServer( "", "" );
		}
		
		
		if ( (!connectedToWifi && useICE3G) ||
			(connectedToWifi && useICE) ) 
		{
			setIce(1);
		}
		else {
			setIce(0);
		}

	}

//just configure it here; they can be enabled by loginAllActive if necessary
	private void setMediaPreferences(){

		// Collects media options and pushes them in one setMediaOptions call, then sets buffer
		// sizes, auto-recording and peak-meter mode. noVad is the inverse of the Vad setting.
		int noVad = 0;
		if(!mSettingsCtrl.getBool(ESetting.Vad)){
			noVad = 1;
		}
		
		int useQos = 0;
		if (mSettingsCtrl.getBool(ESetting.Qos)){
			useQos = 1;
		}

		int startRtpPort = mSettingsCtrl.getInt(ESetting.RTPPortStart);

		// Stack noise reduction is used only when its setting is on and either platform audio
		// effects or the noise suppressor are unavailable; echo cancellation follows the same rule
		// with the echo canceler.
		int useNoiseReductionIn = 0;
		int useNoiseReductionOut = 0;
		
		// Use the stack's own processing when the platform effects are not available
		if ( (true == mSettingsCtrl.getBool(ESetting.NoiseReduction)) &&
			 (!SoundManager.isAudioEffectAvailable() || !SoundManager.isNoiseSuppressorAvailable()) ) {
			useNoiseReductionIn = 1;
		}
		
		if ( (true == mSettingsCtrl.getBool(ESetting.NoiseReductionOut)) &&
			 (!SoundManager.isAudioEffectAvailable() || !SoundManager.isNoiseSuppressorAvailable()) ) {
			useNoiseReductionOut = 1;
		}
		
		int useEchoCancellation = 0;		
		if ( (true == mSettingsCtrl.getBool(ESetting.EchoCancellation)) &&
			 (!SoundManager.isAudioEffectAvailable() || !SoundManager.isAcousticEchoCancelerAvailable()) ){
			useEchoCancellation = 200; //applying some default AEC/AES settings
		}
		
		// For two specific device models the clock rate is forced to 22050 Hz when AudioRecord
		// accepts that rate for mono 16-bit input; a negative getMinBufferSize means it does not.
		int clockRate = mSettingsCtrl.getInt(ESetting.ClockRate);
		if ( Utils.isMotorolaAtrix() || Utils.isMotorolaDroidX2() ){
			if ( AudioRecord.getMinBufferSize(22050, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) < 0 ) {
				Log.e(LOG_TAG, "Unable to set " + (Utils.isMotorolaAtrix()?"Atrix":"Droid X2") + " sample rate to " + 22050);
			}
			else {
				clockRate = 22050;
				Log.i(LOG_TAG, "Forcing " + (Utils.isMotorolaAtrix()?"Atrix":"Droid X2") + " sample rate to " + clockRate);
			}
		}
		
		int mediaQuality = mSettingsCtrl.getInt(ESetting.MediaQuality);
		
		// Runs after the device override, so on a slow CPU the slow-CPU clock rate and media
		// quality win.
		if ( Utils.isSlowCPU() ){
			clockRate = mSettingsCtrl.getInt(ESetting.ClockRateSlowCPU);
			mediaQuality = mSettingsCtrl.getInt(ESetting.MediaQualitySlowCPU);
		}
		
		float microphoneGain = mSettingsCtrl.getFloat(ESetting.MicrophoneGain);
		float speakerGain = mSettingsCtrl.getFloat(ESetting.SpeakerGain);


		// Gain scaling for one vendor's devices: microphone gain is halved (1.0 becomes 0.5)
		// except on one model where it is doubled, and speaker gain is always halved.
		boolean isSamsung = Utils.isSamsung();
		Utils.isHTCEvo4G();
		
		// Override any audio levels on Samsung devices
		if ( isSamsung ){
			if ( !Utils.getDeviceModel().toUpperCase().equals("GT-I9100") ){
				microphoneGain = (float)(microphoneGain*0.5);
			}
			else{
				microphoneGain = microphoneGain*2;
			}

			if (isSamsung){
				speakerGain = (float)(speakerGain*0.5);
			}
		}		
		
		int ringbackTone = mSettingsCtrl.getInt(ESetting.RingbackTone);

		String msg = "[Media Options] setMediaPreferences " +
				"vad " + (1-noVad) + 
				" qos " + useQos + 
				" startRtpPort " + startRtpPort + 
				" noiseRed Tx " + useNoiseReductionOut + 
				" noiseRed Rx " + useNoiseReductionIn +
				" echoCancellation " + useEchoCancellation + 
				" clockRate " + clockRate +
				" mediaQuality " + mediaQuality +
				" micGain " + microphoneGain + 
				" spkGain " + speakerGain +
				" ringbackTone " + ringbackTone;
		
		Log.d(LOG_TAG, msg);
		Log.printlnSimplified(4, "Media Options",msg.replace("[Media Options] ", ""));
		
		setMediaOptions(
				noVad,
				useQos, 
				startRtpPort, 
				useNoiseReductionIn, 
				useNoiseReductionOut,
				useEchoCancellation,
				clockRate, 
				mediaQuality, 
				microphoneGain, 
				speakerGain, 
				ringbackTone);
		
		// Set the min buffer sizes
		int minBufferSizeRec = mSettingsCtrl.getInt(ESetting.MinBufferSizeRec);
		int minBufferSizePlay = mSettingsCtrl.getInt(ESetting.MinBufferSizePlay);

		setMinBufferSizeRec(minBufferSizeRec);
		setMinBufferSizePlay(minBufferSizePlay);
		
		String autoRecordCallsStr = mSettingsCtrl.getStr(ESetting.AutoRecordCalls);
		// valueOfIgnoreCase maps the stored string to an enum whose ordinal the stack receives;
		// reordering ECallRecordingType changes the value sent.
		int autoRecordCalls = ECallRecordingType.valueOfIgnoreCase(autoRecordCallsStr).ordinal();
		setAutoRecording(autoRecordCalls);

		boolean showAudioMeters = mSettingsCtrl.getBool(ESetting.ShowAudioMeters);
		setPeakMeterMode(showAudioMeters ? 1 : 0);
	}
	
	/**
	 * Backoff per nickname: a record whose next time is still in the future makes this call a
	 * no-op, and an expired record is removed and grows the next interval. Trace: first failure 30
	 * s, then 60 s, 90 s up to 600 s, and the failure after a 600 s wait starts again at 30 s. The
	 * retry is a delayed MSG_DO_REGISTER when initialized, otherwise a delayed reinit unless one
	 * is in progress.
	 */
	private void startReRegisterTimer( String nickname ) {
		// Check to see when this was last registered (so we don't attempt too often)
		long oldReRegInterval = -1;
		// Size is read outside the lock only as a shortcut; the scan itself holds the list lock.
		if ( mReRegTimers.size() > 0 ) {
			synchronized( mReRegTimers){
				try {
					for ( Iterator<ReRegData> it = mReRegTimers.iterator(); it.hasNext(); ){
						ReRegData reRegIt = it.next();
						if ( nickname.equals( reRegIt.nickname ) ) {
							// We are currently waiting for this account to retry registering
							// if the next register time is still in the future
							//   then we should not attempt to retry registering yet
							if ( System.currentTimeMillis() < reRegIt.nextRegisterTime ){
								// Don't start the timer, as we have too tried to reregister too soon
								Log.d(LOG_TAG, "Skipping re-registration timer for " + nickname);
								return;
							}
							// Conditions were not met, go on and check the remaining timers
							oldReRegInterval = reRegIt.reRegisterInterval;
							it.remove();
							Log.i(LOG_TAG, "Removed reRegTimer size =" + mReRegTimers.size());
						}
					}
				}
				catch (Exception e ){
					Log.e(LOG_TAG, "mReRegTimers error " + e);
				}
			}
		}
		ReRegData newTimer = new ReRegData();
		newTimer.nickname = nickname;
		// We will start at 30 seconds, and increase at intervals of 30 seconds (up to 10 minutes)
		long newReRegInterval;
		if (oldReRegInterval <= 0)
			newReRegInterval = DEFAULT_REG_INTERVAL;
		else if (oldReRegInterval < (DEFAULT_REG_INTERVAL*20))
			newReRegInterval = oldReRegInterval + DEFAULT_REG_INTERVAL;
		else
			newReRegInterval = DEFAULT_REG_INTERVAL;
		
		newTimer.reRegisterInterval = newReRegInterval;
		// This is when it is ok to attempt the next reregistration
		newTimer.nextRegisterTime = System.currentTimeMillis() + newReRegInterval;
		synchronized( mReRegTimers){
			mReRegTimers.add(newTimer);
		}
		Date date = new Date();
		Log.d(LOG_TAG, "Account " + nickname + " will attempt to register in " + newReRegInterval + " milliseconds " + date.toString());
		Log.printlnSimplified( 4, "Account", "Account " + nickname + " will attempt to register in " + newReRegInterval + " milliseconds " + date.toString());
		
		// Schedule a "login" for each account here
		if(mInitialized){
			// Delayed messages carry a token of nickname hash plus code, so
			// removeStackHandlerMsgs(MSG_DO_REGISTER, nickname) can cancel this one.
			sendStackHandlerMsg(MSG_DO_REGISTER, nickname, newReRegInterval);
		}
		else{
			// only set a re-initialize if re-initialize is not already in progress
			if(!mREINITInProgress){
				sendStackHandlerMsg( MSG_DO_REINIT, nickname, newReRegInterval );
			}
		}
	}
	
	/**
	 * Called on successful registration, so the next failure starts again at 30 s; removes every
	 * record for the nickname.
	 */
	private void removeReRegisterTimer( String nickname ) {
		if ( mReRegTimers.size() > 0 ) {
			synchronized( mReRegTimers){
				try {
					for ( Iterator<ReRegData> it = mReRegTimers.iterator(); it.hasNext(); ){
						ReRegData reRegIt = it.next();
						if ( nickname.equals( reRegIt.nickname ) ) {
							// Found a timer
							it.remove();
							String msg = "Removed reRegTimer " + nickname + " new size =" + mReRegTimers.size();
							Log.i(LOG_TAG, msg);
							Log.printlnSimplified( 4, "Accouint", msg );
						}
					}
				}
				catch (Exception e ){
					Log.e(LOG_TAG, "mReRegTimers error " + e);
				}
			}
		}
		return;
	}
	
	private void removeAllReRegisterTimers(){
		if ( mReRegTimers.size() > 0 ) {
			synchronized( mReRegTimers){
				try {
					mReRegTimers.clear();
				}
				catch (Exception e ){
					Log.e(LOG_TAG, "mReRegTimers error " + e);
				}
			}
		}
		return;
	}
	
	/**
	 * Chooses the Wi-Fi or cellular codec tables by the active network type, with no network
	 * counted as cellular. A disabled codec gets priority 0; an enabled one takes its priority
	 * from the map by enum name, so the map must hold that name, since unboxing a missing entry
	 * throws NullPointerException. Audio priorities go to enableCodecs, then H.264 and VP8 to
	 * enableVideoCodecs.
	 */
	private void setCodecs() {
		ConnectivityManager conMgr = (ConnectivityManager)Utils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo != null){
			Log.d(LOG_TAG, "Network type " + netInfo.getType() + " " + netInfo.getTypeName());
			Log.printlnSimplified(4, "Settings", "Network type " + netInfo.getType() + " " + netInfo.getTypeName());
		}
		boolean bWifi = (netInfo != null &&
						 netInfo.getType() == android.net.ConnectivityManager.TYPE_WIFI);
		
		Map<String, Integer> priorities; 
		if (bWifi) {
			priorities = mSettingsCtrl.getMap(ESetting.CodecPrioritiesWifi, String.class, Integer.class);
		} else {
			priorities = mSettingsCtrl.getMap(ESetting.CodecPrioritiesCell, String.class, Integer.class);
		}

		// If the codec is enabled in the preferences, then we enable it
		// if it is disabled in the preferences, we disable it
		
		int g711uPriority;
		int g711aPriority; 
		int gsmPriority;
		int ilbcPriority; 
		int g729Priority;
		int g722Priority;
		int silknbPriority;
		int silkwbPriority;
		int amrwbPriority;
		
		if (bWifi) {
			if ( mSettingsCtrl.getBool(ESetting.G711uWifi) ) {
				g711uPriority = priorities.get(ECodecType.G711u.name());
			} else {
				g711uPriority = 0;
			}
			
			if ( mSettingsCtrl.getBool(ESetting.G711aWifi) ) {
				g711aPriority = priorities.get(ECodecType.G711a.name());
			} else {
				g711aPriority = 0; 	
			}
			
			if ( mSettingsCtrl.getBool(ESetting.GSMWifi) ) {
				gsmPriority = priorities.get(ECodecType.GSM.name());
			} else {
				 gsmPriority = 0;
			}		
			
			if ( mSettingsCtrl.getBool(ESetting.ILBCWifi) ) {
				ilbcPriority = priorities.get(ECodecType.ILBC.name());
			} else {
				ilbcPriority = 0;			
			}
			
			if ( mSettingsCtrl.getBool(ESetting.G729Wifi) ) {
				g729Priority = priorities.get(ECodecType.G729.name());
			} else {
				g729Priority = 0;				
			}
			
			if ( mSettingsCtrl.getBool(ESetting.G722Wifi) ) {
				g722Priority = priorities.get(ECodecType.G722.name());
			} else {
				g722Priority = 0;				
			}
			
			if ( mSettingsCtrl.getBool(ESetting.SILKNBWifi) ) {
				silknbPriority = priorities.get(ECodecType.SILKNB.name());
			} else {
				silknbPriority = 0;				
			}
			if ( mSettingsCtrl.getBool(ESetting.SILKWBWifi) ) {
				silkwbPriority = priorities.get(ECodecType.SILKWB.name());
			} else {
				silkwbPriority = 0;				
			}	
			
			if ( mSettingsCtrl.getBool(ESetting.AMRWBWifi) ) {
				amrwbPriority = priorities.get(ECodecType.AMRWB.name());
			} else {
				amrwbPriority = 0;				
			}			
		} else {
			if ( mSettingsCtrl.getBool(ESetting.G711uCell) ) {
				g711uPriority = priorities.get(ECodecType.G711u.name());
			} else {
				g711uPriority = 0;
			}
			
			if ( mSettingsCtrl.getBool(ESetting.G711aCell) ) {
				g711aPriority = priorities.get(ECodecType.G711a.name());
			} else {
				g711aPriority = 0; 	
			}
			
			if ( mSettingsCtrl.getBool(ESetting.GSMCell) ) {
				gsmPriority = priorities.get(ECodecType.GSM.name());
			} else {
				 gsmPriority = 0;
			}		
			
			if ( mSettingsCtrl.getBool(ESetting.ILBCCell) ) {
				ilbcPriority = priorities.get(ECodecType.ILBC.name());
			} else {
				ilbcPriority = 0;			
			}
			
			if ( mSettingsCtrl.getBool(ESetting.G729Cell) ) {
				g729Priority = priorities.get(ECodecType.G729.name());
			} else {
				g729Priority = 0;				
			}
			
			if ( mSettingsCtrl.getBool(ESetting.G722Cell) ) {
				g722Priority = priorities.get(ECodecType.G722.name());
			} else {
				g722Priority = 0;				
			}
			
			if ( mSettingsCtrl.getBool(ESetting.SILKNBCell) ) {
				silknbPriority = priorities.get(ECodecType.SILKNB.name());
			} else {
				silknbPriority = 0;				
			}
			if ( mSettingsCtrl.getBool(ESetting.SILKWBCell) ) {
				silkwbPriority = priorities.get(ECodecType.SILKWB.name());
			} else {
				silkwbPriority = 0;				
			}	
			
			if ( mSettingsCtrl.getBool(ESetting.AMRWBCell) ) {
				amrwbPriority = priorities.get(ECodecType.AMRWB.name());
			} else {
				amrwbPriority = 0;				
			}			
		}
		String msg = new StringBuilder().append("Codecs priorites ").append((bWifi ? "Wifi" : "Cell")).append("  g711u:")
			.append(g711uPriority).append(", g711a:").append(g711aPriority).append(", gsm:").append(gsmPriority).append(", ilbc:")
			.append(ilbcPriority).append(", g722:").append(g722Priority).append(", g729:").append(g729Priority).append(", silk-nb:")
			.append(silknbPriority).append(", silk-wb:").append(silkwbPriority).append(", amrwb:").append(amrwbPriority).toString();
		
		Log.d(LOG_TAG, msg);
		Log.printlnSimplified(4, "Codecs", msg);
		
		enableCodecs( g711uPriority, g711aPriority, gsmPriority, ilbcPriority, 
				g729Priority, g722Priority,
				silknbPriority, silkwbPriority, amrwbPriority ); 

		if (bWifi) {
			priorities = mSettingsCtrl.getMap(ESetting.VideoCodecPrioritiesWifi, String.class, Integer.class);
		} else {
			priorities = mSettingsCtrl.getMap(ESetting.VideoCodecPrioritiesCell, String.class, Integer.class);
		}
        
		int h264Priority;
		int vp8Priority;
		
		if (bWifi) {
			if ( mSettingsCtrl.getBool(ESetting.H264Wifi) ) {
				h264Priority = priorities.get(ECodecType.H264.name());
			} else {
				h264Priority = 0;
			}
			
			if ( mSettingsCtrl.getBool(ESetting.VP8Wifi) ) {
				vp8Priority = priorities.get(ECodecType.VP8.name());
			} else {
				vp8Priority = 0; 	
			}
		} else {
			if ( mSettingsCtrl.getBool(ESetting.H264Cell) ) {
				h264Priority = priorities.get(ECodecType.H264.name());
			} else {
				h264Priority = 0;
			}
			
			if ( mSettingsCtrl.getBool(ESetting.VP8Cell) ) {
				vp8Priority = priorities.get(ECodecType.VP8.name());
			} else {
				vp8Priority = 0; 	
			}
		}
		
		msg = new StringBuilder().append("Video codec priorites ").append((bWifi ? "Wifi" : "Cell")).append("  h264:")
			.append(h264Priority).append(", vp8:").append(vp8Priority).toString();
		
		Log.d(LOG_TAG, msg);
		Log.printlnSimplified(4, "Codecs", msg);
		enableVideoCodecs( h264Priority, vp8Priority ); 

	}

	/**
	 * Reports one status to every account that is not Disabled through OnNotRegistered with
	 * accountId -1, which also deletes each account from the stack and posts MSG_NOT_REGISTERED.
	 */
	private void globalRegistrationFailure(int statusCode, String statusText ){
	
		Log.d(LOG_TAG, "globalRegistraionFailure() " + statusCode );
		
		List<Account> accountList = mAccountsCtrl.getAccounts();
		Iterator<Account> i = accountList.iterator();		
		while (i.hasNext()) {
			Account account = i.next();
			if ( account.getAccountStatus() != EAccountStatus.Disabled ){
			OnNotRegistered( -1, account.getNickname(), statusCode, statusText );
			}			
		}		
	}
	
///////////////////////////////////////////////////
//	JNI callback methods
///////////////////////////////////////////////////	
	
	public void OnNotRegistered( int accountId, 
			String nickname, 
			int statusCode, 
			String statusText ) {
		// Called from native code and from Java failure paths. For a 503 while no connection type
		// is known, a failing network check swaps code and text for the local -1..-3 code and
		// message. The account is then deleted from the stack, which posts its own 200
		// clean-removal message ahead of this real result.
		Log.i(LOG_TAG, "OnNotRegistered " + accountId + " " + nickname + " status: " + statusCode + " " + statusText);
		Log.printlnSimplified( 4, "Account", "Not registered " + accountId + " " + nickname + " status: " + statusCode + " " + statusText );
		
		if( mShuttingDown ) {
			Log.d(LOG_TAG, "ignoring registration - shutting down");
			return;
		}				
		
		if ( statusCode == 503 ) {
			// A 503 without a known connection may mean there is no network,
			//   so we have to do a network check
			if (mConnType==INetworkCtrlObserver.EConnType.None) {
				int retval = checkNetworkConnectivity();
				if ( retval < 0 ){
					String msg = Utils.getResourceString("tNoDataNetworkAvailable");
					if ( retval == -2 ){
						if(mSettingsCtrl.genbandEnabled()){
							msg = Utils.getResourceString("tCellDataConnectionIsNotEnabledGenband");
						}
						else{
							Map<String, EGuiVisibility> visibilities = mSettingsCtrl.getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class);
							if(visibilities != null){
								final EGuiVisibility guiVis = visibilities.get("Allow3gCalls");
								final boolean summary = ((guiVis != null) && (guiVis == EGuiVisibility.Hidden));
								if(summary){
									msg = Utils.getResourceString("tNoWifiConnection");
								}
								else{
									msg = Utils.getResourceString("tCellDataConnectionIsNotEnabled");
								}
							}
						}
					}	
					else if ( retval == -3 ){
						msg = Utils.getResourceString("tThereIsNoDataChannel");
					}
					statusCode = retval;
					statusText = msg;
				}							
			}
		}
		
		Log.i(LOG_TAG, "Delete this account (" + accountId + ") " + nickname );

		int ret = delete(nickname);
		
		Bundle bdl = new Bundle();
		bdl.putString("nickname", nickname);
		
		Message msg = mRegHandler.obtainMessage(MSG_NOT_REGISTERED, accountId, statusCode, statusText);
		msg.setData(bdl);
		mRegHandler.sendMessage(msg);
	}

	/**
	 * Native timer hooks: scheduling and cancelling go to the timer wrapper by entry id, and
	 * firePJTimer hands an expired entry back to the stack through onTimerExpiry.
	 */
	public int ScheduleATimer( int entryId, int time ){
		return BriaTimerWrapper.schedule( entryId, time );
	}
	public int CancelATimer( int entryId ){
		return BriaTimerWrapper.cancel( entryId );
	}
	public int firePJTimer( int entryId ) {
		return onTimerExpiry(entryId);
	} 

	/**
	 * Posts MSG_REGISTERED with expires in arg2 and queues a codec update on the stack thread.
	 * With license tracking on, the account's user@domain is sent from a new background thread, so
	 * the callback thread does not wait on the network call.
	 */
	public void OnRegistered( int accountId, String nickname, int expires ) {
		Log.i(LOG_TAG, "OnRegistered account " + accountId + " " + nickname + " expires=" + expires);
		Log.printlnSimplified( 4, "Accoubnt", "Registered account " + accountId + " " + nickname + " expires=" + expires);
		
		if( mShuttingDown ) {
			Log.d(LOG_TAG, "ignoring registration - shutting down");
			return;
		}				
		
		Bundle bdl = new Bundle();
		bdl.putString("nickname", nickname);		
		Message msg = mRegHandler.obtainMessage(MSG_REGISTERED, accountId, expires);
		msg.setData(bdl);
		mRegHandler.sendMessage(msg);
		
		// apply the codec settings
		sendStackHandlerMsg(MSG_DO_CODEC, "", 0);

		// contact license tracking server if the feature is enabled
		if (mSettingsCtrl.getBool( ESetting.FeatureLicenseTracking)) {
			Log.d(LOG_TAG,"contacting license tracking server");
			List<Account> accountList2 = mAccountsCtrl.getAccounts();
			if ( accountList2!= null ){
				Account account = null;
				for (Account accountI : accountList2) {
					if (accountI.getNickname().equals(nickname)) {
						account = accountI;
			            break;
			        }   
			    }   
			
				if (account != null){
					// Get the AOR here
					final String aor = account.getStr(EAccSetting.UserName) + "@" + account.getDomain();
							
					new Thread(new Runnable() {
						public void run() { 
							LicenseTracking.performLicenseTracking(Utils.getContext(),
									"https://licensing.example/Service/LicensePool.svc/RegisterClientBinding", aor);
						}
					}).start();
				}
			}
			else{
				Log.e(LOG_TAG, "Unable to retrieve account list");				
			}
		}		
	}

	/**
	 * The reg-event subscription is stopped before the shutdown check, so it happens even during
	 * teardown. accountId travels as the message obj, and the resulting Deregistered status also
	 * queues MSG_DO_UNREGISTER.
	 */
	public void DeRegistered( int accountId, String nickname ) {
		Log.i(LOG_TAG, "invoke regEventSubscribeStop "+ accountId + " " + nickname);
		regEventSubscribeStop(nickname);
		
		Log.i(LOG_TAG, "OnDeRegistered account " + accountId + " " + nickname);
		Log.printlnSimplified( 4, "Account", "DeRegistered account " + accountId + " " + nickname + "" );
		
		
		if( mShuttingDown ) {
			Log.d(LOG_TAG, "ignoring deregistration - shutting down");
			return;
		}			
		
		//create status change event with value
		Bundle bdl = new Bundle();
		bdl.putString("nickname", nickname);										
		Message msg = mRegHandler.obtainMessage(MSG_DEREGISTERED, Integer.valueOf(accountId));
		msg.setData(bdl);
		mRegHandler.sendMessage(msg);
	}

	/**
	 * Reapplies media, NAT traversal and SIP options, in that order, from the current settings.
	 */
	public void ResetPreferences(){
		Log.d(LOG_TAG, "resetPreferences() "); 		
		setMediaPreferences( );
		setupNatTraversal();
		setupSip();
	}

	public String basicSrvLookup( String domain ) {
		String bestChoice = new String("");
		
		Log.d(LOG_TAG, "calling srvLookup()");
		srvLookup();
		Log.d(LOG_TAG, "called srvLookup()");
		
		return bestChoice;
	}
	
	/**
	 * XMPP results reuse the SIP observer paths, keyed by nickname like SIP accounts.
	 */
	public void xmppAccountConnected(String nickname) {
		fireOnRegistered(nickname, 3600);
	}
	
	public void xmppAccountDisconnected(String nickname, int reason, String description){
		fireOnRegError(nickname, reason, description);
	}

	
	/////////////////////////////////////////////////////
	// Observable Registration Manager Interface
	/////////////////////////////////////////////////////
	private SyncObservableDelegate<IRegistrationManagerObserver> m_observableRegAdapter = new SyncObservableDelegate<IRegistrationManagerObserver>(); 
	/**
	 * Observer management is delegated to SyncObservableDelegate; the fire methods below build an
	 * action that it runs for each attached observer.
	 */
	@Override
	public void attachObserver(IRegistrationManagerObserver a_observer) {
		m_observableRegAdapter.attachObserver(a_observer);
	}

	@Override
	public void detachObserver(IRegistrationManagerObserver a_observer) {
		m_observableRegAdapter.detachObserver(a_observer);
	}

	@Override
	public void notifyObserver(
			INotificationAction<IRegistrationManagerObserver> aAction) {
		m_observableRegAdapter.notifyObserver(aAction);
	}
	
	// Observers
	void fireOnRegStateChange( final EAccountStatus newStatus, final String nickname ){
		// Each observer call looks up the account by nickname and is skipped when the account
		// already has newStatus; exceptions are logged per observer. A Deregistered status also
		// queues MSG_DO_UNREGISTER once, outside the observer action.
		notifyObserver( new INotificationAction<IRegistrationManagerObserver>() {
			@Override
			public void execute(IRegistrationManagerObserver a_observer) {
				try {
					List<Account> accountList = mAccountsCtrl.getAccounts();
					if ( accountList != null ){
						Account account = null;
						for (Account accountI : accountList) {
							if (accountI.getNickname().equals(nickname)) {
								account = accountI;
						            break;
						        }   
						    }
						
						if ( account != null ) {
							if ( account.getAccountStatus() != newStatus ) {
								a_observer.onAccountStatusChanged( account,
										newStatus, 
										0, 
										new String("") );
							}
						}
						else {
    						Log.e(LOG_TAG, "Unable to find info on account " + nickname);
    					}
					}
					else {
						Log.e(LOG_TAG, "Unable to retrieve account list");
					}
				} catch (Throwable e) {
					Log.e(LOG_TAG, "onRegistrationStatusChange threw exception " + e);
				}
			}
		});
		
		if ( EAccountStatus.Deregistered == newStatus ) {
			sendStackHandlerMsg( MSG_DO_UNREGISTER, nickname, 0);	
		}
	}
	
	void fireOnRegistered( final String nickname, final int expires){
		// Observers get Registered with code 200 unless the account already has it. The reg-event
		// subscription message is queued inside the per-observer action, once for each observer
		// called, even when the status was already Registered; the expires value is not read.
		notifyObserver( new INotificationAction<IRegistrationManagerObserver>() {
			@Override
			public void execute(IRegistrationManagerObserver a_observer) {
				try{
					List<Account> accountList = mAccountsCtrl.getAccounts(); 
					Log.d(LOG_TAG, "mAccountsCtrl is not null");
					if ( accountList != null ){
						Account account = null;
						for (Account accountI : accountList) {
							if (accountI.getNickname().equals(nickname)) {
								account = accountI;
						        break;
						    }   
						}
						Log.d(LOG_TAG, "There are no null accounts");
						if ( account == null ) {
							Log.e(LOG_TAG, "Unable to find info on account " + nickname);
						}
						else {
							if ( account.getAccountStatus() != EAccountStatus.Registered ) {
								a_observer.onAccountStatusChanged( account,
										EAccountStatus.Registered, 
										200, 
										new String("") );
							}
							
							Log.d(LOG_TAG, "a_observer is not null");
							sendStackHandlerMsg( MSG_DO_REG_SUB_START, nickname, 0);
						}
					}
					else{
						Log.e(LOG_TAG, "Unable to retrieve account list");
					}
				}
				catch (Throwable e){
					Log.e(LOG_TAG, "fireOnRegistered throwed exception " + e);
				}
			}
		});
	}
	void fireOnRegError( final String nickname, 
					final int error, 
					final String statusText) {
		Log.e(LOG_TAG, "fireOnRegError " + nickname);
		// A null or empty nickname falls back to the primary account, which the loop can still
		// replace with an exact nickname match. Observers always get RegistrationFailed with the
		// error code and text, tagged with the last captured TLS certificate text.
		notifyObserver( new INotificationAction<IRegistrationManagerObserver>() {
			@Override
			public void execute(IRegistrationManagerObserver a_observer) {
				try{
					
					List<Account> accountList = mAccountsCtrl.getAccounts();
					if ( accountList != null ){
						Account account = null;
						if ( nickname == null || nickname.length() == 0 ) {
							account = mAccountsCtrl.getPrimaryAccount();
						}

						for (Account accountI : accountList) {
							if (accountI.getNickname().equals(nickname)) {
								account = accountI;
						        break;
						    }   
						}
						if ( account == null ) {
							Log.e(LOG_TAG, "Unable to find info on account " + nickname);
						}
						else {
							EAccountStatus status = EAccountStatus.RegistrationFailed;
							status.setTag(lastTlsCertInfo);
							
							a_observer.onAccountStatusChanged( account, 
									status, 
									error, 
									statusText );
							lastTlsCertInfo = null;
						}
					}
					else{
						Log.e(LOG_TAG, "Unable to retrieve account list");
					}
				}
				catch (Throwable t){
					Log.e(LOG_TAG, "OnRegError  throwed exception - " + t);
				}
			}
		});
	}	

	/*
	 * Check the network connectivity here 
	 * 
	 * retval = 0 means Valid network and able to register in background
	 * retval = -1 means the network is not connected
	 * retval = -2 means cellular disabled and on cellular
	 * retval = -3 means there is no active network
	 */
	public int checkNetworkConnectivity(){
		
		// Reads the live active network, unlike getConnectionType. Any cellular connection returns
		// 0 when Allow3gCall is on; the subtype test for slow networks only adds a log line.
		String activeNetworkType = new String();
		int activeNetworkTypeInt = -1;

		String activeNetworkSubtype = new String();
		int activeNetworkSubtypeInt = -1;
		
		int retval = 0;
		
		ConnectivityManager conMgr = (ConnectivityManager)Utils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();		
		if ( netInfo != null){

			if ( !netInfo.isConnected() ){
				Log.e(LOG_TAG, "Network is not connected");
				Log.printlnSimplified(6, "Network Settings", "Network is not connected");
				activeNetworkType = new String("none");
				activeNetworkSubtype = new String("none");
				retval = -1;
				
				if ( netInfo.isAvailable() ){
					Log.d(LOG_TAG, "Network is disconnected, but is available");
					Log.printlnSimplified(4, "Network Settings", "Network is disconnected, but is available");
				}
				
			}
			else {
				activeNetworkType = netInfo.getTypeName();
				activeNetworkTypeInt = netInfo.getType();
				
				activeNetworkSubtype = netInfo.getSubtypeName();
				activeNetworkSubtypeInt = netInfo.getSubtype();
				
				// Do something here with wifi, 3g, ...
				//  TODO for now, just allow wifi and if allow 3g is true
				if (activeNetworkTypeInt==ConnectivityManager.TYPE_WIFI){
					Log.d(LOG_TAG, "Wifi network - ok to register");
					Log.printlnSimplified(4, "Network Settings", "Wifi network - ok to register");
				}
				else if ( mSettingsCtrl.getBool( ESetting.Allow3gCall ) ){
					if (activeNetworkSubtypeInt == TelephonyManager.NETWORK_TYPE_1xRTT || 
							activeNetworkSubtypeInt == TelephonyManager.NETWORK_TYPE_CDMA ||
							activeNetworkSubtypeInt == TelephonyManager.NETWORK_TYPE_EDGE ||
							activeNetworkSubtypeInt == TelephonyManager.NETWORK_TYPE_GPRS){
						Log.d(LOG_TAG, "Cellular network below 3G speeds - ok to register");
						Log.printlnSimplified(4, "Network Settings", "Cellular network below 3G speeds - ok to register");
					}
				}
				else{
					Log.d(LOG_TAG, "Connected to cellular network, but allow3g is disabled");
					Log.printlnSimplified(4, "Network Settings", "Connected to cellular network, but allow3g is disabled");
					retval = -2;
				}				
			}
		}
		else {
			Log.d(LOG_TAG, "No network connectivity");
			Log.printlnSimplified(4, "Network Settings", "No network connectivity");
			retval = -3;
		}
			
		String msg = "[Network Type] " + activeNetworkTypeInt + "-" + activeNetworkType + 
				" Network Subtype " + activeNetworkSubtypeInt + "-" + activeNetworkSubtype;
		Log.d(LOG_TAG, msg);
		Log.printlnSimplified(4, "Network Settings", msg);
		

		return retval;
	}
	
	
	/**
	 * 0 none, 2 cell high speed, 3 cell low speed, 4 Wi-Fi (1, cell of unknown speed, is not
	 * reported: such a connection comes as low speed).
	 */
	public int getConnectionType(){
		// Reads the mConnType cached by dataConnected and reset on failures, not the live network.
		int i = 0;
		if (mConnType==INetworkCtrlObserver.EConnType.None)
			i= 0;
		else if (mConnType==INetworkCtrlObserver.EConnType.CellHighSpeed)
			i= 2;
		else if (mConnType==INetworkCtrlObserver.EConnType.CellLowSpeed)
			i= 3;
		else if (mConnType==INetworkCtrlObserver.EConnType.Wifi)
			i= 4;
		
		return i;
	}

	/**
	 * Returns the first non-loopback address in interface enumeration order, which may be IPv6 or
	 * belong to a VPN interface; an empty string when none is found or enumeration fails.
	 */
	private String getLocalIp() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en
					.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
			Log.e(LOG_TAG, "Get local IP error", ex);
		}
		return "";
	}
	
	/**
	 * True only when UseVpn is on and the network controller reports a VPN interface that is up.
	 */
	private boolean isVpnActive()
	{
		boolean vpn = false;
		
		if( !mSettingsCtrl.getBool(ESetting.UseVpn) )
		{
			Log.i(LOG_TAG, "Using VPN  is disabled by user.");
			Log.printlnSimplified( 4, "Settings", "Using VPN  is disabled by user.");
		}
		else
		{
			INetworkCtrlEvents netCtrl = mController.getNetworkCtrl().getEvents();
	
			if( netCtrl != null )
			{
				NetworkController.NetworkInterfaceInfo vpnInterface = netCtrl.getVpnNetworkInterface(false);
				vpn = vpnInterface != null && vpnInterface.isUp;
				
				Log.i(LOG_TAG, "VPN is " + (vpn?"active":"inactive"));
				Log.printlnSimplified( 4, "Settings", "VPN is " + (vpn?"active":"inactive"));
			}
			else {
				Log.w(LOG_TAG, "netCtrl is null!");
			}
		}
		
		return vpn;
	}

	/**
	 * One backoff record: the current interval in ms and the wall-clock time before which no new
	 * retry is started.
	 */
	public class ReRegData{
		private String nickname;
		private long reRegisterInterval;
		private long nextRegisterTime; 
	};
	
	/**
	 * Parses certData as one X.509 certificate, checks its validity dates, then runs it as a
	 * one-element chain through the first X509TrustManager of the default factory initialised with
	 * a null KeyStore, which selects the platform store. Returns true unless one of the caught
	 * exceptions occurs; when informUser is set, the native certificate text is kept for the next
	 * registration error.
	 */
	private boolean isTlsCertValid( byte[] certData, boolean informUser, String certificateFromNative) {
	    if (informUser){
	    	lastTlsCertInfo = certificateFromNative;
	    }

	    try {
			
	        CertificateFactory cf = CertificateFactory.getInstance("X.509");
	        ByteArrayInputStream inStream = new ByteArrayInputStream(certData);
	        X509Certificate certificate;
			certificate = (X509Certificate) cf.generateCertificate(inStream);
	
	        final X509Certificate[] certChain = new X509Certificate[1];
	        certChain[0] = certificate;

	        certificate.checkValidity();
	        Log.i(LOG_TAG, "CERT = " + certificateFromNative);
	        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	        KeyStore ks = null;
	        factory.init(ks);
	        final TrustManager[] trustManagers = factory.getTrustManagers();
	        for(TrustManager trustManager : trustManagers) {
	            if(trustManager instanceof X509TrustManager) {
	                final X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
	                x509TrustManager.checkServerTrusted(certChain, certificate.getSigAlgName());
	                Log.i(LOG_TAG, "TRUSTED CERT");
	                break;
	            }
	        }
	        return true;
	    } catch (NoSuchAlgorithmException e) {
	            Log.e(LOG_TAG, e.toString());
	    } catch (KeyStoreException e) {
	        Log.e(LOG_TAG, e.toString());
	    } catch (CertificateException e) {
	        Log.e(LOG_TAG, e.toString());
	    }
	    Log.i(LOG_TAG, "UNTRUSTED CERT");
	    return false;
	}

	
	/**
	 * Empty background step; onPostExecute then resets calls on the main thread.
	 */
	private class ResetCallsTask extends AsyncTask<Void, Void, Void> {
		  protected Void doInBackground(Void... val) {
		      return null;
		  }
		  protected void onPostExecute(Void result) {
			  CallManager callCtrl = CallManager.getInstance();
			  callCtrl.resetCalls();
		  }
		}

	/**
	 * Creates the thread and handler only when missing, so repeated calls reuse them; refuses once
	 * destroy() has set mShuttingDown.
	 */
	private void createStackThread()
	{
		Log.d(LOG_TAG, "createStackThread()");
		if( mShuttingDown == false ) {
			if ( handlerThread == null ) { 
				handlerThread = new HandlerThread("SipStackThread");
				handlerThread.start();
			}
			if ( stackHandler == null ) {
				stackHandler = new StackHandler(handlerThread.getLooper());
			}
		}
		else {
			Log.d(LOG_TAG, "createStackThread() RegistrationManager destroyed");			
		}
	}
	
	/**
	 * Quits the looper and drops both references; messages still queued are discarded, and the
	 * next sendStackHandlerMsg recreates both.
	 */
	private void destroyStackThread()
	{
		Log.d(LOG_TAG, "destroyStackThread()");
		handlerThread.quit();
		handlerThread = null;
		stackHandler = null;
	}
	
	private void removeStackHandlerMsgs(int msgType)
	{
		if ( stackHandler != null ) {
			stackHandler.removeMessages(msgType);
		}
	}
	
	/**
	 * Cancels a delayed message by the same token sendStackHandlerMsg used: nickname hash plus
	 * code, with 0 for a null nickname.
	 */
	private void removeStackHandlerMsgs( int msgType, String nickName ) {
		if ( stackHandler != null ) {
			BriaTimerWrapper.cancelADelayedMessage( (((nickName==null)?0:nickName.hashCode())+msgType), 
					stackHandler, 
					msgType, 
					nickName );
		}
	}
	
	/**
	 * Immediate messages go straight to the handler, and positive delays go through the timer
	 * wrapper keyed by the token. If the handler is gone, the thread is recreated first, which
	 * does nothing after destroy().
	 */
	private void sendStackHandlerMsg( int msgType, String nickname, long delay )
	{
		if ( stackHandler != null ) {
			if (delay <= 0) {
				stackHandler.sendMessage(stackHandler.obtainMessage( msgType, -1, 0, nickname));
			}
			else{
				BriaTimerWrapper.scheduleADelayedMessage( (((nickname==null)?0:nickname.hashCode()) + msgType),
						stackHandler, 
						stackHandler.obtainMessage( msgType, -1, 0, nickname),
						delay);
			}
		}
		else {
			createStackThread();
			if (stackHandler == null) {
				Log.e(LOG_TAG, "Unable to create stack thread - very, very bad");
			}
			else {
				if (delay <= 0) {
					stackHandler.sendMessage(stackHandler.obtainMessage( msgType, -1, 0, nickname));
				}
				else {
					BriaTimerWrapper.scheduleADelayedMessage( (((nickname==null)?0:nickname.hashCode()) + msgType),
										stackHandler, 
										stackHandler.obtainMessage( msgType, -1, 0, nickname),
										delay);
				}
			}
		}
	}
	
///////////////////////////////////////////////////////////////////////
	private void manage_partial_wake_lock(boolean toAcquire) {
		return;
	}

	private PendingIntent getPendingIntentForTimer( int entryId ) {
		Intent intent = new Intent( TIMER_ACTION );  
		String toSend = EXTRA_TIMER_SCHEME + "://0";
		intent.setData(Uri.parse(toSend));  
		return PendingIntent.getBroadcast(mPWLService, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);  
	}	
	
	/////////////////////////////////////////////////////
	// JNI methods
	/////////////////////////////////////////////////////
	
	// Return  0: success, 
	//        -1: failed; already inited
	//        or a stack error code
	private native int initStack();
	private native boolean forceStackInit();

	private native int checkCpuFeatures();
	/**
	 * Native counterpart of addAccount(Account); the wrapper treats 0 as success and any other
	 * value as a stack error code.
	 */
	private native int addAccount(	String nickname,
			int primary,
			String nameAddr,
			String registrar,
			String outProxy,
			String authUser,
			String password,
			int registrationInterval,
			int useSrtp,
			int globalIP,
			int singleRegister,
			int keepAlive,
			int transportType,
			int qos,
			int startRtpPort,
			int presence,
			int presenceAgent,
			int mwi,
			boolean useVideo,
			int regevent,
			int message,
			boolean connReuse,
			boolean mediaPrivateIp,
			String sipInstance,
			boolean rfcDtmf,
			boolean passiveSessionTimer);

	private native int checkRegistration( String nickname );
	private native int deleteAccount(String nickname);
	private native int onTimerExpiry(int entryId);

	// Return  0: success,
	//        anything other than 0 is a failure
	private native int enableAll();
	private native int enableAccount(String nickname);
	private native boolean enableCodecs( int g711uPriority, int g711aPriority, int gsmPriority, int ilbcPriority, 
			int g729Priority, int g722Priority,
			int silknb, int silkwb, int amrwb );
	private native boolean enableVideoCodecs( int h264Priority, int vp8Priority );
	private native boolean setGlobalReference();

	private native boolean regEventSubscribeStart(String nickname);
	private native boolean regEventSubscribeStop(String nickname);

	
	// Return  0: success,
	//        anything other than 0 is a failure
	private native int disableAll(boolean waitSome);
	private native int disableAccount(String nickname);
	
	// This will clean up the global reference, and will shutdown the SDK
	private native boolean destroyStack();

	private native boolean setRport(int enable);
	private native boolean setPrack(int enable);
	private native boolean setStunServer(String server, String domain);
	private native int setTransport(int i, int useQos);
	private native boolean setDnsServers(String dns1, String dns2);
	private native int setMediaOptions(int noVad,
			int useQos, 
			int startRtpPort, 
			int useNoiseReductionIn, 
			int useNoiseReductionOut,
			int useEchoCanceller, 
			int clockRate, 
			int mediaQuality, 
			float microphoneGain, 
			float speakerGain,
			int ringbackTone);
	private native int setMinBufferSizeRec(int size);
	private native int setMinBufferSizePlay(int size);
	private native int setAutoRecording( int autoRecording );
	private native int getAutoRecording(  );

	private native int setPeakMeterMode( int peakMeterMode );
	private native int getPeakMeterMode( );
	private native int srvLookup();
	private native void setUserAgent( String userAgent );
	private native int createSipHeaderInfo( int headers, int action, int methods, String name, String value, int index );
	private native boolean setIce( int enable );
	private native void setIgnoreTlsCertVerify( boolean ignore );
}
