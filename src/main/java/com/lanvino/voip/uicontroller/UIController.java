/*
 * Holds one instance of each specific UI controller, builds them in the constructor, records them
 * in mUiCtrls in creation order and returns them through typed getters. Once attachRToCobserver
 * has run, each real-controller creation or shutdown event goes to every UI controller in that
 * list. Shutdown of the top-level Controller leads to close(), which shuts the list down in
 * reverse and unregisters the call-intercept receiver. The hub also tracks the main activity and
 * its reported state, holds notices per id until that activity is running, and forwards screen
 * states and DTMF to their owners.
 */
package com.lanvino.voip.uicontroller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Pair;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.IRCLifeTimeObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.CallInterceptBroadcastReceiver;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.accounts.AccountsUiCtrl;
import com.lanvino.voip.uicontroller.airwatch.AirWatchUiController;
import com.lanvino.voip.uicontroller.airwatch.IAirWatchUiController;
import com.lanvino.voip.uicontroller.airwatch.IAirWatchUiControllerObserver;
import com.lanvino.voip.uicontroller.analytics.AnalyticsUiCtrl;
import com.lanvino.voip.uicontroller.analytics.IAnalyticsUiCtrlActions;
import com.lanvino.voip.uicontroller.billing.BillingUiCtrl;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlActions;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlObserver;
import com.lanvino.voip.uicontroller.callhead.CallHeadUiCtrl;
import com.lanvino.voip.uicontroller.calllog.CallLogUiCtrl;
import com.lanvino.voip.uicontroller.callmanagement.CallManagementUICtrl;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlActions;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.buddy.BuddyUICtrl;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.genband.GenbandContactUICtrl;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.ContactsUICtrl;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.dialog.DialogUiCtrl;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.e911.E911AddressManagementUICtrl;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlActions;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.im.IImUICtrlObserver;
import com.lanvino.voip.uicontroller.im.ImUICtrl;
import com.lanvino.voip.uicontroller.im.rogers.ISmsSyncUICtrlEvents;
import com.lanvino.voip.uicontroller.im.rogers.SmsSyncUICtrl;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.image.IImageUICtrlObserver;
import com.lanvino.voip.uicontroller.image.ImageUICtrl;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlObserver;
import com.lanvino.voip.uicontroller.license.LicenseUiCtrl;
import com.lanvino.voip.uicontroller.more_tab.IMoreTabUiCtrlEvents;
import com.lanvino.voip.uicontroller.more_tab.IMoreTabUiCtrlObserver;
import com.lanvino.voip.uicontroller.more_tab.MoreTabUiCtrl;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlActions;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlObserver;
import com.lanvino.voip.uicontroller.nabsync.NabSyncUICtrl;
import com.lanvino.voip.uicontroller.phone.PhoneUICtrl;
import com.lanvino.voip.uicontroller.presence.IPresenceUIActions;
import com.lanvino.voip.uicontroller.presence.IPresenceUIObserver;
import com.lanvino.voip.uicontroller.presence.PresenceUICtrl;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserver;
import com.lanvino.voip.uicontroller.provisioning.ProvisioningUiCtrl;
import com.lanvino.voip.uicontroller.push.IPushUiCtrlActions;
import com.lanvino.voip.uicontroller.push.PushUiCtrl;
import com.lanvino.voip.uicontroller.rcomm.provisioning.IRcsProvisioningUICtrlActions;
import com.lanvino.voip.uicontroller.rcomm.provisioning.IRcsProvisioningUICtrlObserver;
import com.lanvino.voip.uicontroller.rcomm.provisioning.RcsProvisioningUICtrl;
import com.lanvino.voip.uicontroller.remotedebug.IRemoteDebugUICtrlActions;
import com.lanvino.voip.uicontroller.remotedebug.IRemoteDebugUICtrlObserver;
import com.lanvino.voip.uicontroller.remotedebug.RemoteDebugUiCtrl;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.settings.SettingsUiCtrl;
import com.lanvino.voip.uicontroller.statusbar.NotificationsUiController;
import com.lanvino.voip.uicontroller.tab.SimpleNotification;
import com.lanvino.voip.uicontroller.webview.IWebViewUICtrlEvents;
import com.lanvino.voip.uicontroller.webview.WebViewUICtrl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The UI-controller hub. BriaVoipService creates it after the Controller; it creates the specific
 * UI controllers in the order their constructors need, passes the real controllers' life-time
 * events on to them and closes them when the controllers shut down (or on close()).
 */
public class UIController implements IUIController, IRCLifeTimeObserver
{
    private static final String LOG_TAG = "UIController";

    /**
     * Passed to every specific UI controller. onRCShuttingDown compares against it by identity to
     * decide when to close the hub.
     */
    private final Controller mController;
    /**
     * Every UI controller actually created, in creation order; the two optional ones are present
     * only when created. Forward iteration drives life-time events and reverse iteration drives
     * shutdown.
     */
    private final List<SpecUICtrl<?, ?, ?>> mUiCtrls = new ArrayList<SpecUICtrl<?, ?, ?>>();
    /**
     * Owned by the hub rather than by a screen, so a state saved under a key can be restored later
     * by another screen instance using the same key.
     */
    private final ScreenStateStorage mScreenStateStorage = new ScreenStateStorage();
    /**
     * Notices waiting for a running main activity, keyed by id. Insertion order is kept, so
     * getNotificationsToShow hands them out oldest first. Only synchronized methods touch it.
     */
    private final LinkedHashMap<Integer, SimpleNotification> mPendingNotifications =
            new LinkedHashMap<Integer, SimpleNotification>();
    /**
     * Kept so close() can detach from the same observable; it stays null if attachRToCobserver
     * never runs.
     */
    private IObservable<IRCLifeTimeObserver> mLifeTimeObservable;
    /**
     * Non-null exactly while the receiver is registered. It is set and cleared only inside
     * synchronized methods.
     */
    private CallInterceptBroadcastReceiver mCallInterceptReceiver;
    /**
     * Set once by close(). After that, the background/foreground calls and
     * registerCallInterceptReceiver return without doing anything.
     */
    private boolean mClosed;

    /**
     * These three fields are volatile, so a value written by the activity is seen by readers on
     * any thread without taking the hub's lock.
     */
    private volatile MainActivity mMainActivity;
    /**
     * Starts as Destroyed, so before the activity reports any state isMainActivityAlive is false
     * and bringMainActivityToForeground starts the activity.
     */
    private volatile EActivityState mMainActivityState = EActivityState.Destroyed;
    private volatile Pair<EBriaActivity, String> mLastActivity;

    private final SettingsUiCtrl mSettingsUiCtrl;
    private final DialogUiCtrl mDialogUiCtrl;
    private final AccountsUiCtrl mAccountsUiCtrl;
    private final ContactsUICtrl mContactsUiCtrl;
    private final ProvisioningUiCtrl mProvisioningUiCtrl;
    private final NabSyncUICtrl mNabSyncUiCtrl;
    private final PhoneUICtrl mPhoneUiCtrl;
    private final CallLogUiCtrl mCallLogUiCtrl;
    private final ImUICtrl mImUiCtrl;
    private final SmsSyncUICtrl mSmsSyncUiCtrl;
    private final BuddyUICtrl mBuddyUiCtrl;
    private final PresenceUICtrl mPresenceUiCtrl;
    private final GenbandContactUICtrl mGenbandContactUiCtrl;
    private final ImageUICtrl mImageUiCtrl;
    private final CallManagementUICtrl mCallManagementUiCtrl;
    private final E911AddressManagementUICtrl mE911AddressManagementUiCtrl;
    private final BillingUiCtrl mBillingUiCtrl;
    private final LicenseUiCtrl mLicenseUiCtrl;
    private final PushUiCtrl mPushUiCtrl;
    private final AnalyticsUiCtrl mAnalyticsUiCtrl;
    private final AirWatchUiController mAirWatchUiCtrl;
    private final WebViewUICtrl mWebViewUiCtrl;
    private final RcsProvisioningUICtrl mRcsProvisioningUiCtrl;
    private final RemoteDebugUiCtrl mRemoteDebugUiCtrl;
    private final MoreTabUiCtrl mMoreTabUiCtrl;
    private final CallHeadUiCtrl mCallHeadUiCtrl;
    private final NotificationsUiController mNotificationsUiCtrl;

    /**
     * Each specific UI controller receives this hub and the controller. A constructor that reads
     * an earlier UI controller through a getter finds it only if it was assigned above. A getter
     * for a field not yet assigned returns null, so reordering these lines can break construction.
     */
    public UIController(Controller controller)
    {
        Log.d(LOG_TAG, "UIController Constructor");
        mController = controller;

        mSettingsUiCtrl = add(new SettingsUiCtrl(this, controller));
        mDialogUiCtrl = add(new DialogUiCtrl(this, controller));
        mAccountsUiCtrl = add(new AccountsUiCtrl(this, controller));
        mContactsUiCtrl = add(new ContactsUICtrl(this, controller));
        mProvisioningUiCtrl = add(new ProvisioningUiCtrl(this, controller));
        mNabSyncUiCtrl = add(new NabSyncUICtrl(this, controller));
        mPhoneUiCtrl = add(new PhoneUICtrl(this, controller));
        mCallLogUiCtrl = add(new CallLogUiCtrl(this, controller));
        mImUiCtrl = add(new ImUICtrl(this, controller));
        // Created only when the build check in Utils is true. Otherwise the field and
        // getSmsSyncUICBase are null, and the controller receives neither events nor shutdown.
        mSmsSyncUiCtrl = Utils.isRogersAny() ? add(new SmsSyncUICtrl(this, controller)) : null;
        mBuddyUiCtrl = add(new BuddyUICtrl(this, controller));
        mPresenceUiCtrl = add(new PresenceUICtrl(this, controller));
        mGenbandContactUiCtrl = add(new GenbandContactUICtrl(this, controller));
        mImageUiCtrl = add(new ImageUICtrl(this, controller));
        mCallManagementUiCtrl = add(new CallManagementUICtrl(this, controller));
        mE911AddressManagementUiCtrl = add(new E911AddressManagementUICtrl(this, controller));
        mBillingUiCtrl = add(new BillingUiCtrl(this, controller));
        mLicenseUiCtrl = add(new LicenseUiCtrl(this, controller));
        mPushUiCtrl = add(new PushUiCtrl(this, controller));
        mAnalyticsUiCtrl = add(new AnalyticsUiCtrl(this, controller));
        mAirWatchUiCtrl = add(new AirWatchUiController(this, controller));
        mWebViewUiCtrl = add(new WebViewUICtrl(this, controller));
        mRcsProvisioningUiCtrl = add(new RcsProvisioningUICtrl(this, controller));
        // The FeatureRemoteDebug setting is read once, here. Turning the setting on later does not
        // create this controller for this hub.
        mRemoteDebugUiCtrl = controller.getSettingsCtrl().getEvents().getBool(ESetting.FeatureRemoteDebug)
                ? add(new RemoteDebugUiCtrl(this, controller)) : null;
        mMoreTabUiCtrl = add(new MoreTabUiCtrl(this, controller));
        mCallHeadUiCtrl = add(new CallHeadUiCtrl(this, controller));
        // Last: it reads the phone, accounts, settings, call log, provisioning and NAB sync ones.
        mNotificationsUiCtrl = add(new NotificationsUiController(this, controller));
    }

    /**
     * Appends to mUiCtrls and returns its argument. Each field assignment therefore also enrolls
     * the controller for life-time events and for shutdown.
     */
    private <T extends SpecUICtrl<?, ?, ?>> T add(T uiCtrl)
    {
        mUiCtrls.add(uiCtrl);
        return uiCtrl;
    }

    /**
     * Listens to the real controllers' life-time events (Controller.getLifeTimeObservable()).
     */
    public void attachRToCobserver(IObservable<IRCLifeTimeObserver> lifeTimeObservable)
    {
        // Stored before attaching so that close() can later detach this hub from the same
        // observable.
        mLifeTimeObservable = lifeTimeObservable;
        lifeTimeObservable.attachObserver(this);
    }

    @Override
    public void onRCCreated(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl)
    {
        // Each UI controller is offered each real controller, with no filtering by the hub.
        for (SpecUICtrl<?, ?, ?> uiCtrl : mUiCtrls)
        {
            uiCtrl.onRCCreated(realCtrl);
        }
    }

    /**
     * When the top-level controller shuts down, the UI controllers detach from the real ones
     * before those are destroyed.
     */
    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl)
    {
        // The UI controllers hear about the shutdown before close() runs, so they see the
        // top-level controller going down before they are shut down themselves.
        for (SpecUICtrl<?, ?, ?> uiCtrl : mUiCtrls)
        {
            uiCtrl.onRCShuttingDown(realCtrl);
        }
        // Identity check: only the top-level Controller closes the hub. Other real controllers
        // shutting down just pass through to the UI controllers.
        if (realCtrl == mController)
            close();
    }

    /**
     * Shuts the UI controllers down, in reverse creation order, and stops intercepting calls.
     * Later calls do nothing.
     */
    public synchronized void close()
    {
        // close() is reached both from onRCShuttingDown and directly. The flag, checked under the
        // lock, makes every call after the first return at once.
        if (mClosed)
            return;
        mClosed = true;
        Log.d(LOG_TAG, "close()");
        // Null when attachRToCobserver never ran, in which case there is nothing to detach.
        if (mLifeTimeObservable != null)
            mLifeTimeObservable.detachObserver(this);
        // Reverse creation order, so NotificationsUiController, created last because it reads
        // other UI controllers, shuts down first while those are still up.
        for (int i = mUiCtrls.size() - 1; i >= 0; i--)
        {
            // A failure in one controller is logged and skipped, so the remaining controllers
            // still shut down. Only RuntimeException is caught.
            try
            {
                mUiCtrls.get(i).onUiCtrlShutDown();
            } catch (RuntimeException e)
            {
                Log.e(LOG_TAG, "onUiCtrlShutDown failed for " + mUiCtrls.get(i).getClass().getSimpleName(), e);
            }
        }
        // Unregistered only if registerCallInterceptReceiver registered it, and with the same
        // context it was registered on.
        if (mCallInterceptReceiver != null)
        {
            getContext().unregisterReceiver(mCallInterceptReceiver);
            mCallInterceptReceiver = null;
        }
    }

    @Override
    public Context getContext()
    {
        // The hub has no context of its own; it always uses the Controller's context.
        return mController.getContext();
    }

    @Override
    public IUIBaseType.Accounts getAccountsUICBase()
    {
        return mAccountsUiCtrl;
    }

    @Override
    public IUIBaseType.Phone getPhoneUICBase()
    {
        return mPhoneUiCtrl;
    }

    @Override
    public IUIBaseType.CommLog getLogUICBase()
    {
        return mCallLogUiCtrl;
    }

    @Override
    public IUIBaseType.CallHead getCallHeadUICBase()
    {
        return mCallHeadUiCtrl;
    }

    @Override
    public IUIBaseType.StatusBar getStatusBarUICBase()
    {
        return mNotificationsUiCtrl;
    }

    @Override
    public SpecUICtrl<ISettingsUiObserver, ISettingsUiCtrlActions, ?> getSettingsUICBase()
    {
        return mSettingsUiCtrl;
    }

    @Override
    public SpecUICtrl<?, IDialogUiCtrlActions, ?> getDialogUICBase()
    {
        return mDialogUiCtrl;
    }

    @Override
    public SpecUICtrl<IContactsUICtrlObserver, IContactsUICtrlEvents, ?> getContactsUICBase()
    {
        return mContactsUiCtrl;
    }

    @Override
    public SpecUICtrl<IBuddyUICtrlObserver, IBuddyUICtrlEvents, ?> getBuddyUICBase()
    {
        return mBuddyUiCtrl;
    }

    @Override
    public SpecUICtrl<?, IGenbandContactUICtrlEvents, ?> getGenbandContactUICBase()
    {
        return mGenbandContactUiCtrl;
    }

    @Override
    public SpecUICtrl<IPresenceUIObserver, IPresenceUIActions, ?> getPresenceUICBase()
    {
        return mPresenceUiCtrl;
    }

    @Override
    public SpecUICtrl<IImUICtrlObserver, IImUICtrlEvents, ?> getImUICBase()
    {
        return mImUiCtrl;
    }

    @Override
    public SpecUICtrl<?, ISmsSyncUICtrlEvents, ?> getSmsSyncUICBase()
    {
        return mSmsSyncUiCtrl;
    }

    @Override
    public SpecUICtrl<IImageUICtrlObserver, IImageUICtrlActions, ?> getImageUICBase()
    {
        return mImageUiCtrl;
    }

    @Override
    public SpecUICtrl<IProvisioningUiCtrlObserver, IProvisioningUiCtrlActions, ?> getProvisioningUICBase()
    {
        return mProvisioningUiCtrl;
    }

    @Override
    public SpecUICtrl<INabSyncUICtrlObserver, INabSyncUICtrlActions, ?> getNabSyncUICBase()
    {
        return mNabSyncUiCtrl;
    }

    @Override
    public SpecUICtrl<ICallManagementUICtrlObserver, ICallManagementUICtrlActions, ?> getCallManagementUICBase()
    {
        return mCallManagementUiCtrl;
    }

    @Override
    public SpecUICtrl<IE911AddressManagementUICtrlObserver, IE911AddressManagementUICtrlActions, ?> getE911AddressManagementUICBase()
    {
        return mE911AddressManagementUiCtrl;
    }

    @Override
    public SpecUICtrl<IBillingUiCtrlObserver, IBillingUiCtrlActions, ?> getBillingUICBase()
    {
        return mBillingUiCtrl;
    }

    @Override
    public SpecUICtrl<ILicenseUiCtrlObserver, ILicenseUiCtrlActions, ?> getLicenseUICBase()
    {
        return mLicenseUiCtrl;
    }

    @Override
    public SpecUICtrl<?, IPushUiCtrlActions, ?> getPushUICBase()
    {
        return mPushUiCtrl;
    }

    @Override
    public SpecUICtrl<?, IAnalyticsUiCtrlActions, ?> getAnalyticsUICBase()
    {
        return mAnalyticsUiCtrl;
    }

    @Override
    public SpecUICtrl<IAirWatchUiControllerObserver, IAirWatchUiController, ?> getAirWatchUICBase()
    {
        return mAirWatchUiCtrl;
    }

    @Override
    public SpecUICtrl<?, IWebViewUICtrlEvents, ?> getWebViewUICBase()
    {
        return mWebViewUiCtrl;
    }

    @Override
    public SpecUICtrl<IRcsProvisioningUICtrlObserver, IRcsProvisioningUICtrlActions, ?> getRcsProvisioningUICBase()
    {
        return mRcsProvisioningUiCtrl;
    }

    @Override
    public SpecUICtrl<IRemoteDebugUICtrlObserver, IRemoteDebugUICtrlActions, ?> getRemoteDebugUICBase()
    {
        return mRemoteDebugUiCtrl;
    }

    @Override
    public SpecUICtrl<IMoreTabUiCtrlObserver, IMoreTabUiCtrlEvents, ?> getMoreTabUICBase()
    {
        return mMoreTabUiCtrl;
    }

    @Override
    public MainActivity getMainActivity()
    {
        return mMainActivity;
    }

    @Override
    public void setMainActivity(MainActivity mainActivity)
    {
        mMainActivity = mainActivity;
    }

    @Override
    public EActivityState getMainActivityState()
    {
        return mMainActivityState;
    }

    @Override
    public void setMainActivityState(EActivityState state)
    {
        Log.d(LOG_TAG, "main activity " + state);
        mMainActivityState = state;
    }

    @Override
    public void setStartedActivity(EBriaActivity activity, String action)
    {
        // A null activity clears the record, so getLastActivity returns null. A non-null activity
        // is stored with its action, and the action may be null.
        mLastActivity = activity == null ? null : new Pair<EBriaActivity, String>(activity, action);
    }

    @Override
    public Pair<EBriaActivity, String> getLastActivity()
    {
        return mLastActivity;
    }

    private boolean isMainActivityAlive()
    {
        // Read once into a local, so all four comparisons test the same value of the volatile
        // field.
        EActivityState state = mMainActivityState;
        // Only these four states count as alive, so Paused, Stopped and Destroyed all mean not
        // alive.
        return state == EActivityState.Created || state == EActivityState.Started
                || state == EActivityState.Restarted || state == EActivityState.Running;
    }

    @Override
    public void bringMainActivityToForeground(Bundle extras)
    {
        // Does nothing while the activity is alive, even if it is not Running. For Paused, Stopped
        // or Destroyed, it starts MainActivity with no action and the given extras.
        if (!isMainActivityAlive())
            showMainActivity(null, extras);
    }

    @Override
    public void showMainActivity(String action, Bundle extras)
    {
        Intent intent = new Intent(getContext(), MainActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context; REORDER_TO_FRONT
        // brings an existing MainActivity forward instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (action != null)
            intent.setAction(action);
        if (extras != null)
            intent.putExtras(extras);
        // Every intent started from here carries a source tag built from this hub's toString().
        intent.putExtra("EXTRA_INTENT_SOURCE", "UIController intSrcThis=" + this);
        getContext().startActivity(intent);
    }

    /**
     * Marks the application as in the background for push; with force the accounts also go into
     * battery saving at once.
     */
    @Override
    public void apkGoesToBackground(boolean force)
    {
        // After close(), neither the push nor the accounts controller is touched.
        if (mClosed)
            return;
        mController.getPushCtrl().getEvents().setIsBackground(true);
        // Without force, only the push background flag changes.
        if (force)
            mController.getAccountsCtrl().getEvents().enterBatterySaver(true);
    }

    @Override
    public void apkGoesToForeground()
    {
        if (mClosed)
            return;
        mController.getPushCtrl().getEvents().setIsBackground(false);
    }

    @Override
    public synchronized void showNotification(int id, SimpleNotification notification)
    {
        MainActivity activity = mMainActivity;
        // A notice is shown only when an activity is set, reports Running and is not finishing. In
        // any other case it is held, unless a notice for that id is already held.
        if (activity == null || mMainActivityState != EActivityState.Running || activity.isFinishing())
        {
            // The first notice kept for an id wins until it is shown.
            if (!mPendingNotifications.containsKey(id))
                mPendingNotifications.put(id, notification);
            return;
        }
        // The dialog has a single OK button with a null listener, so pressing it only dismisses
        // the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(notification.mNotificationMessage)
                .setPositiveButton(android.R.string.ok, null);
        // Title and icon are optional: a null or empty title, or an icon id of -1, leaves the
        // builder's default.
        if (notification.mNotificationTitle != null && notification.mNotificationTitle.length() > 0)
            builder.setTitle(notification.mNotificationTitle);
        if (notification.mIconResId != -1)
            builder.setIcon(notification.mIconResId);
        // The dialog is passed to the dialog UI controller to show, rather than shown here.
        mDialogUiCtrl.getUICtrlEvents().show(builder.create());
    }

    @Override
    public synchronized SimpleNotification getNotificationsToShow()
    {
        // Hands out one notice per call. For example, if notices for ids 7 and then 3 were held,
        // the first call returns 7's, the second returns 3's and the third returns null.
        if (mPendingNotifications.isEmpty())
            return null;
        // The first key in a LinkedHashMap's iteration order is the oldest one inserted.
        Integer first = mPendingNotifications.keySet().iterator().next();
        return mPendingNotifications.remove(first);
    }

    @Override
    public synchronized void registerCallInterceptReceiver()
    {
        // The receiver is registered at most once, and never after close().
        if (mCallInterceptReceiver != null || mClosed)
            return;
        mCallInterceptReceiver = new CallInterceptBroadcastReceiver(this);
        // Registered on the Controller's context for the platform's new-outgoing-call broadcast.
        // close() unregisters it from that same context.
        getContext().registerReceiver(mCallInterceptReceiver, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
    }

    @Override
    public void saveScreenState(ScreenStateStorage.ScreenKey screenKey, ScreenStateStorage.ScreenState screenState)
    {
        // The hub's storage outlives any one screen, so this save can be read back by
        // restoreScreenState with an equal key.
        mScreenStateStorage.saveScreenState(screenKey, screenState);
    }

    @Override
    public ScreenStateStorage.ScreenState restoreScreenState(ScreenStateStorage.ScreenKey screenKey)
    {
        return mScreenStateStorage.restoreScreenState(screenKey);
    }

    @Override
    public void playDTMF(int tone)
    {
        // DTMF playback is forwarded straight to the Controller, with no check of the tone or of
        // mClosed.
        mController.playDTMF(tone);
    }
}
