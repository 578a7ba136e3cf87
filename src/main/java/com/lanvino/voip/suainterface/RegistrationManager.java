/*
 * Drives a native SIP stack from Java: it sets global transport, media, NAT and codec options,
 * adds and removes accounts, and turns registration callbacks into account status notifications
 * for attached observers. Stack work is posted as messages to a dedicated handler thread
 * (StackHandler). Registration results come in through OnRegistered and OnNotRegistered and are
 * passed to mRegHandler, which notifies observers and schedules retries. A fixed-rate watchdog
 * timer can start the first stack init once licensing allows it, and recreates the stack thread if
 * it stops answering. Network changes arrive through dataConnected and dataDisconnected, which
 * reinitialize the stack when the local address changes; setController must be called before any
 * path that reads the account list.
 */
package com.lanvino.voip.suainterface;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.IController;
import com.lanvino.voip.controller.license.ELicenseType;
import com.lanvino.voip.controller.network.INetworkCtrlObserver;
import com.lanvino.voip.settings.ISettings;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.netlogin.EAccountStatus;
import com.lanvino.voip.uicontroller.netlogin.IAccountReadOnly;
import com.lanvino.voip.uicontroller.netlogin.INetLoginUIEvents;
import com.lanvino.voip.uicontroller.netlogin.INetLoginUIObserver;
import com.lanvino.voip.uicontroller.netlogin.UiAccountInfo;
import com.lanvino.voip.util.LicenseTracking;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Observer handling is delegated to m_observableRegAdapter. getInstance keeps one instance in a
 * static field, and mInitialized, mWakelock and mConnectionManager are static, so they are shared
 * by every instance.
 */
public class RegistrationManager implements IRegistrationManager, IObservable<INetLoginUIObserver> {
    private static final String LOG_TAG = "RegistrationManager";
    private ISettings mSettings;
    /**
     * Domain of the primary account, refreshed by setupNatTraversal and passed to the native STUN
     * setup along with the server; it keeps its previous value when no primary account is found.
     */
    private String mPrimaryAccountDomain = "";
    /**
     * Last local address seen by dataConnected. Empty means none recorded yet, so the first
     * dataConnected only stores it; dataDisconnected writes a non-address marker here so the next
     * real address always compares as changed.
     */
    private String mCurrentIp = "";
    private INetworkCtrlObserver.EConnType mConnType = INetworkCtrlObserver.EConnType.eNone;
    /**
     * True only after initStack returned 0 in MSG_DO_INIT, and cleared at the start of every init
     * or reinit; startReRegisterTimer and loginAccount use it to choose between a register and a
     * full reinit.
     */
    private static boolean mInitialized = false;
    private ISettings.TransportAndEncryptionSettings mTransEncryptSettings;
    private ISettings.TraversalStrategySettings mTraversalStrategySettings;
    private ISettings.CallSettings mCallSettings;
    private ISettings.MediaSettings mMediaSettings;
    private ISettings.SipSettings mSipSettings;
    /**
     * The stack thread and its handler are created together by createStackThread and cleared
     * together by destroyStackThread; sendStackHandlerMsg rebuilds them on demand when they are
     * null.
     */
    private HandlerThread handlerThread;
    private StackHandler stackHandler;
    /**
     * One partial wake lock shared by all instances, created lazily by manage_partial_wake_lock
     * and held while the stack is initialized.
     */
    private static PowerManager.WakeLock mWakelock = null;
    private static ConnectionManager mConnectionManager = null;
    /**
     * Fixed-rate timer and task that post MSG_DO_WATCHDOG; clearInitWatchTimer cancels both and
     * sets them to null.
     */
    private Timer mWatchdogTimer = null;
    private RegistrationWatcherTask mWatchdogTimerTask = null;
    private static RegistrationManager mInstance = null;
    /**
     * Uptime deadline, five watchdog intervals after construction (5 × 5000 = 25000 ms), before
     * which a watchdog tick may start the initial licensed init.
     */
    private long mDoInitTime = 0;
    /**
     * Set once an init has been started or is not wanted; while false and before mDoInitTime, each
     * watchdog tick retries the initial init.
     */
    private boolean mRunOnce = false;
    /**
     * Set by destroy so that late registration callbacks are dropped instead of notifying
     * observers or scheduling retries.
     */
    private boolean mShuttingDown = false;
    private long mWatchDogInterval = 5000;
    /**
     * Step in milliseconds by which startReRegisterTimer grows an account's retry delay after each
     * consecutive failure.
     */
    private final long DEFAULT_REG_INTERVAL = 30000;

    /**
     * Message codes handled by StackHandler; MSG_DO_REINIT and MSG_DO_CODEC are public so other
     * code can post them by value.
     */
    private static final int MSG_DO_WATCHDOG = 10;
    private static final int MSG_DO_REGISTER = 11;
    private static final int MSG_DO_UNREGISTER = 12;
    private static final int MSG_DO_INIT = 13;
    public static final int MSG_DO_REINIT = 14;
    public static final int MSG_DO_CODEC = 15;
    private static final int MSG_DO_DESTROY = 16;
    /**
     * Uptime of the last MSG_DO_WATCHDOG handled on the stack thread; RegistrationWatcherTask
     * compares it with the current uptime to detect a stuck thread.
     */
    private long mLastWatchdog = 0;
    /**
     * Tracks whether this object currently holds the wake lock, so acquire in MSG_DO_INIT and
     * release in logoutAccount stay paired one to one.
     */
    private boolean PARTIAL_WAKE_LOCK_acquired = false;
    /**
     * Delay in milliseconds that dataDisconnected waits for a new connection before it forces a
     * reinit.
     */
    private int mDataConnectivityTimer = 10000;
    private Timer mDataDisconnectedTimer = null;
    private TimerTask mDataDisconnectedTimerTask = null;
    /**
     * One ReRegData entry per account with a pending retry; the constructor replaces this list
     * with a Vector, and every loop over it locks on the list object.
     */
    List<ReRegData> mReRegTimers= Collections.synchronizedList(new ArrayList<ReRegData>());
    
    private IController mController;

    /**
     * Native SIP library entry points. Where a result is checked, 0 means success; addAccount and
     * initStack return stack error codes that this class compares by value.
     */
    private native int initStack();
    private native boolean forceStackInit();
    private native int enableAll();
    private native int disableAll();
    private native boolean setGlobalReference();
    private native int setMediaOptions(int noVad, int useQos, int useNoiseReduction, int useEchoCancellation, int clockRate, float microphoneGain, float speakerGain);
    private native int setTransport(int transportType, int useQos);
    private native boolean setStunServer(String server, String primaryDomain);
    private native boolean setIce(int useIce);
    private native boolean setRport(int useRport);
    private native boolean setPrack(int usePrack);
    private native boolean setDnsServers(String dns1, String dns2);
    private native boolean enableCodecs(int g711u, int g711a, int gsm, int ilbc, int g729, int g722);
    private native int addAccount(String nickname, int primary, String nameAddr, String registrar, String proxy, String authName, String password, int regInterval, int srtp, int globalIP, int singleReg, int udpKeepalive, int transport, int useQos);
    private native int deleteAccount(String nickname);
    private native int enableAccount(String nickname);
    private native int disableAccount(String nickname);
    private native int checkRegistration(String nickname);
    private native boolean destroyStack();

    /**
     * Order matters here: the connectivity receiver and the stack thread are set up before the
     * watchdog starts, because the watchdog's first run has delay 0 and posts straight to
     * stackHandler.
     */
    public RegistrationManager(ISettings settings) {
        Log.d(LOG_TAG, "RegistrationManager constructor");
        mSettings = settings;

        mTransEncryptSettings = new ISettings.TransportAndEncryptionSettings();
        mTraversalStrategySettings = new ISettings.TraversalStrategySettings();
        mCallSettings = new ISettings.CallSettings();

        mConnectionManager = new ConnectionManager();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver stays registered until destroy unregisters it.
        Utils.getContext().registerReceiver(mConnectionManager, filter);

        mInitialized = false;

        mMediaSettings = new ISettings.MediaSettings();
        mSipSettings = new ISettings.SipSettings();
        mReRegTimers = new Vector<ReRegData>();
        
        createStackThread();
        
        mRunOnce = false;
        mShuttingDown = false;
        // With no enabled account, mRunOnce is set so the watchdog never starts an initial init;
        // thereIsActive also returns false while no controller has been set.
        if (!thereIsActive()) {
            Log.d(LOG_TAG, "There is no active account");
            mRunOnce = true;
        }

        mWatchdogTimer = new Timer("Watchdog");
        mWatchdogTimerTask = new RegistrationWatcherTask();
        mLastWatchdog = SystemClock.uptimeMillis();
        // The watchdog runs every 5000 ms starting at once, and the initial-init window ends 25000
        // ms after this point.
        mDoInitTime = mWatchDogInterval * 5 + SystemClock.uptimeMillis();
        mWatchdogTimer.scheduleAtFixedRate(mWatchdogTimerTask, 0,
                mWatchDogInterval);
        // Called last, after every field the native side might call back into has been set.
        setGlobalReference();
    }

    /**
     * One-time conversion of single-account login settings into a multi-account entry, guarded by
     * a boolean setting and run from loginAllActive. The flag is written true on every path,
     * including when no user name was stored or prepareMigration returned early, so the conversion
     * is tried at most once per settings store.
     */
    private void migrateTo1dot1() {
        String migrationSetting = new String("SettingsMigratedTo1dot1");

        Boolean migrationComplete = mSettings.readBooleanSetting(
                migrationSetting, false);

        Log.e(LOG_TAG, "1dot1 migration " + migrationComplete);

        if (!migrationComplete) {
            /* Migrate settings to 1.1 version */
            ISettings.LoginSettings loginSettings = new ISettings.LoginSettings();
            loginSettings = mSettings.readLoginSettings(loginSettings);

            Log.d(LOG_TAG, "mLoginSettings.mStrUserName - "
                    + loginSettings.mStrUserName);

            if (loginSettings.mStrUserName != null
                    && !loginSettings.mStrUserName.equals("")) {

                mTraversalStrategySettings = mSettings.readTravStrategySettings(mTraversalStrategySettings);
                boolean useGlobalIP = mTraversalStrategySettings.mBoolGlobalIP;
                boolean useSingleReg = mTraversalStrategySettings.mBoolUseSingleReg;
                
                mTransEncryptSettings = mSettings.readTransEncryptSettings(mTransEncryptSettings);

                Log.d(LOG_TAG, "mLoginSettings mStrAuthName - "
                        + loginSettings.mStrAuthName);
                Log.d(LOG_TAG, "mLoginSettings mStrDisplayName - "
                        + loginSettings.mStrDisplayName);
                Log.d(LOG_TAG, "mLoginSettings mStrOutProxy - "
                        + loginSettings.mStrOutProxy);
                Log.d(LOG_TAG, "mLoginSettings mStrPassword - "
                        + "****");
                Log.d(LOG_TAG, "mLoginSettings mStrRegInterval - "
                        + loginSettings.mStrRegInterval);
                Log.d(LOG_TAG, "mLoginSettings mStrSipDomain - "
                        + loginSettings.mStrSipDomain);
                Log.d(LOG_TAG, "mLoginSettings mStrUserName - "
                        + loginSettings.mStrUserName);
                Log.d(LOG_TAG, "mLoginSettings mStrVoiceMail - "
                        + loginSettings.mStrVoiceMail);
                Log.d(LOG_TAG, "mLoginSettings mBoolUseTelUri - "
                        + loginSettings.mBoolUseTelUri);
                Log.d(LOG_TAG, "mLoginSettings useGlobalIP - " + useGlobalIP);
                Log.d(LOG_TAG, "mLoginSettings useSingleReg - " + useSingleReg);
                Log.d(LOG_TAG, "mLoginSettings mStrTransportType - "
                        + mTransEncryptSettings.mStrTransportType);
                Log.d(LOG_TAG, "mLoginSettings mStrEncryptAudio - "
                        + mTransEncryptSettings.mStrEncryptAudio);

                // Transport and audio encryption are passed as the stored strings;
                // prepareMigration maps them to the newer enums.
                prepareMigration(loginSettings, useGlobalIP, useSingleReg,
                        mTransEncryptSettings.mStrTransportType,
                        mTransEncryptSettings.mStrEncryptAudio);
            }
        }

        mSettings.writeBooleanSetting(migrationSetting, true);
    }

    /**
     * Builds a UiAccountInfo from the old login settings and creates it through the net-login UI
     * controller. Without a controller it does nothing, yet migrateTo1dot1 still marks the
     * migration as done.
     */
    private void prepareMigration(ISettings.LoginSettings loginInfo, boolean globalIP,
            boolean singleReg, String sipTransport, String encryptAudio) {
        Log.d(LOG_TAG, "prepareMigration");

        if (mController == null) {
            Log.d(LOG_TAG, "prepareMigration mController = " + mController);
            return;
        }

        /* initialize settings for the account */
        UiAccountInfo tempAccountInfo = new UiAccountInfo();
        tempAccountInfo.mNickname = loginInfo.mStrUserName;
        tempAccountInfo.mUserName = loginInfo.mStrUserName;
        tempAccountInfo.mDisplayName = loginInfo.mStrDisplayName;
        tempAccountInfo.mDomain = loginInfo.mStrSipDomain;
        tempAccountInfo.mPassword = loginInfo.mStrPassword;
        tempAccountInfo.mVoicemail = loginInfo.mStrVoiceMail;
        tempAccountInfo.mOutboundProxy = loginInfo.mStrOutProxy;
        tempAccountInfo.mAuthorizationName = loginInfo.mStrAuthName;
        try {
            // A missing or non-numeric interval falls back to 900 seconds; for example "abc" gives
            // 900 and "3600" gives 3600.
            tempAccountInfo.mSipRegistrationIntervalInSeconds = Integer
                    .parseInt(loginInfo.mStrRegInterval);
        } catch (NumberFormatException e) {
            tempAccountInfo.mSipRegistrationIntervalInSeconds = 900;
        }
        tempAccountInfo.mbUseTelUri = loginInfo.mBoolUseTelUri;
        tempAccountInfo.mbGlobalIp = globalIP;
        tempAccountInfo.mbGlobalIp3G = globalIP;
        tempAccountInfo.mbSingleRegister = singleReg;

        // Matching ignores case, and any value other than udp or tcp becomes TLS, so "TLS" and
        // "sips" both give eTLS.
        if (sipTransport != null) {
            tempAccountInfo.meSipTransport = sipTransport.toLowerCase()
                    .equals("udp") ? ISettings.ESipTransportType2.eUDP
                    : sipTransport.toLowerCase().equals("tcp") ? ISettings.ESipTransportType2.eTCP
                            : ISettings.ESipTransportType2.eTLS;
        }

        if (encryptAudio != null) {
            // "0" maps to never and "1" to if-possible; any other non-null value maps to always.
            tempAccountInfo.meEncryptAudio = encryptAudio.equals("0") ? ISettings.EEncryptAudio2.eNever
                    : encryptAudio.equals("1") ? ISettings.EEncryptAudio2.eIfPossible
                            : ISettings.EEncryptAudio2.eAlways;
        }

        /* add dial plans to new account */
        if (mSettings != null) {
            mCallSettings = mSettings.readCallSettings(mCallSettings);
            List<ISettings.NumberPrefix> lstDialPlans = mCallSettings.mLstDialPlans;
            if (lstDialPlans != null) {
                // Only the first three dial-plan entries are copied, into the account's three
                // slots; a null entry leaves its slot unset and later entries are ignored.
                for (int i = 0; i < lstDialPlans.size(); i++) {
                    ISettings.NumberPrefix aNp = lstDialPlans.get(i);
                    if (aNp != null) {
                        if (i == 0) {
                            tempAccountInfo.mDpMatch1 = aNp.mStrMatchNumber;
                            tempAccountInfo.mDpRemovePrefix1 = aNp.mStrRemovePrefix;
                            tempAccountInfo.mDpAddPrefix1 = aNp.mStrAddPrefix;
                        } else if (i == 1) {
                            tempAccountInfo.mDpMatch2 = aNp.mStrMatchNumber;
                            tempAccountInfo.mDpRemovePrefix2 = aNp.mStrRemovePrefix;
                            tempAccountInfo.mDpAddPrefix2 = aNp.mStrAddPrefix;
                        } else if (i == 2) {
                            tempAccountInfo.mDpMatch3 = aNp.mStrMatchNumber;
                            tempAccountInfo.mDpRemovePrefix3 = aNp.mStrRemovePrefix;
                            tempAccountInfo.mDpAddPrefix3 = aNp.mStrAddPrefix;
                        }
                    }
                }
            }
        }

        boolean activeState = false;

        // The migrated account counts as active only when both a password and a SIP domain were
        // stored.
        if (!loginInfo.mStrPassword.equals("")
                && !loginInfo.mStrSipDomain.equals("")) {
            activeState = true;
        }

        INetLoginUIEvents netLoginUiCtrl = mController.getUIController()
                .getNetLoginUICBase().getUICtrlEvents();

        netLoginUiCtrl.createAccount(tempAccountInfo);

        if (activeState) {
            IUIBaseType.NetLogin nluic = mController.getUIController()
                    .getNetLoginUICBase();
            if (nluic == null) {
                Log.e(LOG_TAG, "Bad UIController");
                return;
            }

            INetLoginUIEvents networkLoginController = nluic.getUICtrlEvents();

            ArrayList<IAccountReadOnly> accountList = networkLoginController
                    .getAccounts();
            // The account is enabled only when it is the only account, so migration never enables
            // an account alongside existing ones.
            if (accountList.size() == 1) {
                netLoginUiCtrl.enableAccount(accountList.get(0));
            }
        }
    }

    /**
     * Lazily creates the shared instance; settings passed on later calls are ignored because the
     * existing instance is returned.
     */
    public static RegistrationManager getInstance(ISettings settings) {
        Log.i(LOG_TAG, "getInstance");
        if (mInstance == null)
            mInstance = new RegistrationManager(settings);
        return mInstance;
    }

    /**
     * Sets mShuttingDown first so late OnRegistered and OnNotRegistered callbacks are dropped,
     * then stops the stack thread and the connectivity receiver and clears the singleton so
     * getInstance builds a new one. Posting MSG_DO_DESTROY and cancelling the watchdog are done by
     * shutDown.
     */
    public void destroy() {
        Log.d(LOG_TAG, "destroy()");
        mShuttingDown = true;
        destroyStackThread();
        Utils.getContext().unregisterReceiver(mConnectionManager);

        if (mInstance != null)
            mInstance = null;
    }

    @Override
    public int addAccount(IAccountReadOnly account) {
        int retval = 0;

        Log.d(LOG_TAG, "[Login Settings - new account] addAccount() "
                + account.getNickname());

        Log.d(LOG_TAG, "incoming calls " + account.getIncomingCalls());

        int primaryAccount = (account.isPrimary()) ? 1 : 0;

        String authUser = account.getAuthorizationName();

        // The authorization name falls back to the user name when it is null or empty.
        if (authUser == null || authUser.length() == 0)
            authUser = account.getUserName();

        // "Display Name" <sip:user@domain>
        String nameAddr = new String("");
        // Example: display name Ann, user 201 and domain D give "Ann" <sip:201@D> with the quotes;
        // with no display name the quoted part and its trailing space are left out.
        if (account.getDisplayName().length() > 0)
            nameAddr += "\"" + account.getDisplayName() + "\" ";
        nameAddr += "<sip:" + account.getUserName();
        nameAddr += "@" + account.getDomain();
        nameAddr += ">";

        // "sip:domain"
        String registrar = new String("");
        // An empty registrar is passed when incoming calls are off, and a successful add is then
        // reported to observers as registered outbound only.
        if (account.getIncomingCalls())
            registrar = "sip:" + account.getDomain();
        else
            Log.d(LOG_TAG, "Incoming calls disabled for account "
                    + account.getNickname());

        // The ordinal is passed, so the native side depends on the declaration order of the
        // encryption enum.
        int useSrtp = account.getEncryptAudioType().ordinal();
        int singleRegister;

        // Single registration is sent as 1 and its absence as 2, not 0.
        if (account.getSingleRegister())
            singleRegister = 1;
        else
            singleRegister = 2;

        // Defaults used when there is no active network: no global IP and a 30 second UDP
        // keepalive.
        int globalIp = 0;
        int udpKeepalive = 30;

        ConnectivityManager conMgr = (ConnectivityManager) Utils.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo != null) {
            Log.d(LOG_TAG,
                    "Network type " + netInfo.getType() + " "
                            + netInfo.getTypeName());
            // Wi-Fi uses the account's Wi-Fi global-IP and keepalive settings, and every other
            // network type uses the cellular ones.
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                globalIp = account.getGlobalIp() ? 1 : 0;
                udpKeepalive = account.getUdpKeepaliveWifi();
            } else {
                globalIp = account.getGlobalIp3G() ? 1 : 0;
                udpKeepalive = account.getUdpKeepalive3G();
            }
        }

        Log.d(LOG_TAG, "GlobalIP wifi " + account.getGlobalIp());
        Log.d(LOG_TAG, "GlobalIP 3G " + account.getGlobalIp3G());
        Log.d(LOG_TAG, "GlobalIP setting " + globalIp);
        Log.d(LOG_TAG, "UDP Keepalive wifi " + account.getUdpKeepaliveWifi()
                + " 3G " + account.getUdpKeepalive3G());
        Log.d(LOG_TAG, "UDP Keepalive setting " + udpKeepalive);
        mMediaSettings = mSettings.readMediaSettings(mMediaSettings);

        int useQos = 0;

        if (mMediaSettings.mBoolQos)
            useQos = 1;

        Log.d(LOG_TAG, "QOS setting " + useQos);

        String outProxy = account.getOutProxy();

        // A proxy P without a "sip:" part becomes sip:P; an empty proxy stays empty at this point.
        if (outProxy.length() > 0 && !outProxy.contains("sip:"))
            outProxy = "sip:" + outProxy;

        int transportType = 0;
        // For TCP or TLS the transport parameter is appended to the proxy, or a proxy is built
        // from the domain when none is set; for example domain D over TLS gives
        // sip:D;transport=tls. UDP leaves the proxy unchanged with transportType 0.
        if (account.getSipTransportType() == ISettings.ESipTransportType2.eTCP) {
            if (outProxy.length() == 0)
                outProxy = "sip:" + account.getDomain() + ";transport=tcp";
            else
                outProxy += ";transport=tcp";
            transportType = 1;// tcp
        } else if (account.getSipTransportType() == ISettings.ESipTransportType2.eTLS) {
            if (outProxy.length() == 0)
                outProxy = "sip:" + account.getDomain() + ";transport=tls";
            else
                outProxy += ";transport=tls";
            transportType = 2;// tls
        }
        
        Log.d(LOG_TAG, "[Login Settings] Account nickname         : " + account.getNickname());
        Log.d(LOG_TAG, "[Login Settings] Primary account          : " + primaryAccount);
        Log.d(LOG_TAG, "[Login Settings] Display name             : "+ account.getDisplayName());
        Log.d(LOG_TAG, "[Login Settings] User name                : " + account.getUserName());
        Log.d(LOG_TAG, "[Login Settings] Sip Domain               : " + account.getDomain());
        Log.d(LOG_TAG, "[Login Settings] Outbound proxy           : " + outProxy);
        Log.d(LOG_TAG, "[Login Settings] Authorization name       : " + account.getAuthorizationName());
        Log.d(LOG_TAG, "[Login Settings] Voice Mail               : " + account.getVoiceMail());
        Log.d(LOG_TAG, "[Login Settings] SIP Registration interval: "+ account.getSipRegistrationInterval());
        Log.d(LOG_TAG, "[Login Settings] SIP Transport            : "+ account.getSipTransportType());
        Log.d(LOG_TAG, "[Login Settings] SIP UDP keepalive        : " + udpKeepalive);
        Log.d(LOG_TAG, "[Login Settings] GlobalIp                 : " + globalIp);

        int addResult = addAccount(account.getNickname(), primaryAccount,
                nameAddr, registrar, outProxy, authUser,
                account.getPassword(), account.getSipRegistrationInterval(),
                useSrtp, globalIp, singleRegister, udpKeepalive, transportType, useQos);

        if (addResult != 0) {
            switch (addResult) {
            // These two stack codes are handled by posting a reinit instead of reporting an error;
            // after a successful reinit, loginAllActive adds the account again.
            case 70010:
            case 171002:
                sendStackHandlerMsg(MSG_DO_REINIT, "", 0);
                retval = 0;
                break;
            default:
                String description = LocalString
                        .getStr(R.string.tRegManagerErrorDescriptionSIP)
                        + "\n" + addResult;

                // Account id -1 is passed. The failure reaches observers through mRegHandler,
                // which also schedules a retry for the account.
                OnNotRegistered(-1, account.getNickname(), addResult,
                        description);
                retval = -1;
                break;
            }
        } else {
            // An account stored as disabled is still added to the stack and then disabled there
            // right away.
            if (account.getAccountStatus() == EAccountStatus.eDisabled) {
                disableAccount(account.getNickname());
            }

            if (!account.getIncomingCalls())
                fireOnRegStateChange(EAccountStatus.eRegisteredOutboundOnly,
                        account.getNickname());
        }

        return retval;
    }

    @Override
    public int loginAccount(IAccountReadOnly account) {
        Log.d(LOG_TAG, "[Login Settings] loginAccount() "
                + account.getNickname());

        int retval = -1;

        if (checkNetworkConnectivity() < 0) {
            String description = "No data network is available";
            globalRegistraionFailure(-1, description);
            retval = -1;
        } else {
            if (!mInitialized) {

                Log.d(LOG_TAG,
                        "loginAccount(): Not INITed yet. Force a INIT");

                // The watchdog is stopped so its initial-init path cannot post a second init. Note
                // that enableAccount below runs right away on this thread, before the posted
                // reinit is processed.
                clearInitWatchTimer();
                mRunOnce = true;
                sendStackHandlerMsg(MSG_DO_REINIT, "", 0);
            }

            if (enableAccount(account.getNickname()) < 0) {
                sendStackHandlerMsg(MSG_DO_REGISTER, account.getNickname(), 0);
                retval = 0;
            }
        }

        return retval;
    }

    @Override
    public int loginAllActive() {
        Log.d(LOG_TAG, "loginAllActive() ");

        migrateTo1dot1();

        //loop through all accounts and if one is not disabled than add it
        ArrayList<IAccountReadOnly> accountList = getAccountList();
        Iterator<IAccountReadOnly> i = accountList.iterator();
        while (i.hasNext()) {
            IAccountReadOnly account = i.next();
            if (account.getAccountStatus() != EAccountStatus.eDisabled) {
                addAccount(account);
            }
        }
        return 0;
    }

    /**
     * True as soon as one account is not disabled; false when the controller chain is incomplete,
     * the list is empty or every account is disabled.
     */
    private boolean thereIsActive() {
        Log.d(LOG_TAG, "Check thereIsActive()");

        if (mController == null) {
            Log.e(LOG_TAG, "Bad Controller");
            return false;
        }

        IUIBaseType.NetLogin nluic = mController.getUIController()
                .getNetLoginUICBase();
        if (nluic == null) {
            Log.e(LOG_TAG, "Bad UIController");
            return false;
        }

        INetLoginUIEvents networkLoginController = nluic.getUICtrlEvents();
        if (networkLoginController != null) {
            ArrayList<IAccountReadOnly> accountList = networkLoginController
                    .getAccounts();
            Iterator<IAccountReadOnly> i = accountList.iterator();
            while (i.hasNext()) {
                IAccountReadOnly account = i.next();
                if (account.getAccountStatus() != EAccountStatus.eDisabled) {
                    return true;
                }
            }
            return false;
        } else {
            Log.e(LOG_TAG, "Bad NetLogin UIController");
            return false;
        }
    }

    /**
     * Sets mRunOnce and pushes the global transport choice to the native stack before initStack
     * runs. The transport is skipped only when an active network exists but is not connected; with
     * no network info at all it is still applied. Always returns 0.
     */
    private int initializeStackGlobalSettings() {
        Log.d(LOG_TAG, "initializeStackGlobalSettings() ");

        mRunOnce = true;

        ConnectivityManager conMgr = (ConnectivityManager) Utils.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo != null && !netInfo.isConnected()) {
            Log.e(LOG_TAG, "Network is not connected");
        } else {
            mTransEncryptSettings = mSettings
                    .readTransEncryptSettings(mTransEncryptSettings);
            mMediaSettings = mSettings.readMediaSettings(mMediaSettings);
            mCallSettings = mSettings.readCallSettings(mCallSettings);

            int useQos = 0;

            if (mMediaSettings.mBoolQos)
                useQos = 1;

            int transportType = 0;

            // Transport strings are compared with the ESipTransportType values: TCP gives 1, TLS
            // gives 2 and anything else 0, the same codes addAccount uses.
            if (mTransEncryptSettings.mStrTransportType
                    .equals(ISettings.ESipTransportType.eTCP.getVal())) {
                transportType = 1; // tcp
            } else if (mTransEncryptSettings.mStrTransportType
                    .equals(ISettings.ESipTransportType.eTLS.getVal())) {
                transportType = 2;// tls
            }

            setTransport(transportType, useQos);

        }
        return 0;
    }

    @Override
    public boolean logoutAccount(String nickname) {
        Log.d(LOG_TAG, "[Login Settings] logoutAccount() " + nickname);

        delete(nickname);

        if (PARTIAL_WAKE_LOCK_acquired) {
            Log.d(LOG_TAG,
                    "unregistering Bria. Release PARTIAL_WAKE_LOCK");
            manage_partial_wake_lock(false);
            PARTIAL_WAKE_LOCK_acquired = false;
        }

        return true;
    }

    @Override
    public int delete(String nickname) {
        Log.d(LOG_TAG, "delete() " + nickname);
        int result = deleteAccount(nickname);

        if (result >= 0) {
            Bundle bdl = new Bundle();
            bdl.putString("nickname", nickname);
            Message msg = mRegHandler.obtainMessage(MSG_NOT_REGISTERED, result,
                    200, "OK");
            msg.setData(bdl);
            mRegHandler.sendMessage(msg);
        }
        return result;
    }

    @Override
    public int checkStatus(String nickname) {
        Log.d(LOG_TAG, "checkStatus() " + nickname);

        int regStatus = checkRegistration(nickname);

        Log.d(LOG_TAG, "Account  " + nickname + " status " + regStatus);

        return regStatus;
    }

    @Override
    public int logoutAllActive() {
        Log.d(LOG_TAG, "logoutAllActive() ");
        disableAll();
        return 0;
    }

    @Override
	public void reInitialize() {
        Log.d(LOG_TAG, "reInitialize()");
        sendStackHandlerMsg(MSG_DO_REINIT, "", 0);
	}    
    
    @Override
	public void setController(IController controller) {
        Log.d(LOG_TAG, "setController()");
        mController = controller;
	}

    /**
     * Posts a message with the nickname in obj and -1 in arg1; a delay of 0 or less sends it at
     * once. If the stack thread has been torn down it is recreated first, so messages posted after
     * destroyStackThread still run on a fresh thread.
     */
    private void sendStackHandlerMsg(int msgType, String nickname, long delay) {
        if (null != stackHandler) {
            if (delay <= 0)
                stackHandler
                        .sendMessage(stackHandler.obtainMessage(msgType, -1, 0, nickname));
            else
                stackHandler.sendMessageDelayed(stackHandler.obtainMessage(
                        msgType, -1, 0, nickname), delay);
        } else {
            createStackThread();
            if (null == stackHandler) {
                Log.e(LOG_TAG, "Unable to create stack thread - very, very bad");
            } else {
                if (delay <= 0)
                    stackHandler.sendMessage(stackHandler.obtainMessage(
                            msgType, -1, 0, nickname));
                else
                    stackHandler.sendMessageDelayed(stackHandler.obtainMessage(
                            msgType, -1, 0, nickname), delay);
            }
        }
    }

    @Override
    public void dataDisconnected() {
        Log.i(LOG_TAG, "dataDisconnected()");

        if(mDataDisconnectedTimerTask != null){
            mDataDisconnectedTimerTask.cancel();
            mDataDisconnectedTimerTask = null;
        }

        if (mDataDisconnectedTimer != null) {
            mDataDisconnectedTimer.cancel();
            mDataDisconnectedTimer = null;
        }

        mConnType = INetworkCtrlObserver.EConnType.eNone;

        if(mInitialized) {
            if (thereIsActive()) {

                if (mCurrentIp == null || mCurrentIp.equals("")) {
                    // A marker that is not a real address makes mCurrentIp non-empty, so the next
                    // dataConnected sees a changed address and reinitializes instead of treating
                    // the event as the first connection.
                    mCurrentIp = "1.1";
                }

                mDataDisconnectedTimerTask =  new TimerTask() {
                    @Override
                    public void run() {
                        if (thereIsActive()) {
                            Log.d(LOG_TAG, "reinitializing stack due to dataDisconnected");
                            mCurrentIp = "1.1";
                            sendStackHandlerMsg(MSG_DO_REINIT, "", 0);
                        }
                    }
                };

                //wait for valid IP address (or for another data connection) before doing an init
                mDataDisconnectedTimer = new Timer();
                mDataDisconnectedTimer.schedule(mDataDisconnectedTimerTask, mDataConnectivityTimer);
            }
        }
    }

    @Override
    public void dataConnected(INetworkCtrlObserver.EConnType connType) {

        Log.i(LOG_TAG, "[Data Connection] dataConnected() " + connType);

        if(mDataDisconnectedTimerTask != null){
            mDataDisconnectedTimerTask.cancel();
            mDataDisconnectedTimerTask = null;
        }

        if (mDataDisconnectedTimer != null) {
            mDataDisconnectedTimer.cancel();
            mDataDisconnectedTimer = null;
        }

        if(!mInitialized) {
            sendStackHandlerMsg(MSG_DO_REINIT, "", 0);
        }

        String newIp = getLocalIp();

        Log.d(LOG_TAG, "[IP address] newIp(1) " + newIp + " oldIp " + mCurrentIp);

        mConnType = connType;

        if (newIp.equals(mCurrentIp)) {
            /**
             * The IP address looks unchanged, so wait briefly and read it
             * again
             */
            try {
                // Sleeps on the caller's thread to give the interface time to get its new address
                // before the second read.
                Thread.sleep(800);
            } catch (Exception e) {
            }

            newIp = getLocalIp();

            Log.d(LOG_TAG, "[IP address] newIp(2) " + newIp + " oldIp " + mCurrentIp);
        }

        // Don't reinitialize the stack if nothing has changed
        if (mCurrentIp != null && !mCurrentIp.equals("")) {
            if (newIp.equalsIgnoreCase(mCurrentIp)) {
                Log.d(LOG_TAG, "ignoring dataConnected - same IP detected");
            } else {
                mCurrentIp = newIp;
                if (thereIsActive()) {
                    Log.d(LOG_TAG, "reinitializing stack due to dataConnected");
                    sendStackHandlerMsg(MSG_DO_REINIT, "", 0);
                }
            }
        } else {
            Log.d(LOG_TAG, "ignoring data connected - It is first time.");
            mCurrentIp = newIp;
        }
    }

    /**
     * Stops the watchdog: the task and timer are cancelled and dropped, which ends both the
     * initial-init attempts and the 60 second stuck-thread check. Repeated calls do nothing
     * further because each step checks for null.
     */
    private void clearInitWatchTimer() {
        if (mWatchdogTimerTask != null) {
            mWatchdogTimerTask.cancel();
            mWatchdogTimerTask = null;
        }

        if (mWatchdogTimer != null) {
            mWatchdogTimer.cancel();
            mWatchdogTimer.purge();
            mWatchdogTimer = null;
        }
    }

    @Override
    public void shutDown() {
        Log.i(LOG_TAG, "shutDown()");

        sendStackHandlerMsg(MSG_DO_DESTROY, "", 0);
        clearInitWatchTimer();
    }

    /**
     * Reads the SIP options and passes rport and PRACK to the native stack as 1 or 0.
     */
    private void setupSip() {
        mSipSettings = mSettings.readSipSettings(mSipSettings);

        boolean useRport = mSipSettings.mBoolUseRport;
        boolean usePrack = mSipSettings.mBoolUsePrack;

        Log.d(LOG_TAG, "[SIP Options] useRport " + useRport);
        Log.d(LOG_TAG, "[SIP Options] usePrack " + usePrack);

        if (useRport) {
            setRport(1);
        } else {
            setRport(0);
        }

        if (usePrack) {
            setPrack(1);
        } else {
            setPrack(0);
        }
    }

    /**
     * Reads the traversal settings and applies DNS servers, STUN and ICE to the native stack. It
     * picks the Wi-Fi or cellular variant of each flag from the active network, and no network
     * info counts as not Wi-Fi.
     */
    private void setupNatTraversal() {
    	mTraversalStrategySettings = mSettings.readTravStrategySettings(mTraversalStrategySettings);
        boolean useSRV = mTraversalStrategySettings.mBoolDnsSrv;
        boolean useSTUN = mTraversalStrategySettings.mBoolUseStun;
        boolean useSTUN3G = mTraversalStrategySettings.mBoolUseStun3G;        
        boolean useICE = mTraversalStrategySettings.mBoolUseIce;
        boolean useICE3G = mTraversalStrategySettings.mBoolUseIce3G;
        
    	String stunSrv = mTraversalStrategySettings.mStrStunSrv;    	
    	String travStrategy = mTraversalStrategySettings.mStrTravStrategy;

        ISettings.OtherSettings os = new ISettings.OtherSettings();
    	os = mSettings.readOtherSettings(os);

        boolean keepWiFiAwake = os.mWifiLock;
        Log.d(LOG_TAG, "[Other Settings] Keep WiFi radio awake: " + keepWiFiAwake);
        Log.d(LOG_TAG, "[NAT traversal] chosen strategy   : " + travStrategy);
        Log.d(LOG_TAG, "[NAT traversal] use STUN          : " + useSTUN);
        Log.d(LOG_TAG, "[NAT traversal] use STUN 3G       : " + useSTUN3G);
        Log.d(LOG_TAG, "[NAT traversal] use ICE           : " + useICE);
        Log.d(LOG_TAG, "[NAT traversal] use ICE 3G        : " + useICE3G);
        Log.d(LOG_TAG, "[NAT traversal] use DNS SRV       : " + useSRV);
        Log.d(LOG_TAG, "[NAT traversal] stun server       : " + stunSrv);

        Boolean connectedToWifi = false;

        ConnectivityManager conMgr = (ConnectivityManager) Utils.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo != null) {
            Log.d(LOG_TAG, "Network type " + netInfo.getType() + " "
                    + netInfo.getTypeName());
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                connectedToWifi = true;
            }

        }

        // With DNS SRV on, two fixed fallback servers are used unless Wi-Fi DHCP supplies servers.
        // Each one is replaced on its own, so DHCP giving only a first server keeps the second
        // fallback.
        if (useSRV) {
            String dns1 = new String("8.8.8.8");
            String dns2 = new String("8.8.4.4");

            /**
             * On wifi, use the DNS servers handed out by DHCP when they are
             * set.
             */
            if (connectedToWifi) {
                DhcpInfo dhcpInfo;
                WifiManager wm = (WifiManager) Utils.getContext()
                        .getSystemService(Context.WIFI_SERVICE);
                dhcpInfo = wm.getDhcpInfo();

                Log.d(LOG_TAG, "wifi dhcp " + dhcpInfo.toString());

                // Zero means DHCP gave no server; a nonzero value is a packed IPv4 integer that
                // Formatter turns into dotted form.
                if (dhcpInfo.dns1 != 0) {
                    dns1 = Formatter.formatIpAddress(dhcpInfo.dns1);
                }

                if (dhcpInfo.dns2 != 0) {
                    dns2 = Formatter.formatIpAddress(dhcpInfo.dns2);
                }
            }
            setDnsServers(dns1, dns2);
        }

        // STUN follows the per-network flag and is sent with the primary account's domain. If the
        // controller chain is incomplete the method returns here, so the ICE setting below is not
        // applied on that run.
        if ((!connectedToWifi && useSTUN3G)
                || (connectedToWifi && useSTUN)) {

            if (mController == null) {
                Log.e(LOG_TAG, "Bad Controller");
                return;
            }

            IUIBaseType.NetLogin nluic = mController.getUIController()
                    .getNetLoginUICBase();
            if (nluic == null) {
                Log.e(LOG_TAG, "Bad UIController");
                return;
            }

            INetLoginUIEvents networkLoginController = nluic.getUICtrlEvents();
            if (networkLoginController == null) {
                Log.e(LOG_TAG, "Bad NetLogin UIController");
                return;
            }

            IAccountReadOnly account = networkLoginController.getPrimaryAccount();
            if(account != null)
                mPrimaryAccountDomain = account.getDomain();

            setStunServer(stunSrv, mPrimaryAccountDomain);
        } else {
            setStunServer("", "");
        }

        // ICE follows the same Wi-Fi or cellular choice as STUN.
        if ((!connectedToWifi && useICE3G)
                || (connectedToWifi && useICE)) {
            setIce(1);
        } else {
            setIce(0);
        }
    }

    /**
     * Converts the media settings to native option values. VAD is sent inverted as noVad and echo
     * cancellation as 200 or 0, while clock rate and gains are parsed from strings and keep the
     * defaults 16000 and 1.0 when a value is null or fails to parse; for example "8000" gives 8000
     * and "x" gives 16000 plus a logged error.
     */
    private void setMediaPreferences() {
        mMediaSettings = mSettings.readMediaSettings(mMediaSettings);

        int noVad = (mMediaSettings.mBoolVad) ? 0 : 1;
        int useQos = (mMediaSettings.mBoolQos) ? 1 : 0;
        int useNoiseReduction = (mMediaSettings.mBoolNoiseReduction) ? 1 : 0;
        int useEchoCancellation = (mMediaSettings.mBoolEchoCancellation) ? 200
                : 0;
        int clockRate = 16000;

        if (mMediaSettings.mStringClockRate != null) {
            try {
                clockRate = Integer.parseInt(mMediaSettings.mStringClockRate);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Invalid clock rate: " + mMediaSettings.mStringClockRate);
            }
        }
        
        // On one device model flagged by Utils, 22050 Hz replaces the configured rate only if
        // AudioRecord reports a valid minimum buffer for mono 16-bit capture at that rate. A
        // negative result means the rate is not usable, and the configured rate is kept.
        if (Utils.isMotorolaAtrix()) {
            // Force a 22050 Hz clock rate on the Atrix when the device accepts it
            if (AudioRecord.getMinBufferSize(22050,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT) < 0) {
                Log.e(LOG_TAG,
                        "Unable to set Atrix sample rate to 22050");
            } else {
                clockRate = 22050;
                Log.i(LOG_TAG, "Forcing Atrix sample rate to "
                        + clockRate);
            }
        }

        float microphoneGain = 1;

        if (mMediaSettings.mStringMicrophoneGain != null) {
            try {
                microphoneGain = Float
                        .parseFloat(mMediaSettings.mStringMicrophoneGain);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Invalid microphone gain: " + mMediaSettings.mStringMicrophoneGain);
            }
        }
        
        float speakerGain = 1;

        if (mMediaSettings.mStringSpeakerGain != null) {
            try {
                speakerGain = Float
                        .parseFloat(mMediaSettings.mStringSpeakerGain);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Invalid speaker gain: " + mMediaSettings.mStringSpeakerGain);
            }
        }
        
        // Halve the microphone gain on Samsung and HTC Evo 4G devices,
        // and the speaker gain on Samsung devices
        boolean isSamsung = Utils.isSamsung();
        boolean isHTCEvo4G = Utils.isHTCEvo4G();
        if (isSamsung || isHTCEvo4G) {
            microphoneGain *= 0.5;
            if (isSamsung) {
                speakerGain *= 0.5;
            }
        }

        Log.e(LOG_TAG, "[Media Options] setMediaPreferences vad " + (1 - noVad) + " qos "
                + useQos + " noiseRed " + useNoiseReduction
                + " echoCancellation " + useEchoCancellation + " clockRate "
                + clockRate + " micGain " + microphoneGain + " spkGain " + speakerGain);

        setMediaOptions(noVad, useQos, useNoiseReduction,
                useEchoCancellation, clockRate, microphoneGain, speakerGain);
    }

    /**
     * Schedules a retry for one account, with a delay that grows by 30000 ms on each consecutive
     * failure: 30000, 60000 and so on up to 600000, after which the next failure starts again at
     * 30000. The previous delay is read from the account's existing ReRegData entry, and that
     * entry is replaced.
     */
    private void startReRegisterTimer(String nickname) {

        long reRegInterval = -1;
        long oldReRegInterval = -1;

        if (mReRegTimers.size() > 0) {
        	synchronized (mReRegTimers) { // Synchronize the list
                try {
                	for( Iterator<ReRegData> it = mReRegTimers.iterator(); it.hasNext(); )
                	{
                		ReRegData reRegIt = it.next();
                		if (nickname.equals(reRegIt.nickname))
                		{
                			oldReRegInterval = reRegIt.reRegisterInterval; /* Get this account's reRegInterval
                			                                                  so we can increase it. */
                			it.remove(); /* Remove old registration timer. */
                			Log.i(LOG_TAG, "Removed reRegTimer size ="+ mReRegTimers.size());
                		}
                	}
                } catch (Exception e) {
                    Log.e(LOG_TAG, "mReRegTimers error " + e);
                }
            }
        }

        ReRegData newTimer = new ReRegData();
        newTimer.nickname = nickname;

        // Traces: with no entry, old is -1 and the delay is 30000; old 570000 gives 600000; old
        // 600000 is not below the limit, so the delay drops back to 30000.
        if (oldReRegInterval <= 0) {
            reRegInterval = DEFAULT_REG_INTERVAL;
        } else if (oldReRegInterval < 600000) { // 10 min
            reRegInterval = oldReRegInterval + DEFAULT_REG_INTERVAL;
        } else
        {
        	reRegInterval = DEFAULT_REG_INTERVAL;
        }
        newTimer.reRegisterInterval = reRegInterval;
        
        synchronized (mReRegTimers) { // Synchronize the list
              mReRegTimers.add(newTimer); /* Add a new reg timer with increased interval. */
        }
        
        Log.d(LOG_TAG, "Account " + nickname
                + " will attempt to register in " + reRegInterval
                + " milliseconds");
        
        // The nickname also travels with a reinit, so if that init fails again, its retry keeps
        // growing the same account's delay.
        if (mInitialized) {
            sendStackHandlerMsg(MSG_DO_REGISTER, nickname, reRegInterval);
        } else {
            sendStackHandlerMsg(MSG_DO_REINIT, nickname, reRegInterval);
        }
    }
    
    /**
     * Drops the account's entry after a successful registration so the next failure starts again
     * at 30000 ms. A delayed message already queued on the stack thread is not withdrawn.
     */
    private void removeReRegisterTimer(String nickname) {
        if (mReRegTimers.size() > 0) {
        	synchronized (mReRegTimers) { // Synchronize the list
                try {
                	
                	for( Iterator<ReRegData> it = mReRegTimers.iterator(); it.hasNext(); )
                	{
                		ReRegData reRegIt = it.next();
                		if (nickname.equals(reRegIt.nickname))
                		{
                			it.remove(); /* Remove old registration timer. */
                			Log.i(LOG_TAG, "Removed reRegTimer " + nickname + " new size ="+ mReRegTimers.size());
                		}
                	}
                } catch (Exception e) {
                    Log.e(LOG_TAG, "mReRegTimers error " + e);
                }
            }
        }
    }

    private void removeAllReRegisterTimers() {
        
        if (mReRegTimers.size() > 0) {
        	synchronized (mReRegTimers) {
                try {
                	mReRegTimers.clear();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "mReRegTimers error " + e);
                }
            }
        }
    }

    /**
     * Maps enabled codecs to fixed per-codec values for the native stack, using the Wi-Fi codec
     * set and ordering flag on Wi-Fi and the other set otherwise; a codec that is not enabled gets
     * 0. The flag swaps G.711u (200/240) with G.729 (240/200) and moves G.711a between 205 and 245
     * and G.722 between 190 and 250, while GSM (220) and iLBC (210) stay fixed.
     */
    private void setCodecs() {
        ISettings.CodecSettings codecSettings = new ISettings.CodecSettings();

        int g711Priority = 0;
        int g711aPriority = 0;
        int gsmPriority = 0;
        int ilbcPriority = 0;
        int g729Priority = 0;
        int g722Priority = 0;

        codecSettings = mSettings.readCodecSettings(codecSettings);

        ConnectivityManager conMgr = (ConnectivityManager) Utils.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

        if (netInfo != null) {
            Log.d(LOG_TAG, "Network type " + netInfo.getType() + " "
                    + netInfo.getTypeName());
        }

        if (netInfo != null
                && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            Log.d(LOG_TAG, "Wifi Codec priority "
                    + codecSettings.mBoolHigherPriorityWifi);

            if (codecSettings.mG711Wifi) {
                if (codecSettings.mBoolHigherPriorityWifi) {
                    g711Priority = 200;
                } else {
                    g711Priority = 240;
                }
            }

            if (codecSettings.mG711aWifi) {
                if (codecSettings.mBoolHigherPriorityWifi) {
                    g711aPriority = 205;
                } else {
                    g711aPriority = 245;
                }
            }

            if (codecSettings.mGSMWifi) {
                gsmPriority = 220;
            }

            if (codecSettings.mILBCWifi) {
                ilbcPriority = 210;
            }

            if (codecSettings.mG729Wifi) {
                if (codecSettings.mBoolHigherPriorityWifi) {
                    g729Priority = 240;
                } else {
                    g729Priority = 200;
                }
            }
            
            if (codecSettings.mG722Wifi) {
                if (codecSettings.mBoolHigherPriorityWifi) {
                    g722Priority = 190;
                } else {
                    g722Priority = 250;
                }
            }
        } else {
            Log.d(LOG_TAG, "Codec priority "
                    + codecSettings.mBoolHigherPriority);

            if (codecSettings.mG711) {
                if (codecSettings.mBoolHigherPriority) {
                    g711Priority = 200;
                } else {
                    g711Priority = 240;
                }
            }

            if (codecSettings.mG711a) {
                if (codecSettings.mBoolHigherPriority) {
                    g711aPriority = 205;
                } else {
                    g711aPriority = 245;
                }
            }
            
            if (codecSettings.mG722) {
                if (codecSettings.mBoolHigherPriority) {
                    g722Priority = 190;
                } else {
                    g722Priority = 250;
                }
            }

            if (codecSettings.mGSM) {
                gsmPriority = 220;
            }

            if (codecSettings.mILBC) {
                ilbcPriority = 210;
            }

            if (codecSettings.mG729) {
                if (codecSettings.mBoolHigherPriority) {
                    g729Priority = 240;
                } else {
                    g729Priority = 200;
                }
            }
        }

        // Example: on Wi-Fi with only G.711u and G.729 enabled and the flag set, this passes 200,
        // 0, 0, 0, 240, 0.
        enableCodecs(g711Priority, g711aPriority, gsmPriority, ilbcPriority,
                g729Priority, g722Priority);
    }
    
    /**
     * Reports the same failure for every enabled account through OnNotRegistered. Each one goes
     * through mRegHandler, notifies observers and, since the code is not 200, gets its own retry
     * timer.
     */
    private void globalRegistraionFailure(int statusCode, String statusText) {
    	ArrayList<IAccountReadOnly> accountList = getAccountList();
        Iterator<IAccountReadOnly> i = accountList.iterator();
        while (i.hasNext()) {
            IAccountReadOnly account = i.next();
            if (account.getAccountStatus() != EAccountStatus.eDisabled) {
                OnNotRegistered(-1, account.getNickname(),
                        statusCode, statusText);
            }
        }
    }

    /**
     * Runs the stack work for each message code on the SipStackThread looper one message at a
     * time, so init, reinit, register, codec and destroy never overlap with each other.
     */
    private class StackHandler extends Handler {
        public StackHandler(Looper looper) {
            super(looper);
            Log.d(LOG_TAG, "StackHandler created");
        }

        public void handleMessage(Message msg) {
            // The nickname is empty for global messages such as init, reinit, codec and watchdog.
            String nickname = (String) msg.obj;

            switch (msg.what) {
            case MSG_DO_DESTROY:
                Log.d(LOG_TAG, "got MSG_DO_DESTROY");
                destroyStack();
                break;

            case MSG_DO_CODEC:
                Log.d(LOG_TAG, "got MSG_DO_CODEC");
                setCodecs();
                break;

            case MSG_DO_REINIT:
                Log.d(LOG_TAG, "got MSG_DO_REINIT - current connection ="
                        + mConnType);
                // Clearing mInitialized first makes callers on other threads, such as
                // startReRegisterTimer, choose a reinit over a register while this runs; all
                // accounts are disabled and the thread waits 500 ms before the fresh init.
                mInitialized = false;
                disableAll();

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Log.e(e);
                }

                // falls through to a fresh MSG_DO_INIT
            case MSG_DO_INIT:

                Log.d(LOG_TAG, "got MSG_DO_INIT - current connection ="
                        + mConnType);

                mInitialized = false;

                // Without usable network every enabled account is reported failed with -999, and
                // the stack is left uninitialized.
                if (checkNetworkConnectivity() >= 0) {
                    Log.d(LOG_TAG, "initializing stack");

                    // The wake lock is taken once per init cycle; logoutAccount releases it and
                    // clears the flag.
                    if (!PARTIAL_WAKE_LOCK_acquired) {
                        Log.d(LOG_TAG,
                                "Acquire PARTIAL_WAKE_LOCK");
                        manage_partial_wake_lock(true);
                        PARTIAL_WAKE_LOCK_acquired = true;
                    }

                    initializeStackGlobalSettings();

                    // 0 marks the stack initialized and adds all enabled accounts. -1 is only
                    // logged. 320010, which the code logs as a STUN resolution error, only
                    // schedules a retry, and any other code is first reported to every enabled
                    // account and then retried.
                    int retval = initStack();
                    if (retval != 0) {
                        if (retval == -1) {
                            Log.d(LOG_TAG,
                                    "Registration already in process");
                        } else if (retval == 320010) {
                            Log.e(LOG_TAG, "STUN resolution error");
                            startReRegisterTimer(nickname);
                        } else {
                            // send event indicating failure to register to the UI
                            Log.e(LOG_TAG, "Registration Failed " + retval);
                            String description = LocalString
                                    .getStr(R.string.tRegManagerErrorDescriptionSIP);
                            globalRegistraionFailure(retval, description);
                            startReRegisterTimer(nickname);
                        }
                    } else {
                        mInitialized = true;
                        
                        
                        Log.d(LOG_TAG, "After init, loginAllActive");
                        loginAllActive();
                    }
                } else {
                    String description = LocalString
                            .getStr(R.string.msgNoNetwork);
                    globalRegistraionFailure(-999, description);
                }
                break;

            case MSG_DO_REGISTER:
                Log.d(LOG_TAG, "got MSG_DO_REGISTER");

                // Adds the named account again only if it still exists and is not disabled, so an
                // account deleted or disabled since the retry was scheduled is skipped.
                ArrayList<IAccountReadOnly> accountList = getAccountList();
                Iterator<IAccountReadOnly> i = accountList.iterator();
                while (i.hasNext()) {
                    IAccountReadOnly account = i.next();
                    if (nickname.equals(account.getNickname()))
                    {
                        if (account.getAccountStatus() != EAccountStatus.eDisabled)
                            addAccount(account);
                    }
                }
                break;

            case MSG_DO_UNREGISTER:
                Log.d(LOG_TAG, "got MSG_DO_UNREGISTER");
                // notify the registration handler before logging out
                Bundle bdl = new Bundle();
                // Observers are told the account is disabled through MSG_UNREGISTERING before
                // logoutAccount deletes it.
                bdl.putString("nickname", nickname);
                Message outMsg = mRegHandler.obtainMessage(MSG_UNREGISTERING,
                        0, 0, "");
                outMsg.setData(bdl);
                mRegHandler.sendMessage(outMsg);

                logoutAccount(nickname);
                break;

            case MSG_DO_WATCHDOG:
                Log.d(LOG_TAG, "got MSG_DO_WATCHDOG");
                // Recording the time here shows the stack thread is alive. Until mDoInitTime, and
                // while no init has run, each tick posts MSG_DO_INIT once the license allows it;
                // if the license controller is not ready yet the tick does nothing. After that,
                // the watchdog cancels itself.
                mLastWatchdog = SystemClock.uptimeMillis();

                if (mDoInitTime > SystemClock.uptimeMillis() && !mRunOnce) {
                    Log.d(LOG_TAG, "running initial init");

                    if(mController == null || mController.getLicenseCtrl() == null || mController.getLicenseCtrl().getEvents() == null)
                        break;
                    // In one build variant flagged by Utils, only that variant's license type
                    // allows the init, and the base license is never checked.
                    if(Utils.isMetaswitch()){
                        if (mController.getLicenseCtrl().getEvents().isLicensed(ELicenseType.eMetaswitchLicense)){

                            Log.d(LOG_TAG, "initial metaswitch init: licensed");
                            mRunOnce = true;
                            sendStackHandlerMsg(MSG_DO_INIT, "", 0);
                        }

                        break;
                    }

                    if (mController.getLicenseCtrl().getEvents().isLicensed(ELicenseType.eBaseLicense)) {
                        Log.d(LOG_TAG, "initial init: licensed");
                        mRunOnce = true;
                        sendStackHandlerMsg(MSG_DO_INIT, "", 0);
                        break;
                    }
                } else {
                    clearInitWatchTimer();
                }
                break;
            default:
                Log.d(LOG_TAG, "Unexpected message " + msg.what);
                break;

            }
        }
    }

    /**
     * Runs on the Timer's thread every 5000 ms. If the stack thread has not handled a watchdog
     * message for more than 60000 ms, it is replaced by a new thread, and a new watchdog message
     * is posted either way; for example, last handled at uptime 100000 and run at 161000 gives a
     * 61000 ms gap, so the thread is recreated.
     */
    class RegistrationWatcherTask extends TimerTask {
        public void run() {
            if (SystemClock.uptimeMillis() - 60000 > mLastWatchdog) {
                Log.e(LOG_TAG, "No watchdog for 60 seconds - very bad");
                destroyStackThread();
                createStackThread();
            }
            sendStackHandlerMsg(MSG_DO_WATCHDOG, "", 0);
        }
    }

    /**
     * Re-applies media, NAT and SIP options to the native stack on the caller's thread; nothing is
     * posted to the stack thread and no reinit is started.
     */
    public void ResetPreferences() {
        Log.d(LOG_TAG, "resetPreferences() ");
        setMediaPreferences();
        setupNatTraversal();
        setupSip();
    }

    /**
     * Handler for Registration events
     */
    private static final int MSG_REGISTERED = 1;
    private static final int MSG_NOT_REGISTERED = 2;
    private static final int MSG_REGISTERING = 3;
    private static final int MSG_UNREGISTERING = 4;

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructed this object. Every observer notification and retry scheduling triggered by a
     * registration event happens on that thread.
     */
    private Handler mRegHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        	String nickname;
            switch (msg.what) {

            case MSG_REGISTERING: {
                Bundle bdl = msg.getData();
                nickname = null;
                if (bdl != null) {
                    nickname = bdl.getString("nickname");
                }
                Log.i(LOG_TAG, "MSG_REGISTERING " + nickname);
                // Reported as trying to register. Only this handler reads MSG_REGISTERING, and
                // nothing in this class posts it.
                fireOnRegStateChange(EAccountStatus.eTryingToRegister, nickname);
            }
                break;

            case MSG_UNREGISTERING: {
                Bundle bdl = msg.getData();
                nickname = null;
                if (bdl != null) {
                    nickname = bdl.getString("nickname");
                }
                Log.i(LOG_TAG, "MSG_UNREGISTERING " + nickname);
                fireOnRegStateChange(EAccountStatus.eDisabled, nickname);
            }
                break;

            case MSG_REGISTERED: {
                int arg1 = msg.arg1;
                int expires = msg.arg2;
                Bundle bdl = msg.getData();
                nickname = null;
                if (bdl != null) {
                    nickname = bdl.getString("nickname");
                }
                Log.i(LOG_TAG, "MSG_REGISTERED expires=" + expires
                        + " nickname=" + nickname);
                // Observers get eRegistered, and then the account's retry entry is removed so its
                // backoff resets.
                fireOnRegistered(nickname, expires);
                removeReRegisterTimer(nickname);
            }
                break;

            case MSG_NOT_REGISTERED: {
                int arg1 = msg.arg1;
                int sipStatusCode = msg.arg2;
                Bundle bdl = msg.getData();
                nickname = null;
                if (bdl != null) {
                    nickname = bdl.getString("nickname");
                }
                String sipStatusText = (String) msg.obj;

                if (sipStatusCode == 408) {
                    Log.d(LOG_TAG,
                            "Registration timeout - think about trying to deal with this...");
                }

                // Example: status 403 with text "Forbidden (x)" is cut to "Forbidden " and then
                // becomes "Forbidden  ( 403 )"; codes outside 0 to 999, such as -999, add no
                // number.
                int prettyPos = sipStatusText.indexOf('(');
                if (prettyPos > 0) {
                    sipStatusText = sipStatusText.substring(0, prettyPos);
                }

                if (sipStatusCode >= 0 && sipStatusCode < 1000) {
                    sipStatusText += " ( " + sipStatusCode + " )";
                }

                // The localized message for the code comes first and the SIP text goes on a second
                // line; when the lookup gives an empty message, only the SIP text is used.
                ESipStatus status = ESipStatus.lookup(sipStatusCode);
                String description = status.getMsg();
                if (description.equals(""))
                    description = sipStatusText;
                else
                    description += "\n" + sipStatusText;

                Log.i(LOG_TAG, "MSG_NOT_REGISTERED " + sipStatusCode + " "
                        + sipStatusText + " nickname=" + nickname);

                fireOnRegError(nickname, sipStatusCode, description);

                // Status 200, which delete sends, reports the account to observers without
                // scheduling a retry; every other code schedules one.
                if (sipStatusCode != 200) {
                    startReRegisterTimer(nickname);
                }
            }
                break;
            default:
                Log.e(LOG_TAG, "Unknown message type");
                break;
            }

        }
    };

    /**
     * Per-account retry state: the nickname and the last delay used, which startReRegisterTimer
     * grows on the next failure.
     */
    public class ReRegData
    {
        private String nickname;
        private long reRegisterInterval;
    }

    /**
     * Posts a failed registration to mRegHandler, which notifies observers and schedules a retry.
     * It is ignored once destroy has set mShuttingDown, and accountId goes into arg1, which the
     * handler does not use.
     */
    public void OnNotRegistered(int accountId, String nickname,
            int statusCode, String statusText) {
        Log.i(LOG_TAG, "OnNotRegistered " + accountId + " " + nickname
                + " status: " + statusCode + " " + statusText);
        
        if( mShuttingDown )
        {
            Log.d(LOG_TAG, "ignoring registration - shutting down");
            return;
        }
        
        Bundle bdl = new Bundle();
        bdl.putString("nickname", nickname);
        Message msg = mRegHandler.obtainMessage(MSG_NOT_REGISTERED, accountId,
                statusCode, statusText);
        msg.setData(bdl);
        mRegHandler.sendMessage(msg);
    }

    /**
     * Posts success to mRegHandler, then asks the stack thread to re-apply codecs for the current
     * network. When license tracking is required, it also reports user@domain of the matching
     * account to a license tracking service.
     */
    public void OnRegistered(int accountId, String nickname, int expires) {
        Log.i(LOG_TAG, "OnRegistered account " + accountId + " " + nickname
                + " expires=" + expires);

        if( mShuttingDown )
        {
            Log.d(LOG_TAG, "ignoring registration - shutting down");
            return;
        }

        Bundle bdl = new Bundle();
        bdl.putString("nickname", nickname);
        Message msg = mRegHandler.obtainMessage(MSG_REGISTERED, accountId,
                expires);
        msg.setData(bdl);
        mRegHandler.sendMessage(msg);

        sendStackHandlerMsg(MSG_DO_CODEC, "", 0);

        if (Utils.isLicenseTrackingRequired()) {

            Log.d(LOG_TAG, "contacting license tracking server");

            ArrayList<IAccountReadOnly> accountList = getAccountList();
            if(accountList != null){
                IAccountReadOnly account = null;
                for(IAccountReadOnly accountI:accountList) {
                    if(accountI.getNickname().equals(nickname)) {
                        account = accountI;
                        break;
                    }
                }

                if(account != null ){
                    String aor = account.getUserName() + "@" + account.getDomain();
                    LicenseTracking.performLicenseTracking(Utils.getContext(),
                            "https://licensing.example/Service/LicensePool.svc/RegisterClientBinding",
                            aor);
                }
            }
            else{
                Log.e(LOG_TAG, "Unable to retrieve account list");
            }
        }
    }

    /**
     * Observer registration and notification go straight to the synchronized delegate below.
     */
    @Override
    public void attachObserver(INetLoginUIObserver a_observer) {
        m_observableRegAdapter.attachObserver(a_observer);
    }

    @Override
    public void detachObserver(INetLoginUIObserver a_observer) {
        m_observableRegAdapter.detachObserver(a_observer);
    }

    @Override
    public void notifyObserver(INotificationAction<INetLoginUIObserver> aAction) {
        m_observableRegAdapter.notifyObserver(aAction);
    }

    private SyncObservableDelegate<INetLoginUIObserver> m_observableRegAdapter = new SyncObservableDelegate<INetLoginUIObserver>();

    /**
     * For each observer, finds the account by nickname in a fresh copy of the account list and
     * reports the given status with code 0. An unknown nickname is logged and skipped, and any
     * throwable from the lookup or the observer is caught and logged.
     */
    void fireOnRegStateChange(final EAccountStatus newStatus, final String nickname) {

        notifyObserver(new INotificationAction<INetLoginUIObserver>() {

            @Override
            public void execute(INetLoginUIObserver a_observer) {
                try {
                    ArrayList<IAccountReadOnly> accountList = getAccountList();
                    if(accountList != null){
                        IAccountReadOnly account = null;
                        for(IAccountReadOnly accountI:accountList) {
                            if(accountI.getNickname().equals(nickname)) {
                                account = accountI;
                                break;
                            }
                        }

                        if(account == null ){
                            Log.e(LOG_TAG, "Unable to find info on account " + nickname);
                            return;
                        }

                        a_observer.onAccountStatusChanged(account, newStatus, 0, "");
                    }
                    else{
                        Log.e(LOG_TAG, "Unable to retrieve account list");
                    }
                } catch (Throwable e) {
                    Log.e(LOG_TAG, "onRegistrationStatusChange throwed exception " + e);
                }
            }
        });
    }

    /**
     * Reports eRegistered with code 200; the expires value is logged by the caller but not passed
     * to observers.
     */
    void fireOnRegistered(final String nickname, final int expires) {
        notifyObserver(new INotificationAction<INetLoginUIObserver>() {
            @Override
            public void execute(INetLoginUIObserver a_observer) {
                try {
                    ArrayList<IAccountReadOnly> accountList = getAccountList();
                    if(accountList != null){
                        IAccountReadOnly account = null;
                        for(IAccountReadOnly accountI:accountList) {
                            if(accountI.getNickname().equals(nickname)) {
                                account = accountI;
                                break;
                            }
                        }

                        if(account == null ){
                            Log.e(LOG_TAG, "Unable to find info on account " + nickname);
                            return;
                        }

                        a_observer.onAccountStatusChanged(account, EAccountStatus.eRegistered, 200, "");
                    }
                    else{
                        Log.e(LOG_TAG, "Unable to retrieve account list");
                    }
                } catch (Throwable e) {
                    Log.e(LOG_TAG, "fireOnRegistered throwed exception " + e);
                }
            }
        });
    }

    /**
     * Reports eRegistrationFailed with the given code and text. A null or empty nickname matches
     * the primary account, whichever comes first in the list, so failures with no account name
     * still reach one account.
     */
    void fireOnRegError(final String nickname, final int error, final String statusText) {

        notifyObserver(new INotificationAction<INetLoginUIObserver>() {

            @Override
            public void execute(INetLoginUIObserver a_observer) {
                try {
                    ArrayList<IAccountReadOnly> accountList = getAccountList();
                    if(accountList != null){
                        IAccountReadOnly account = null;
                        for(IAccountReadOnly accountI:accountList) {
                            if((nickname == null || nickname.length() == 0) && accountI.isPrimary()) {
                                account = accountI;
                                break;
                            }
                            if(accountI.getNickname().equals(nickname)) {
                                account = accountI;
                                break;
                            }
                        }

                        if (account == null) {
                            Log.e(LOG_TAG, "Unable to find info on account " + nickname);
                            return;
                        }

                        a_observer.onAccountStatusChanged(account, EAccountStatus.eRegistrationFailed, error,
                                                                statusText);
                    }
                    else{
                        Log.e(LOG_TAG, "Unable to retrieve account list");
                    }
                } catch (Throwable t) {
                    Log.e(LOG_TAG, "OnRegError  throwed exception - " + t);
                }

            }
        });
    }

    /**
     * Returns 0 when registration may go ahead and -1 otherwise. Wi-Fi is always allowed, and
     * other connected networks only when mBoolAllow3gCall is on; the slow-subtype check only logs.
     * With no network, or a network that is not connected, every enabled account is also reported
     * failed. Example: connected mobile data with the setting off returns -1 without any failure
     * report.
     */
    public int checkNetworkConnectivity() {

        String activeNetworkType = new String();
        int activeNetworkTypeInt = -1;

        String activeNetworkSubtype = new String();
        int activeNetworkSubtypeInt = -1;

        int retval = 0;

        ConnectivityManager conMgr = (ConnectivityManager) Utils.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo != null) {
            if (!netInfo.isConnected()) {
                Log.e(LOG_TAG, "Network is not connected");
                activeNetworkType = new String("none");
                activeNetworkSubtype = new String("none");
                retval = -1;

                globalRegistraionFailure(retval, LocalString.getStr(R.string.tNoDataNetworkAvailable));

                if (netInfo.isAvailable()) {
                    
                    Log.d(LOG_TAG,
                            "Network is disconnected, but is available");
                }
            } else {
                activeNetworkType = netInfo.getTypeName();
                activeNetworkTypeInt = netInfo.getType();
                activeNetworkSubtype = netInfo.getSubtypeName();
                activeNetworkSubtypeInt = netInfo.getSubtype();

                if (activeNetworkTypeInt == ConnectivityManager.TYPE_WIFI) {
                    
                    Log.d(LOG_TAG, "Wifi network - ok to register");
                } else {
                    
                    mCallSettings = mSettings.readCallSettings(mCallSettings);
                    
                    if (mCallSettings.mBoolAllow3gCall) {
                        /**
                         * 1 GPRS, 2 EDGE, 4 CDMA, 7 1xRTT
                         */
                        
                        if (activeNetworkSubtypeInt == TelephonyManager.NETWORK_TYPE_1xRTT
                                || activeNetworkSubtypeInt == TelephonyManager.NETWORK_TYPE_CDMA
                                || activeNetworkSubtypeInt == TelephonyManager.NETWORK_TYPE_EDGE
                                || activeNetworkSubtypeInt == TelephonyManager.NETWORK_TYPE_GPRS) {
                            Log.d(LOG_TAG,
                                    "Cellular network below 3G speeds - ok to register");
                        }
                    } else {
                        Log.d(LOG_TAG,
                                "Connected to cellular network, but allow3g is disabled");
                        retval = -1;
                    }
                }
            }
        } else {
            Log.d(LOG_TAG, "No network connectivity");
            retval = -1;

            globalRegistraionFailure(retval, LocalString.getStr(R.string.tNoDataNetworkAvailable));
        }

        Log.d(LOG_TAG, "[Network Type] " + activeNetworkTypeInt + "-"
                + activeNetworkType + " Network Subtype "
                + activeNetworkSubtypeInt + "-" + activeNetworkSubtype);

        return retval;
    }

    /**
     * Returns the first non-loopback address in interface enumeration order, which may be IPv6 or
     * link-local since nothing filters them. Returns an empty string when there is no such address
     * or enumeration fails.
     */
    private String getLocalIp() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        // first non-loopback address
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
     * Creates the thread and handler only when missing, so repeated calls reuse the same thread.
     */
    private void createStackThread() {
        Log.d(LOG_TAG, "createStackThread()");
        if (null == handlerThread) {
            handlerThread = new HandlerThread("SipStackThread");
            handlerThread.start();
        }

        if (null == stackHandler)
            stackHandler = new StackHandler(handlerThread.getLooper());
    }

    /**
     * Quitting the looper drops any messages still queued, such as delayed retries. Both
     * references are cleared so the next sendStackHandlerMsg builds a new thread.
     */
    private void destroyStackThread() {
        Log.d(LOG_TAG, "destroyStackThread()");
        handlerThread.quit();
        handlerThread = null;
        stackHandler = null;
    }

    /**
     * Wake locks are reference counted by default, so every acquire needs its own release; callers
     * use PARTIAL_WAKE_LOCK_acquired to keep the two paired.
     */
    private void manage_partial_wake_lock(boolean toAcquire) {

        if (toAcquire) {
            if (mWakelock == null)
            {
                mWakelock = ((PowerManager)(Utils.getContext().getSystemService(Context.POWER_SERVICE))).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                              "keepCPUalive");
            }
            mWakelock.acquire();
        } else {
            if (mWakelock != null)
                mWakelock.release();
        }

        
    }
    
    /**
     * Returns a shallow copy of the controller's account list, so callers can iterate while
     * accounts change. Returns null when any link of the controller chain is missing.
     */
    private ArrayList<IAccountReadOnly>  getAccountList(){
        
        if (mController == null) {
            Log.e(LOG_TAG, "Bad Controller");
            return null;
        }

        IUIBaseType.NetLogin nluic = mController.getUIController()
                .getNetLoginUICBase();
        if (nluic == null) {
            Log.e(LOG_TAG, "Bad UIController");
            return null;
        }

        INetLoginUIEvents networkLoginController = nluic.getUICtrlEvents();
        if (networkLoginController == null) {
            Log.e(LOG_TAG, "Bad NetLogin UIController");
            return null;
        }
        
        ArrayList<IAccountReadOnly> accountList = networkLoginController
                .getAccounts();
        return (ArrayList<IAccountReadOnly>)accountList.clone();
    }

}
