/*
 * Builds the application's real controllers and drives their life cycle as one unit. The
 * constructor creates each one through add(), which records it in mCtrls. The order of the add()
 * calls is therefore the order in which controllers are started and made ready, and the reverse of
 * the order in which they are destroyed. After creating them, it publishes itself through
 * Controllers and Observables, starts every controller, then makes every one ready. shutDown()
 * fires a shutting-down event, destroys the controllers, calls destroy on Observables and
 * Controllers, and releases the DTMF tone generator. The remaining methods hand out controllers by
 * interface type, place an intercepted call and play DTMF tones.
 */
package com.lanvino.common.controller;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;

import com.lanvino.common.controller.accounts.AccountsCtrl;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.airwatch.AirWatchController;
import com.lanvino.common.controller.airwatch.IAirWatchController;
import com.lanvino.common.controller.airwatch.IAirWatchControllerObserver;
import com.lanvino.common.controller.analytics.AnalyticsController;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlObserver;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.callhead.CallHeadController;
import com.lanvino.common.controller.callhead.ICallHeadCtrlActions;
import com.lanvino.common.controller.callhead.ICallHeadCtrlObserver;
import com.lanvino.common.controller.callmanagement.CallManagementController;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlEvents;
import com.lanvino.common.controller.callmonitor.CallMonitorController;
import com.lanvino.common.controller.callmonitor.ICallMonitorActions;
import com.lanvino.common.controller.callmonitor.blf.BusyLampFieldController;
import com.lanvino.common.controller.callmonitor.sca.SharedCallAppearanceController;
import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.commlog.broadworks.BroadWorksCommLogController;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.contact.buddy.BuddyController;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.bw.BWContactController;
import com.lanvino.common.controller.contact.discovery.ContactDiscoveryController;
import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlActions;
import com.lanvino.common.controller.contact.genband.GenbandContactCtrl;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlObserver;
import com.lanvino.common.controller.contact.ldap.LdapContactController;
import com.lanvino.common.controller.contact.local.ContactsController;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.dialog.DialogController;
import com.lanvino.common.controller.dialog.IDialogCtrlActions;
import com.lanvino.common.controller.dialog.IDialogCtrlObserver;
import com.lanvino.common.controller.featurex.FeatureXController;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.ImController;
import com.lanvino.common.controller.image.IImageCtrlActions;
import com.lanvino.common.controller.image.IImageCtrlObserver;
import com.lanvino.common.controller.image.ImageController;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.controller.license.LicenseController;
import com.lanvino.common.controller.migrate.IMigrateCtrlActions;
import com.lanvino.common.controller.migrate.IMigrateCtrlObserver;
import com.lanvino.common.controller.migrate.MigrateCtrl;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.network.NetworkController;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.PresenceController;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.push.IPushCtrlObserver;
import com.lanvino.common.controller.push.PushController;
import com.lanvino.common.controller.rcomm.capability.IRcsCapabilityCtrlActions;
import com.lanvino.common.controller.rcomm.capability.IRcsCapabilityCtrlObserver;
import com.lanvino.common.controller.rcomm.capability.RcsCapabilityController;
import com.lanvino.common.controller.rcomm.filetransfer.FileTransferController;
import com.lanvino.common.controller.rcomm.filetransfer.IFileTransferCtrlActions;
import com.lanvino.common.controller.rcomm.filetransfer.IFileTransferCtrlObserver;
import com.lanvino.common.controller.rcomm.provisioning.IRcsProvisioningCtrlActions;
import com.lanvino.common.controller.rcomm.provisioning.IRcsProvisioningCtrlObserver;
import com.lanvino.common.controller.rcomm.provisioning.RcsProvisioningController;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver;
import com.lanvino.common.controller.remotedebug.RemoteDebugController;
import com.lanvino.common.controller.remotesync.RemoteSyncController;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.bw.BWServiceMgtController;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.ssm.SsmController;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.controller.video.VideoController;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uicf.IRCLifeTimeObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Top-level controller. It creates every real controller, publishes them through Controllers and
 * Observables, then starts them (onStartCtrl, where they look each other up and attach their
 * observers) and makes them ready (onReadyCtrl), both in creation order. shutDown() destroys them
 * in reverse order.
 */
public class Controller extends RCtrlBase<IControllerObserver, IController> implements IController
{
    private static final String LOG_TAG = "Controller";

    private final Context mContext;
    /**
     * Life-time event source returned by getLifeTimeObservable(). shutDown() fires its
     * shutting-down event before any controller is destroyed.
     */
    private final RealCtrlCtor mLifeTime = new RealCtrlCtor();
    /**
     * Every controller added in the constructor, in creation order. Three of them
     * (BusyLampFieldController, SharedCallAppearanceController and CollaborationController) are
     * held only here. They go through start, ready and destroy in this list like the rest but have
     * no field or getter.
     */
    private final List<RCtrlBase<?, ?>> mCtrls = new ArrayList<RCtrlBase<?, ?>>();
    /**
     * Set by the first shutDown(). A second call logs an error and returns without tearing
     * anything down again.
     */
    private boolean mShutDown;

    /**
     * These fields are package-private, so code in the same package can reach the concrete
     * controllers. The getters below return them only through their IRealCtrlBase interfaces.
     */
    final SettingsCtrl mSettingsCtrl;
    final NetworkController mNetworkCtrl;
    final LicenseController mLicenseCtrl;
    final BillingCtrl mBillingCtrl;
    final AccountsCtrl mAccountsCtrl;
    final PhoneController mPhoneCtrl;
    final VideoController mVideoCtrl;
    final PresenceController mPresenceCtrl;
    final ProvisioningCtrl mProvisioningCtrl;
    final ContactsController mContactsCtrl;
    final BuddyController mBuddyCtrl;
    final ImController mImCtrl;
    final FileTransferController mFileTransferCtrl;
    final RcsProvisioningController mRcsProvisioningCtrl;
    final GenbandContactCtrl mGenbandContactCtrl;
    final BWContactController mBWContactCtrl;
    final LdapContactController mLdapContactCtrl;
    final LocalCallLogController mLocalCommLogCtrl;
    final BroadWorksCommLogController mBroadWorksCommLogCtrl;
    final DialogController mDialogCtrl;
    final CallHeadController mCallHeadCtrl;
    final PushController mPushCtrl;
    final MigrateCtrl mMigrateCtrl;
    final RemoteDebugController mRemoteDebugCtrl;
    final RemoteSyncController mRemoteSyncCtrl;
    final CallManagementController mCallManagementCtrl;
    final CallMonitorController mCallMonitorCtrl;
    final ContactDiscoveryController mContactDiscoveryCtrl;
    final ImageController mImageCtrl;
    final NabSyncController mNabSyncCtrl;
    final BWServiceMgtController mBWServiceMgtCtrl;
    final RcsCapabilityController mRcsCapabilityCtrl;
    final AirWatchController mAirWatchCtrl;
    final AnalyticsController mAnalyticsCtrl;
    final SsmController mSsmCtrl;
    final FeatureXController mFeatureXCtrl;

    /**
     * Built with the controller at volume 75 on the DTMF stream. playDTMF starts tones on it and
     * mStopToneTask stops them.
     */
    private ToneGenerator mToneGenerator;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the Controller, so
     * mStopToneTask runs on that thread.
     */
    private final Handler mToneHandler = new Handler();
    private final Runnable mStopToneTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs 30 ms after the latest playDTMF press. shutDown() removes a pending run before
            // it releases the generator and sets it to null.
            mToneGenerator.stopTone();
        }
    };

    /**
     * Creation, publishing, start and ready all happen inside this constructor. When it returns
     * normally, every controller has been made ready.
     */
    public Controller(Context context)
    {
        Log.d(LOG_TAG, "Controller Constructor");
        mContext = context;

        // The order here matters: onStartCtrl, onReadyCtrl and onDestroyCtrl follow the order of
        // these add() calls, not the order of the field declarations. For instance,
        // FileTransferController starts after RcsCapabilityController although its field is
        // declared earlier. SettingsCtrl is added first, so it is started first and destroyed
        // last.
        mSettingsCtrl = add(new SettingsCtrl(context));
        mNetworkCtrl = add(new NetworkController());
        // Controllers given this receive the Controller while it is still being constructed. Their
        // constructors run before Controllers.create and before any controller is started, and the
        // fields assigned after them are still null at that moment.
        mLicenseCtrl = add(new LicenseController(this));
        mBillingCtrl = add(new BillingCtrl(this));
        mAccountsCtrl = add(new AccountsCtrl());
        mPhoneCtrl = add(new PhoneController(this));
        mVideoCtrl = add(new VideoController());
        mPresenceCtrl = add(new PresenceController());
        mProvisioningCtrl = add(new ProvisioningCtrl(this));
        mContactsCtrl = add(new ContactsController());
        mBuddyCtrl = add(new BuddyController());
        mImCtrl = add(new ImController(this));
        mGenbandContactCtrl = add(new GenbandContactCtrl());
        mBWContactCtrl = add(new BWContactController());
        mLdapContactCtrl = add(new LdapContactController());
        mLocalCommLogCtrl = add(new LocalCallLogController(this));
        mBroadWorksCommLogCtrl = add(new BroadWorksCommLogController(this));
        mDialogCtrl = add(new DialogController());
        mCallHeadCtrl = add(new CallHeadController());
        mPushCtrl = add(new PushController());
        mMigrateCtrl = add(new MigrateCtrl(context));
        mRemoteDebugCtrl = add(new RemoteDebugController());
        mRemoteSyncCtrl = add(new RemoteSyncController());
        mCallManagementCtrl = add(new CallManagementController(this));
        mCallMonitorCtrl = add(new CallMonitorController(this));
        // Not kept in a field; this controller takes part in the life cycle only through mCtrls.
        add(new BusyLampFieldController());
        add(new SharedCallAppearanceController());
        mContactDiscoveryCtrl = add(new ContactDiscoveryController(this));
        mBWServiceMgtCtrl = add(new BWServiceMgtController(this));
        mRcsCapabilityCtrl = add(new RcsCapabilityController());
        mFileTransferCtrl = add(new FileTransferController());
        mRcsProvisioningCtrl = add(new RcsProvisioningController());
        add(new CollaborationController());
        mImageCtrl = add(new ImageController());
        mNabSyncCtrl = add(new NabSyncController());
        mAirWatchCtrl = add(new AirWatchController());
        mAnalyticsCtrl = add(new AnalyticsController());
        mSsmCtrl = add(new SsmController(this));
        mFeatureXCtrl = add(new FeatureXController(this));

        // Published before any controller starts: onStartCtrl code reaches others through them.
        Controllers.create(this);
        Observables.create(this);

        // All 39 controllers are started before any is made ready, so onReadyCtrl code runs only
        // after every controller has passed onStartCtrl. Unlike in onDestroyCtrl, a
        // RuntimeException thrown here propagates out of the constructor.
        onStartCtrl(this, context);
        onReadyCtrl();

        // Logged once per construction, after every controller is ready.
        Log.d(LOG_TAG, "[General info] Application name  : " + Utils.getApplicationName());
        Log.d(LOG_TAG, "[General info] Version           : " + Utils.getFullVersion());
        Log.d(LOG_TAG, "[General info] Device Model      : " + Utils.getDeviceModel());
    }

    /**
     * Records ctrl in mCtrls and returns it unchanged, so a field can be assigned and the
     * controller listed in one expression. The type parameter keeps the concrete class for the
     * field.
     */
    private <T extends RCtrlBase<?, ?>> T add(T ctrl)
    {
        mCtrls.add(ctrl);
        return ctrl;
    }

    /**
     * Starts every real controller, in creation order.
     */
    @Override
    public void onStartCtrl(IController controller, Context context)
    {
        // Each controller receives the given controller and context; the constructor passes this
        // as the controller. Every controller is started after all controllers before it in the
        // list.
        for (RCtrlBase<?, ?> ctrl : mCtrls)
        {
            ctrl.onStartCtrl(controller, context);
        }
    }

    @Override
    public void onReadyCtrl()
    {
        // Same order as onStartCtrl. When called from the constructor, this runs only after every
        // controller has been started.
        for (RCtrlBase<?, ?> ctrl : mCtrls)
        {
            ctrl.onReadyCtrl();
        }
    }

    /**
     * Destroys every real controller, in reverse creation order.
     */
    @Override
    public void onDestroyCtrl()
    {
        // Reverse order over 39 entries: index 38 (FeatureXController) is destroyed first and
        // index 0 (SettingsCtrl) last. Each controller is therefore destroyed before the ones
        // created ahead of it.
        for (int i = mCtrls.size() - 1; i >= 0; i--)
        {
            // A RuntimeException from one controller is logged and the loop continues, so the
            // controllers created before it are still destroyed. Throwables that are not
            // RuntimeExceptions are not caught here.
            try
            {
                mCtrls.get(i).onDestroyCtrl();
            } catch (RuntimeException e)
            {
                Log.e(LOG_TAG, "onDestroyCtrl failed for " + mCtrls.get(i).getClass().getSimpleName(), e);
            }
        }
    }

    /**
     * Life-time events of the real controllers; the UI controller listens here and closes the UI
     * controllers when the controllers shut down.
     */
    public IRCFireBase<IRealCtrlCtorEvents, IRCLifeTimeObserver> getLifeTimeObservable()
    {
        // Always returns the single mLifeTime instance created with this Controller.
        return mLifeTime;
    }

    @Override
    public void shutDown()
    {
        Log.d(LOG_TAG, "shutDown()");
        if (mShutDown)
        {
            Log.e(LOG_TAG, "second controller shutdown");
            return;
        }
        // Set before any teardown step, so a shutDown() re-entered from a life-time listener or
        // from a controller's onDestroyCtrl stops at the guard above.
        mShutDown = true;
        // Fired first, while every controller is still alive, so listeners react before any
        // onDestroyCtrl runs.
        mLifeTime.getEvents().fireOnRCShuttingDown(this);
        onDestroyCtrl();
        // Observables and Controllers are destroyed only after every controller's onDestroyCtrl
        // has run. This reverses construction, where they were created before any controller
        // started.
        Observables.destroy();
        Controllers.destroy();
        // The generator exists only if playDTMF was called. The pending stop is removed first, so
        // it does not run against a generator that has been released and set to null.
        if (mToneGenerator != null)
        {
            mToneHandler.removeCallbacks(mStopToneTask);
            mToneGenerator.release();
            mToneGenerator = null;
        }
    }

    @Override
    public IController getEvents()
    {
        // The Controller serves as its own events interface.
        return this;
    }

    @Override
    public Context getContext()
    {
        // The context exactly as passed to the constructor.
        return mContext;
    }

    @Override
    public void callIntercepted(String numberToDial)
    {
        Log.d(LOG_TAG, "callIntercepted");
        // Places a Generic call to the intercepted number, passing empty strings for the other two
        // text arguments.
        mPhoneCtrl.call(numberToDial, "", "", CallData.ECallType.Generic);
    }

    @Override
    public void playDTMF(int tone)
    {
        // Created on the first call, and created again if shutDown() has released it; 75 is the
        // volume on the DTMF stream.
        if (mToneGenerator == null)
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 75);
        // Each press cancels the pending stop and schedules a new one 30 ms out. For example,
        // presses at 0 and 20 ms stop the tone at 50 ms.
        mToneHandler.removeCallbacks(mStopToneTask);
        mToneHandler.postDelayed(mStopToneTask, 30);
        // The tone starts after its stop is scheduled. The scheduling happens on the calling
        // thread, while the stop runs on mToneHandler's thread.
        mToneGenerator.startTone(tone);
    }

    @Override
    public void handleVolumeChange(int stream, int volume)
    {
        // Only logs the new volume; no controller is told of the change here.
        Log.d(LOG_TAG, "Volume of stream " + stream + " changed to " + volume);
    }

    /**
     * Each getter returns the controller created in the constructor, typed as IRealCtrlBase of its
     * observer and its actions or events interface. BWContactController, LdapContactController,
     * RemoteSyncController, SsmController and FeatureXController have fields but no getter in this
     * class.
     */
    @Override
    public IRealCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> getSettingsCtrl()
    {
        return mSettingsCtrl;
    }

    @Override
    public IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> getNetworkCtrl()
    {
        return mNetworkCtrl;
    }

    @Override
    public IRealCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions> getLicenseCtrl()
    {
        return mLicenseCtrl;
    }

    @Override
    public IRealCtrlBase<IBillingCtrlObserver, IBillingCtrlActions> getBillingCtrl()
    {
        return mBillingCtrl;
    }

    @Override
    public IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> getAccountsCtrl()
    {
        return mAccountsCtrl;
    }

    @Override
    public IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> getPhoneCtrl()
    {
        return mPhoneCtrl;
    }

    @Override
    public IRealCtrlBase<IVideoCtrlObserver, IVideoCtrlEvents> getVideoCtrl()
    {
        return mVideoCtrl;
    }

    @Override
    public IRealCtrlBase<IPresenceCtrlObserver, IPresenceCtrlEvents> getPresenceCtrl()
    {
        return mPresenceCtrl;
    }

    @Override
    public IRealCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions> getProvisioningCtrl()
    {
        return mProvisioningCtrl;
    }

    @Override
    public IRealCtrlBase<IContactsCtrlObserver, IContactsCtrlEvents> getContactsCtrl()
    {
        return mContactsCtrl;
    }

    @Override
    public IRealCtrlBase<IBuddyCtrlObserver, IBuddyCtrlEvents> getBuddyCtrl()
    {
        return mBuddyCtrl;
    }

    @Override
    public IRealCtrlBase<IImCtrlObserver, IImCtrlEvents> getImCtrl()
    {
        return mImCtrl;
    }

    @Override
    public IRealCtrlBase<IGenbandContactCtrlObserver, IGenbandContactCtrlEvents> getGenbandContactCtrl()
    {
        return mGenbandContactCtrl;
    }

    @Override
    public IRealCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> getLocalCommLogCtrl()
    {
        return mLocalCommLogCtrl;
    }

    @Override
    public IRealCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> getBroadWorksCommLogCtrl()
    {
        return mBroadWorksCommLogCtrl;
    }

    @Override
    public IRealCtrlBase<IDialogCtrlObserver, IDialogCtrlActions> getDialogCtrl()
    {
        return mDialogCtrl;
    }

    @Override
    public IRealCtrlBase<ICallHeadCtrlObserver, ICallHeadCtrlActions> getCallHeadCtrl()
    {
        return mCallHeadCtrl;
    }

    @Override
    public IRealCtrlBase<IPushCtrlObserver, IPushCtrlActions> getPushCtrl()
    {
        return mPushCtrl;
    }

    @Override
    public IRealCtrlBase<IMigrateCtrlObserver, IMigrateCtrlActions> getMigrateCtrl()
    {
        return mMigrateCtrl;
    }

    @Override
    public IRealCtrlBase<IRemoteDebugCtrlObserver, IRemoteDebugCtrlActions> getRemoteDebugCtrl()
    {
        return mRemoteDebugCtrl;
    }

    @Override
    public IRealCtrlBase<?, ICallManagementCtrlEvents> getCallManagementCtrl()
    {
        // The observer type is a wildcard, so callers get this controller's events interface
        // without a fixed observer type, as with the other getters declared with ?.
        return mCallManagementCtrl;
    }

    @Override
    public IRealCtrlBase<?, ICallMonitorActions> getCallMonitorCtrl()
    {
        return mCallMonitorCtrl;
    }

    @Override
    public IRealCtrlBase<?, IContactDiscoveryCtrlActions> getContactDiscoveryCtrl()
    {
        return mContactDiscoveryCtrl;
    }

    @Override
    public IRealCtrlBase<IImageCtrlObserver, IImageCtrlActions> getImageCtrl()
    {
        return mImageCtrl;
    }

    @Override
    public IRealCtrlBase<NabSyncController.INabSyncCtrlObserver, NabSyncController> getNabSyncCtrl()
    {
        // Unlike most getters, the second type argument here is the concrete NabSyncController
        // class rather than an interface.
        return mNabSyncCtrl;
    }

    @Override
    public IRealCtrlBase<?, IBWServiceMgtCtrlActions> getBWServiceMgtCtrl()
    {
        return mBWServiceMgtCtrl;
    }

    @Override
    public IRealCtrlBase<IRcsCapabilityCtrlObserver, IRcsCapabilityCtrlActions> getRcsCapabilityCtrl()
    {
        return mRcsCapabilityCtrl;
    }

    @Override
    public IRealCtrlBase<IFileTransferCtrlObserver, IFileTransferCtrlActions> getFileTransferCtrl()
    {
        return mFileTransferCtrl;
    }

    @Override
    public IRealCtrlBase<IRcsProvisioningCtrlObserver, IRcsProvisioningCtrlActions> getRcsProvisioningCtrl()
    {
        return mRcsProvisioningCtrl;
    }

    @Override
    public IRealCtrlBase<IAirWatchControllerObserver, IAirWatchController> getAirWatchCtrl()
    {
        // The second type argument is IAirWatchController itself, the controller's own interface.
        return mAirWatchCtrl;
    }

    @Override
    public IRealCtrlBase<IAnalyticsCtrlObserver, IAnalyticsCtrlActions> getAnalyticsCtrl()
    {
        return mAnalyticsCtrl;
    }
}
