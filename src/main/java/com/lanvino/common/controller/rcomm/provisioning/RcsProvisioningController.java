/*
 * Starts an RCS provisioning request through the SDK when the RCS account becomes registered or
 * the provisioning settings change, and passes the server's user messages on to this controller's
 * observers. On start it attaches itself to the accounts, settings and capability controllers, and
 * it detaches from them on destroy, which relies on mCtrl having been set at start. Each request
 * builds its settings either from stored values or from a default server derived from the network
 * operator code, replaces the previous provision object and registers this class as its event
 * handler. The mAnswered flag, set by respondToConditions and cleared on RCS account or relevant
 * settings changes, stops account status changes from starting further requests.
 */
package com.lanvino.common.controller.rcomm.provisioning;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.rcomm.capability.IRcsCapabilityCtrlActions;
import com.lanvino.common.controller.rcomm.capability.IRcsCapabilityCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.RcsProvision;
import com.rendator.sdk.RcsProvisionApi;
import com.rendator.sdk.handler.RcsProvisionHandler;
import com.rendator.sdk.pb.Provision;

import java.util.Locale;
import java.util.Set;

public class RcsProvisioningController extends RCtrlBase<IRcsProvisioningCtrlObserver, IRcsProvisioningCtrlActions>
        implements IAccountsCtrlObserver, IRcsCapabilityCtrlObserver, IRcsProvisioningCtrlActions, ISettingsObserver, RcsProvisionHandler {

    private static final String LOG_TAG = "RcsProvisioningCtrl";

    /**
     * Root controller, set in onStartCtrl; callbacks dereference it, so they must not run before
     * the controller is started.
     */
    private IController mCtrl;
    private ISettingsCtrlActions mSettingsCtrl;
    /**
     * Only onAccountStatusChanged reads this flag; the other request paths ignore it.
     */
    private boolean mAnswered = false;

    /**
     * Provision object from the most recent request, or null if no request has been made yet.
     */
    private RcsProvision manager;

    @Override
    public IRcsProvisioningCtrlActions getEvents() {
        // The controller serves as its own actions interface, so callers of getEvents reach
        // respondToConditions here.
        return this;
    }

    //---------------------------------------------------------
    // IController interface
    //---------------------------------------------------------

    @Override
    public void onStartCtrl(IController aController, Context aAppContext) {
        mCtrl = aController;
        // The settings actions are fetched before any observer is attached, because the callbacks
        // those observers trigger call requestForProvisionTest, which reads mSettingsCtrl.
        mSettingsCtrl = mCtrl.getSettingsCtrl().getEvents();
        mCtrl.getAccountsCtrl().getObservable().attachObserver(this);
        mCtrl.getSettingsCtrl().getObservable().attachObserver(this);
        mCtrl.getRcsCapabilityCtrl().getObservable().attachObserver(this);
    }

    @Override
    public void onDestroyCtrl() {
        // Detaching from the latest provision stops its SDK events from reaching this controller
        // after destruction.
        if(manager != null)
            manager.removeHandler(this);

        mCtrl.getAccountsCtrl().getObservable().detachObserver(this);
        mCtrl.getSettingsCtrl().getObservable().detachObserver(this);
        mCtrl.getRcsCapabilityCtrl().getObservable().detachObserver(this);
    }

    @Override
    public void onReadyCtrl() {}

    //---------------------------------------------------------
    // IRcsProvisioningCtrlActions interface
    //---------------------------------------------------------

    @Override
    public void respondToConditions(boolean answer, int handle) {
        // Neither the answer nor the handle is used; only the fact that a response came is
        // recorded.
        mAnswered = true;
    }

    //---------------------------------------------------------
    // IAccountsCtrlObserver interface
    //---------------------------------------------------------

    @Override
    public void onAccountsChanged(AccountsChangeInfo aAccountsChangeInfo) {

    }

    @Override
    public void onRcsAccountChanged(Account aAccount) {
        // A new RCS account clears the flag, so later status changes on it can start a request
        // again.
        mAnswered = false;

        // A null or unregistered account starts no request.
        if (aAccount != null && aAccount.isRegistered()) {
            requestForProvisionTest();
        }
    }

    @Override
    public void onPrimaryAccountChanged(Account aAccount) {

    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail aVM) {

    }

    @Override
    public void onAccountStatusChanged(Account aAccount) {
        // After the user has responded, status changes start no further request until the flag is
        // cleared.
        if (!mAnswered) {
            IRcsCapabilityCtrlActions rcsCtrlActions = mCtrl.getRcsCapabilityCtrl().getEvents();
            // Both conditions are required: a registered non-RCS account, or an RCS account in any
            // other status, is ignored.
            if (rcsCtrlActions.isRcsAccount(aAccount) && aAccount.getAccountStatus() == EAccountStatus.Registered) {
                requestForProvisionTest();
            }
        }
    }

    @Override
    public void onRcsCapabilitiesChanged() {

    }

    @SuppressLint("DefaultLocale")
    private void requestForProvisionTest() {
        TelephonyManager telManager = (TelephonyManager) mCtrl.getContext().getSystemService(Context.TELEPHONY_SERVICE);

        Provision.RcsProvisionSettings settings;

        String serverPrimary = mSettingsCtrl.getStr(ESetting.RcsProvisionHttp);
        String serverBackup = mSettingsCtrl.getStr(ESetting.RcsProvisionHttps);
        String chosenUsername = mSettingsCtrl.getStr(ESetting.RcsProvisionUsername);
        String chosenPassword = mSettingsCtrl.getStr(ESetting.RcsProvisionPassword);

        // The default server is used when the setting asks for it or when either stored URL is
        // empty; for example, a stored primary URL with an empty backup still causes both URLs to
        // be replaced.
        if (mSettingsCtrl.getBool(ESetting.RcsProvisionUseDefault)
                || TextUtils.isEmpty(serverPrimary)
                || TextUtils.isEmpty(serverBackup)) {

            AndroidLog.d(LOG_TAG, "requestForProvisionTest - using default server for RCS Provision");

            // The operator string holds the MCC in its first three digits followed by the MNC, so
            // no request can be made without it.
            String networkOperator = telManager.getNetworkOperator();
            if (TextUtils.isEmpty(networkOperator)) {
                AndroidLog.d(LOG_TAG, "requestForProvisionTest - could not retreive MNC and MMC, aborting request");
                return;
            }

            // For "26201" this gives MCC "262" and MNC "01", parsed to 262 and 1.
            String mcc = networkOperator.substring(0, 3);
            String mnc = networkOperator.substring(3);
            int imcc = Integer.parseInt(mcc);
            int imnc = Integer.parseInt(mnc);

            // %03d pads the MNC to three digits, so MNC 1 and MCC 262 become the host labels
            // mnc001 and mcc262; the two URLs differ only in scheme.
            serverPrimary = String.format(Locale.ROOT, "http://config.rcs.mnc%03d.mcc%d.pub.3gppnetwork.org", imnc, imcc);
            serverBackup = String.format(Locale.ROOT, "https://config.rcs.mnc%03d.mcc%d.pub.3gppnetwork.org", imnc, imcc);
        } else {
            AndroidLog.d(LOG_TAG, "requestForProvisionTest - using server from settings for RCS Provision");
        }

        AndroidLog.d(LOG_TAG, "requestForProvisionTest - server for RCS Provision: " + serverPrimary);

        settings = new Provision.RcsProvisionSettings();
        settings.setHttpUrl(serverPrimary);
        settings.setHttpsUrl(serverBackup);
        // Username and password come from settings on both the default and the custom server path.
        settings.setUsername(chosenUsername);
        settings.setPassword(chosenPassword);
        settings.setIMSI("test_IMSI");
        settings.setRcsVersion("1");
        settings.setIMEI(Utils.getDeviceId());
        // The remaining fields identify the device and client build to the provisioning server.
        settings.setFriendlyDeviceName(Utils.getDeviceManufacturer() + " " + Utils.getDeviceModel());
        settings.setTerminalSwVersion("Android API " + Utils.getApiLevel());
        settings.setClientVendor(Utils.getVendorName());
        settings.setClientVersion(Utils.getVersion());
        settings.setTerminalModel(Utils.getDeviceModel());
        settings.setTerminalVendor(Utils.getDeviceManufacturer());

        // Each request builds a new provision from the current settings and replaces manager after
        // detaching from the previous one, so onDestroyCtrl detaches only from the latest one.
        if (manager != null)
            manager.removeHandler(this);
        // A fresh provision object is created on every request rather than reusing the previous
        // one.
        manager = RcsProvisionApi.get(PhoneHolder.get()).newProvision(settings);
        manager.addHandler(this);
        // The request is issued with the new provision's own handle, which comes back in the
        // handler callbacks.
        manager.requestForProvision(manager.handle());
    }

    @Override
    public void onSettingsChanged(Set<ESetting> aChangedSettings) {
        // A change to the use-default flag always causes a new request, whichever way it was
        // switched.
        boolean needUpdate = aChangedSettings.contains(ESetting.RcsProvisionUseDefault);

        if (!needUpdate) {
            // Server and credential changes count only while custom settings are selected; for
            // example, a username change while defaults are on starts no request.
            needUpdate = !mSettingsCtrl.getBool(ESetting.RcsProvisionUseDefault)
                        && (aChangedSettings.contains(ESetting.RcsProvisionHttp)
                            || aChangedSettings.contains(ESetting.RcsProvisionHttps)
                            || aChangedSettings.contains(ESetting.RcsProvisionUsername)
                            || aChangedSettings.contains(ESetting.RcsProvisionPassword));
        }

        if (needUpdate) {
            mAnswered = false;
            IRcsCapabilityCtrlActions rcsCtrlActions = mCtrl.getRcsCapabilityCtrl().getEvents();
            // The current RCS account must be registered; otherwise the new settings take effect
            // on the next account change.
            if (rcsCtrlActions.getRcsAccount().isRegistered()) {
                requestForProvisionTest();
            }
        }
    }

    //---------------------------------------------------------
    // RcsProvisionHandler
    //---------------------------------------------------------

    @Override
    public void onRcsProvisionStatusChangedEvent(RcsProvision rcsProvision, Provision.ProvisionEvents.RcsProvisionStatusChangedEvent event) {
        // Status events are only logged; observers are not told about them.
        AndroidLog.d(LOG_TAG, "onRcsProvisionStatusChangedEvent handle:" + rcsProvision.handle());
    }

    @Override
    public void onRcsProvisionUserMessageEvent(RcsProvision rcsProvision, Provision.ProvisionEvents.RcsProvisionUserMessageEvent event) {
        AndroidLog.d(LOG_TAG, "onRcsProvisionUserMessageEvent handle:" + rcsProvision.handle() + " Title:" + event.getTitle());
        // Title, message, handle and button flags are passed to observers unchanged.
        fireOnUserMessageReceived(rcsProvision.handle(), event.getTitle(), event.getMessage(), event.getShowAcceptButton(), event.getShowRejectButton());
    }

    private void fireOnUserMessageReceived(final int handle, final String title, final String message,final boolean showAcceptBtn, final boolean showRejectBtn) {
        // The observer call is wrapped in an action that the base class's notifyObserver applies
        // to the attached observers.
        notifyObserver(new INotificationAction<IRcsProvisioningCtrlObserver>() {
            @Override
            public void execute(IRcsProvisioningCtrlObserver aObserver) {
                aObserver.onUserMessageReceived(handle, title, message, showAcceptBtn, showRejectBtn);
            }
        });
    }
}
