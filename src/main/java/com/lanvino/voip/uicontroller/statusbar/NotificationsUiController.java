/*
 * Keeps the Android status bar in step with the app's VoIP state: account registration, active and
 * missed calls, voicemail, unread IM and SMS, buddy requests and remote debugging. The controller
 * attaches itself as an observer to the accounts, phone, settings, call log and provisioning UI
 * controllers. Each callback turns current counts into texts, an icon and a tap action through a
 * type-specific update method. Every update method writes into one shared NotificationParams and
 * then calls updateStatusBarNotification, which builds and posts the notification before the next
 * update can overwrite the parameters. Per-type enable flags are cached from settings and
 * refreshed in onSettingsChanged, and they gate most updates, while status messages for observers
 * pass through the sendNew* methods.
 */
package com.lanvino.voip.uicontroller.statusbar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EBatterySaverMode;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.SplashScreenActivity;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.AccountsUiCtrl;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.calllog.ICallLogUiCtrlObserver;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.phone.PhoneUICtrl;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.util.BriaSendLog;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Set;

/**
 * Acts both as the notifications UI controller and as an observer of several sibling UI
 * controllers; getUICtrlEvents returns this same instance as the action interface.
 */
public class NotificationsUiController extends SpecUICtrl<INotificationsUiControllerObserver, INotificationsUiController, INotificationsUiController.EStBarUIState>
                                      implements IUIBaseType.StatusBar, IAccountsUiCtrlObserver, ICallLogUiCtrlObserver, INabSyncUICtrlObserver, IPhoneUIObserver,
                                                 IProvisioningUiCtrlObserver, ISettingsUiObserver, INotificationsUiController
{

    /**
     * Each constant's ordinal is used as the NotificationManager id for its type, so reordering or
     * inserting constants changes which posted notification a cancel call removes. Ongoing is the
     * exception: it is posted under a resource id instead of ordinal 0.
     */
    public enum ENotificationType {
        Ongoing,
        Call,
        MissedCall,
        VoiceMail,
        UnreadIM,
        UnreadSMS,
        ContactSync,
        RemoteDebug,
        XmppSubscRequest
    }

    private static final String LOG_TAG = NotificationsUiController.class.getSimpleName();

    private IUIController        mUICtrl;
    private Context mAppContext;

    private IAccountsUiCtrlActions mAccountsUICtrl;
    private ISettingsUiCtrlActions mSettingsUICtrl;
    private IPhoneUIEvents         mPhoneUiCtrl;
    /**
     * Holds the last built account (Ongoing) notification. updateStatusBarNotification and
     * setAccountNotification both replace it, and getAccountNotification hands it out.
     */
    private Notification           mNotification;
    /**
     * Only stored and returned by the log-sender setter and getter; nothing else here reads it.
     */
    private BriaSendLog mLogSenderUtility;

    private NotificationManager mNotificationManager;
    /**
     * A single scratch record reused by every update. Each update method fills all its fields and
     * posts at once, so no update relies on values left by an earlier one except now, whose
     * refresh is conditional.
     */
    private final NotificationParams mNotificationParams = new NotificationParams();

    /**
     * Master switch derived by checkNotificationsEnabled from the settings toggle and the battery
     * saver mode. It gates voicemail, missed-call and unread-message updates, but not account,
     * active-call, buddy-request or remote-debug notifications.
     */
    private boolean mNotificationsEnabled = true;
    private boolean mNotificationsActiveCallEnabled = true;
    private boolean mNotificationsMissedCallEnabled = true;
    private boolean mNotificationsVoicemailEnabled = true;
    private boolean mNotificationsIMEnabled = true;
    private boolean mNotificationsSMSEnabled = true;
    /**
     * Stays true until a logged-out or textless update has stamped the time, and is reset by any
     * other update, so a run of logged-out updates keeps the first one's timestamp.
     */
    private boolean mNotificationsFirstTimeLoggedOut = true;

    public NotificationsUiController(IUIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> controller) {
        mUICtrl = uiCtrl;
        mAppContext = mUICtrl.getContext().getApplicationContext();
        // Declares the accounts and phone UI controllers as dependencies of this one.
        mDependentUics = new Class<?>[] { AccountsUiCtrl.class, PhoneUICtrl.class };
        mNotificationManager = (NotificationManager) Utils.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // The settings and phone references must be set before checkNotificationsEnabled below,
        // because it reads both.
        mPhoneUiCtrl = mUICtrl.getPhoneUICBase().getUICtrlEvents();
        mAccountsUICtrl = mUICtrl.getAccountsUICBase().getUICtrlEvents();
        mSettingsUICtrl = mUICtrl.getSettingsUICBase().getUICtrlEvents();

        // The true initialisers on the fields are overwritten here from current settings before
        // any notification is posted.
        mNotificationsEnabled = checkNotificationsEnabled();
        mNotificationsActiveCallEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsActiveCallEnabled);
        mNotificationsMissedCallEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsMissedCallEnabled);
        mNotificationsVoicemailEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsVoicemailEnabled);
        mNotificationsIMEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsIMEnabled);
        mNotificationsSMSEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsSMSEnabled);

        // Registers for callbacks from each sibling controller. onUiCtrlShutDown detaches the same
        // set, including the conditional NAB sync one, so both lists must change together.
        mUICtrl.getAccountsUICBase().getObservable().attachObserver(this);
        mUICtrl.getPhoneUICBase().getObservable().attachObserver(this);
        mUICtrl.getSettingsUICBase().getObservable().attachObserver(this);
        mUICtrl.getLogUICBase().getObservable().attachObserver(this);
        mUICtrl.getProvisioningUICBase().getObservable().attachObserver(this);
        if (mSettingsUICtrl.getBool(ESetting.FeatureRogersNabSync))
            mUICtrl.getNabSyncUICBase().getObservable().attachObserver(this);

        // Runs last, after every flag and observer is in place, to post notifications for state
        // that already existed at startup.
        setupNotifications();
    }

    /************************************************************
     * Class methods
     ***********************************************************/
    private void addActionButtons(NotificationCompat.Builder builder, NotificationParams np) {
        // Only the single-missed-call path passes a secondaryText; multi-call and other updates
        // leave it null and get no buttons.
        if (builder == null || np == null || np.secondaryText == null) {
            return;
        }

        // secondaryText holds "<number> <account>"
        String[] args = np.secondaryText.split(" ", 2);
        // The split limit of 2 keeps spaces inside the account part: "1001 my work account" gives
        // number "1001" and account "my work account".
        String number = args[0];
        String accountName = args[1];

        // Buttons are added only when exactly one missed call is shown; np is the same object as
        // mNotificationParams here.
        if (number == null || mNotificationParams.count != 1) {
            return;
        }

        // add dial
        Intent dialIntent = new Intent(mAppContext, MainActivity.class);
        dialIntent.setAction(android.content.Intent.ACTION_DIAL);
        // The number travels in a cpctel: URI with a ?dial query, e.g. cpctel:1001?dial, for
        // MainActivity to read. The extra asks MainActivity to clear the missed-call notification.
        dialIntent.setData(Uri.parse("cpctel:" + number + "?dial"));
        dialIntent.putExtra("CLEAR_MISSED_CALL_NOTIFICATION", true);

        // FLAG_ONE_SHOT lets the dial intent fire once. Request code 0 is shared with the SMS
        // intent, which is told apart by its different action.
        PendingIntent dialPendingIntent = PendingIntent.getActivity(mAppContext, 0, dialIntent, PendingIntent.FLAG_ONE_SHOT);
        builder.addAction(new NotificationCompat.Action(R.drawable.btn_call__comm_log_details, LocalString.getStr(com.google.android.gms.R.string.callLog), dialPendingIntent));

        // sms
        Account account = mAccountsUICtrl.getAccount(accountName);
        // The SMS button needs the call's account to exist and support SMS, and the global SMS
        // setting must be on; otherwise only the dial button remains.
        if (account == null || !account.getBool(EAccSetting.IsSMS) || !mSettingsUICtrl.getBool(ESetting.Sms)) {
            return;
        }

        Intent info = new Intent(mAppContext, MainActivity.class);
        info.setAction("ACTION_SEND_SMS");
        info.putExtra("SEND_SMS_TO", number);
        info.putExtra("SEND_SMS_FROM", accountName);
        info.putExtra("CLEAR_MISSED_CALL_NOTIFICATION", true);

        // FLAG_CANCEL_CURRENT drops any earlier pending intent with this same action, because
        // extras do not distinguish pending intents, so the new recipient and sender extras take
        // effect.
        PendingIntent smsPendingIntent = PendingIntent.getActivity(mAppContext, 0, info, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
        builder.addAction(new NotificationCompat.Action(R.drawable.btn_sms_comm_log_details, LocalString.getStr(com.google.android.gms.R.string.tSendSms), smsPendingIntent));
    }

    /**
     * Removes the per-type notifications posted under enum ordinals. The account notification,
     * posted under R.id.notificaitonId, and the ContactSync and RemoteDebug ids are left in place.
     */
    private void cancelNotifications() {
        mNotificationManager.cancel(ENotificationType.Call.ordinal());
        mNotificationManager.cancel(ENotificationType.MissedCall.ordinal());
        mNotificationManager.cancel(ENotificationType.VoiceMail.ordinal());
        mNotificationManager.cancel(ENotificationType.UnreadIM.ordinal());
        mNotificationManager.cancel(ENotificationType.UnreadSMS.ordinal());
        mNotificationManager.cancel(ENotificationType.XmppSubscRequest.ordinal());
    }

    /**
     * Returns true only when the notifications setting is on and either battery saver is Never, or
     * it is MobileNetwork while WiFi is connected and no cell service is reported. Example:
     * MobileNetwork on WiFi with cell service available gives false; the same case without cell
     * service gives true.
     */
    private boolean checkNotificationsEnabled() {
        boolean ret = true;

        EBatterySaverMode setting = (EBatterySaverMode) mSettingsUICtrl.getEnum(ESetting.BatterySaver,
                                                                          EBatterySaverMode.class);

        boolean isCellServiceAvailable = true;
        // A failure reading cell status is logged and treated as service available, which makes
        // every battery saver mode except Never turn notifications off.
        try {
            isCellServiceAvailable = mPhoneUiCtrl.isCellServiceAvailable();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error while trying to obtain cell service status.", e);
        }

        if (mSettingsUICtrl.getBool(ESetting.NotificationsEnabled)) {
            if (   setting != EBatterySaverMode.Never &&
                   (setting != EBatterySaverMode.MobileNetwork || !Utils.isConnectedToWiFi() || isCellServiceAvailable))
            {
                ret = false;
            }
        }
        else
            ret = false;

        return ret;
    }

    /**
     * When notifications are enabled, posts the account status, then missed calls and, if the IM
     * feature setting is on, unread IM and SMS. Each of these is posted only if its count is
     * positive and its type is enabled. Voicemail and call notifications are not rebuilt here, and
     * zero counts cancel nothing.
     */
    private void setupNotifications() {
        if (checkNotificationsEnabled()){
            updateAccountNotification();

            int missedCallCount = mUICtrl.getLogUICBase().getUICtrlEvents().getMissedCallCount();
            if (missedCallCount > 0 && mNotificationsMissedCallEnabled) {
                updateMissedCallNotification(missedCallCount);
            }

            if(mSettingsUICtrl.getBool(ESetting.FeatureImps)) {
                IImUICtrlEvents imUiCtrl = mUICtrl.getImUICBase().getUICtrlEvents();
                int unreadImsCount = imUiCtrl.getNoOfUnreadMsgs(ImSession.ESessionType.eIM);
                if(unreadImsCount > 0 && mNotificationsIMEnabled) {
                    updateUnreadMessageNotification(unreadImsCount, imUiCtrl.getNoOfUnreadSessions(ImSession.ESessionType.eIM), ImSession.ESessionType.eIM, false);
                }

                int unreadSmsCount = imUiCtrl.getNoOfUnreadMsgs(ImSession.ESessionType.eSMS);
                if(unreadSmsCount > 0 && mNotificationsSMSEnabled) {
                    updateUnreadMessageNotification(unreadSmsCount, imUiCtrl.getNoOfUnreadSessions(ImSession.ESessionType.eSMS), ImSession.ESessionType.eSMS, false);
                }
            }
        }
    }

    /**
     * Picks the account notification's text, icon and tap action from three inputs: counts of
     * active SIP and XMPP accounts, SIP accounts with active push, and the primary account's
     * status. It then posts the notification as Ongoing at minimum priority unless registration
     * failed.
     */
    private void updateAccountNotification() {
        Log.d(LOG_TAG, "Account registration status changed");

        int priority = NotificationCompat.PRIORITY_MIN;

        String contentTitle = LocalString.getStr(com.google.android.gms.R.string.tStatusBarNotification);
        String contentText = null;
        String action = null;
        int iconResId = 0;

        Account account = mAccountsUICtrl.getPrimaryAccount();

        int totalCount = mAccountsUICtrl.getAccountsSize();
        int sipActiveCount = mAccountsUICtrl.getNumberActiveAccounts(EAccountType.Sip);
        int activeCount = sipActiveCount + mAccountsUICtrl.getNumberActiveAccounts(EAccountType.Xmpp);
        // pushActiveCount counts only SIP accounts, while activeCount sums SIP and XMPP accounts.
        int pushActiveCount = mAccountsUICtrl.getAccountsWithActivePush(EAccountType.Sip).size();

        // Example: 3 accounts with 2 active gives a partial login, which the second branch below
        // uses.
        boolean isPartialLoggedIn = (totalCount > activeCount);

        // Set only when no XMPP account is active and at least one XMPP account failed to
        // register. It lets an XMPP failure show the failed text even when the primary account's
        // own status differs.
        boolean failureRegistration = false;
        if (mAccountsUICtrl.getNumberActiveAccounts(EAccountType.Xmpp) == 0) {
            for (Account a : mAccountsUICtrl.getAccounts(EAccountType.Xmpp)) {
                if (a.getAccountStatus() == EAccountStatus.RegistrationFailed) {
                    failureRegistration = true;
                    break;
                }
            }
        }

        // Covers the case where nothing is active and the primary account is missing or not
        // registered. It shows push status if push is enabled, registered and covers at least one
        // account; otherwise it shows logged-out or failed.
        if (activeCount == 0 && (account == null || account.getAccountStatus() == EAccountStatus.Disabled
                    || account.getAccountStatus() == EAccountStatus.Deregistered
                    || account.getAccountStatus() == EAccountStatus.Unregistered
                    || account.getAccountStatus() == EAccountStatus.RegistrationFailed
                    || account.getAccountStatus() == EAccountStatus.TryingToRegister)) {
            if (mSettingsUICtrl.getBool(ESetting.FeaturePush) && mSettingsUICtrl.getBool(ESetting.PushRegistered) && pushActiveCount > 0) {
                if (pushActiveCount == 1) {
                    contentText = LocalString.getStr(com.google.android.gms.R.string.tSingleLoggedInPush);
                } else {
                    contentText = String.format(LocalString.getStr(com.google.android.gms.R.string.tMultipleLoggedInPush), pushActiveCount);
                }
                action = "NOTIFICATION_REGISTERED_ACCOUNT";
                iconResId = R.drawable.ic_stat_notify_push;

            } else {
                iconResId = R.drawable.ic_stat_notify_notregistered;
                action = "NOTIFICATION_UNREGISTERED_ACCOUNT";

                // && binds before ||, so this reads (primary account failed) or (XMPP failure
                // found). Only this case raises priority from MIN to DEFAULT.
                if (account != null && account.getAccountStatus() == EAccountStatus.RegistrationFailed || failureRegistration) {
                    contentText = LocalString.getStr(com.google.android.gms.R.string.tAccountRegistrationFailed);
                    priority = NotificationCompat.PRIORITY_DEFAULT;
                } else
                    contentText = LocalString.getStr(com.google.android.gms.R.string.tLoggedOut);
            }

        } else if (account != null && (account.getAccountStatus() == EAccountStatus.Unregistered || account.getAccountStatus() == EAccountStatus.Deregistered || account.getAccountStatus() == EAccountStatus.RegistrationFailed) && isPartialLoggedIn) {
            // Reached when some accounts are active but the primary one is down and not every
            // account is logged in.
            contentText = LocalString.getStr(com.google.android.gms.R.string.tPartialLoggedIn);
            action = "NOTIFICATION_REGISTERED_ACCOUNT";
            iconResId = R.drawable.ic_stat_notify_registered;

        } else if (activeCount == 1) {
            // With one active account and push, the multiple-with-push string is still used,
            // formatted with both counts, e.g. 1 and 1.
            if (pushActiveCount > 0) {
                contentText = String.format(LocalString.getStr(com.google.android.gms.R.string.tMultipleLoggedInWithPush), activeCount, pushActiveCount);
                action = "NOTIFICATION_REGISTERED_ACCOUNT";
                iconResId = R.drawable.ic_stat_notify_push;
            } else {
                contentText = LocalString.getStr(com.google.android.gms.R.string.tSingleLoggedIn);
                action = "NOTIFICATION_REGISTERED_ACCOUNT";
                iconResId = R.drawable.ic_stat_notify_registered;
            }

        } else if (activeCount > 1){
            // Covers more than one active account: e.g. 3 active with 2 on push formats the
            // with-push string with 3 and 2, and without push the plain multiple string gets 3.
            if (pushActiveCount > 0) {
                contentText = String.format(LocalString.getStr(com.google.android.gms.R.string.tMultipleLoggedInWithPush), activeCount, pushActiveCount);
                action = "NOTIFICATION_REGISTERED_ACCOUNT";
                iconResId = R.drawable.ic_stat_notify_push;
            } else {
                contentText = String.format(LocalString.getStr(com.google.android.gms.R.string.tMultipleLoggedIn), activeCount);
                action = "NOTIFICATION_REGISTERED_ACCOUNT";
                iconResId = R.drawable.ic_stat_notify_registered;
            }
        }

        // Posted with count -1 and without sound, always through the Ongoing path of
        // updateStatusBarNotification.
        updateNotificationParams(iconResId, null, contentTitle, contentText, null, -1, action, ENotificationType.Ongoing, false, priority);
    }

    @Override
    public void updateMissedCallNotification() {
        // Public entry point that reads the count from the call log controller; unlike
        // onMissedCallListUpdated it does not check the enable flags.
        updateMissedCallNotification(mUICtrl.getLogUICBase().getUICtrlEvents().getMissedCallCount());
    }

    @Override
    public void cancelMissedCallNotification() {
        mNotificationManager.cancel(ENotificationType.MissedCall.ordinal());
    }

    /**
     * Posts or removes the missed-call notification for the given count; a negative count changes
     * nothing.
     */
    private void updateMissedCallNotification(int missedCallCount) {
        Log.d(LOG_TAG, "missed call status changed - " + missedCallCount + " " + mUICtrl.getMainActivityState());
        boolean loggedIn = true;

        // With provisioning on, a user who is not logged in has the count forced to 0, which
        // cancels the notification below.
        if (mSettingsUICtrl.getBool(ESetting.FeatureProvisioning))
            loggedIn = (mUICtrl.getProvisioningUICBase().getUICtrlEvents().getLoginState() == EProvisioningLoginState.LoggedIn);

        if (!loggedIn)
            missedCallCount = 0;

        if (missedCallCount > 0) {
            String contentTitle;
            String contentText = "";
            String secondaryText = null;

            // Several missed calls show only a count title. A single one adds the caller and the
            // secondary text that drives the action buttons.
            if (missedCallCount > 1) {
                contentTitle = String.format(LocalString.getStr(com.google.android.gms.R.string.tMultipleMissedCalls), missedCallCount);

            } else {
                contentTitle = LocalString.getStr(com.google.android.gms.R.string.tSingleMissedCall);

                CallLogDataObject call = mUICtrl.getLogUICBase().getUICtrlEvents().getLastMissedCall();

                // The caller label falls back from the contact name to the remote name to the raw
                // number.
                if (!TextUtils.isEmpty(call.getName())) {
                    contentText = call.getName();

                } else if (!TextUtils.isEmpty(call.getRemoteName())) {
                    contentText = call.getRemoteName();
                } else {
                    contentText = call.getNumber();
                }

                // Either we're in broadworks mode, or miss calls from voip
                if (mSettingsUICtrl.broadWorksEnabled()) {
                    try {
                        // addActionButtons splits this "<number> <account>" text at the first space. Here
                        // the account part is the BroadWorks account nickname.
                        secondaryText = call.getNumber() + " " + mSettingsUICtrl.getBroadWorksAccount()
                                .getStr(EAccSetting.Nickname);
                    } catch (BroadWorksException e) {
                        throw new RuntimeException("bw");
                    }

                } else {

                    // Uses the same "<number> <account>" layout as above, with the account taken
                    // from the call log entry.
                    secondaryText = call.getNumber() + " " + call.getAccount();
                }
            }

            // The MissedCall flags make the notification auto-cancel and request lights; its
            // secondary text is not shown as big text.
            updateNotificationParams(R.drawable.ic_stat_notify_call_missed, null, contentTitle, contentText,  secondaryText, missedCallCount, "NOTIFICATION_VOIP_MISSED_CALL", ENotificationType.MissedCall);

        } else if (missedCallCount == 0) {
            mNotificationManager.cancel(ENotificationType.MissedCall.ordinal());
        }
    }

    /**
     * Shows or clears the voicemail notification from two sources: message-waiting counts for
     * subscribed active accounts and unsolicited voicemail counts. newMessageCount matters only
     * when it is -1, which selects the unknown-count text.
     */
    private void updateNewVoicemailNotification(int newMessageCount) {
        
        Log.d(LOG_TAG, "VM status changed");
        int vmCnt = mUICtrl.getAccountsUICBase().getUICtrlEvents().getVMCountForAllMwiSubscribedActiveAccounts();

        boolean hasMWIVoicemails = mUICtrl.getAccountsUICBase().getUICtrlEvents().isThereVMForActiveAccounts();
        boolean hasNonMWIVoicemails = Controllers.get().accounts.isThereUnsolicitedVMForActiveAccounts();
        int nonMWIVoicemailsCount = Controllers.get().accounts.getUnsolicitedVMCountForAllActiveAccounts();

        // Clearing depends on the two has-voicemail checks, not on the counts.
        if(!hasMWIVoicemails && !hasNonMWIVoicemails) {
            mNotificationManager.cancel(ENotificationType.VoiceMail.ordinal());
        } else {
            // Text choice, e.g.: 2 MWI and 1 unsolicited gives the multiple text with 3; 1 MWI
            // alone gives the single text; 0 MWI and 4 unsolicited gives the multiple text with 4.
            // If both counts are 0 while a check still reports voicemail, the single text is used.
            String contentText = newMessageCount == -1
                    ?   LocalString.getStr(com.google.android.gms.R.string.tUndefinedNumberOfVoiceMessage)
                    :   vmCnt > 0 && nonMWIVoicemailsCount > 0
                        ?   String.format(LocalString.getStr(com.google.android.gms.R.string.tMultipleVoiceMessages), (vmCnt + nonMWIVoicemailsCount))
                        :   vmCnt > 0
                            ?   (vmCnt == 1) ?  LocalString.getStr(com.google.android.gms.R.string.tSingleVoiceMessage)
                                             : String.format(LocalString.getStr(com.google.android.gms.R.string.tMultipleVoiceMessages), vmCnt)
                            :   nonMWIVoicemailsCount > 0
                                ?   (nonMWIVoicemailsCount == 1) ?  LocalString.getStr(com.google.android.gms.R.string.tSingleVoiceMessage)
                                                                 : String.format(LocalString.getStr(com.google.android.gms.R.string.tMultipleVoiceMessages), nonMWIVoicemailsCount)
                                :   LocalString.getStr(com.google.android.gms.R.string.tSingleVoiceMessage);

            // The stored count is the MWI count only, and the VoiceMail flags make the
            // notification non-clearable.
            updateNotificationParams(R.drawable.ic_stat_notify_vm, null, LocalString.getStr(com.google.android.gms.R.string.tStatusBarNotification), contentText, null, vmCnt, "NOTIFICATION_VOIP_VOICE_MAIL", ENotificationType.VoiceMail);
        }
    }

    /**
     * Shortcut for updates that need no sound or vibration.
     */
    private void updateNotificationParams(int iconResId, String tickerText, String contentTitle, String contentText,  String secondaryText, int count, String action, ENotificationType type) {
        updateNotificationParams(iconResId, tickerText, contentTitle, contentText, secondaryText, count, action, type, false);
    }

    /**
     * Shortcut that fixes the priority at PRIORITY_DEFAULT.
     */
    private void updateNotificationParams(int iconResId, String tickerText, String contentTitle, String contentText,  String secondaryText, int count, String action, ENotificationType type, boolean playSoundAndVibration) {
        updateNotificationParams(iconResId, tickerText, contentTitle, contentText, secondaryText, count, action, type, playSoundAndVibration, NotificationCompat.PRIORITY_DEFAULT);
    }

    /**
     * Stores every argument in the shared params, derives the flags from the type, and posts at
     * once through updateStatusBarNotification.
     */
    private void updateNotificationParams(int iconResId, String tickerText, String contentTitle, String contentText,  String secondaryText, int count, String action, ENotificationType type, boolean playSoundAndVibration, int priority) {
    
        // The timestamp moves on every update whose text is not the logged-out string. A
        // logged-out or null text refreshes it only on the first such update in a row, so repeated
        // logged-out account updates keep the time of the first one.
        if (contentText!= null && !contentText.equals(LocalString.getStr(com.google.android.gms.R.string.tLoggedOut))) {
            mNotificationParams.now = System.currentTimeMillis();
            mNotificationsFirstTimeLoggedOut = true;
        } else if(mNotificationsFirstTimeLoggedOut) {
            mNotificationParams.now = System.currentTimeMillis();
            mNotificationsFirstTimeLoggedOut = false;
        }

        mNotificationParams.iconResId      = iconResId;
        mNotificationParams.tickerText     = tickerText;
        mNotificationParams.contentTitle   = contentTitle;
        mNotificationParams.contentText    = contentText;
        mNotificationParams.secondaryText  = secondaryText;
        mNotificationParams.action         = action;
        mNotificationParams.type           = type;
        mNotificationParams.count          = count;
        mNotificationParams.soundVibration = playSoundAndVibration;
        mNotificationParams.priority       = priority;

        // updateStatusBarNotification reads these flags. ONGOING_EVENT makes the notification
        // ongoing (NO_CLEAR does too, but only on the account path). AUTO_CANCEL lets a tap
        // dismiss it, and SHOW_LIGHTS allows the LED.
        switch(type){
            case Ongoing:       mNotificationParams.flags =  NotificationCompat.FLAG_ONGOING_EVENT; break;
            case Call:          mNotificationParams.flags =  NotificationCompat.FLAG_ONGOING_EVENT; break;
            case MissedCall:    mNotificationParams.flags =  NotificationCompat.FLAG_AUTO_CANCEL | NotificationCompat.FLAG_SHOW_LIGHTS; break;
            case VoiceMail:     mNotificationParams.flags =  NotificationCompat.FLAG_NO_CLEAR; break;
            case UnreadIM:      mNotificationParams.flags =  NotificationCompat.FLAG_AUTO_CANCEL   | NotificationCompat.FLAG_SHOW_LIGHTS; break;
            case UnreadSMS:     mNotificationParams.flags =  NotificationCompat.FLAG_AUTO_CANCEL   | NotificationCompat.FLAG_SHOW_LIGHTS; break;
            case ContactSync:   mNotificationParams.flags =  NotificationCompat.FLAG_ONGOING_EVENT; break;
            case RemoteDebug:   mNotificationParams.flags =  NotificationCompat.FLAG_ONGOING_EVENT; break;
            case XmppSubscRequest: mNotificationParams.flags =  NotificationCompat.FLAG_AUTO_CANCEL   | NotificationCompat.FLAG_SHOW_LIGHTS; break;
            default:                                          Log.e(LOG_TAG, "Notification type is unknown."); break;
        }

        updateStatusBarNotification();
    }

    /**
     * Shows the call notification while at least one call exists and the phone controller's
     * current state, re-read here, is not idle; otherwise it cancels the notification.
     */
    private void updatePhoneNotification(IPhoneUIEvents.EPhoneUIState state) {
    
        Log.d(LOG_TAG, "Phone status changed");
        IPhoneUIEvents phoneUi = mUICtrl.getPhoneUICBase().getUICtrlEvents();

        IPhoneUIEvents.EPhoneUIState currentState = mUICtrl.getPhoneUICBase().getState();
        int callCnt = phoneUi.getCallCount();

        if (callCnt > 0 && IPhoneUIEvents.EPhoneUIState.eIdle != currentState) {
            String contentText = null;
            String contentTitle = null;

            if (callCnt > 1) {
                ArrayList<CallData> calls = phoneUi.getCallListCopy();

                // With two or more calls, the title says conference when the first two calls are
                // both in a conference. Otherwise, e.g. 3 calls give the multiple-calls title with
                // 3, and the text is empty.
                if (calls.get(0).getInConference() && calls.get(1).getInConference()) {
                    contentTitle = LocalString.getStr(com.google.android.gms.R.string.tConferenceCallInProgress);

                } else {
                    contentTitle = String.format(LocalString.getStr(com.google.android.gms.R.string.tMultipleCallsInProgress), callCnt);
                }
                contentText = "";

            } else {
                contentTitle = LocalString.getStr(com.google.android.gms.R.string.tCallInProgress);

                // With one call, the text is the contact display name, falling back to the remote
                // user when that is empty; it stays null if the list copy is empty.
                if (phoneUi.getCallListCopy().size() > 0) {
                    contentText = phoneUi.getCallListCopy().get(0).getContactDisplayName();

                    if (TextUtils.isEmpty(contentText)) {
                        contentText = phoneUi.getCallListCopy().get(0).getRemoteUser();
                    }
                }
            }
            
            // Posted at high priority with the Call type, whose flag makes it ongoing.
            updateNotificationParams(R.drawable.ic_stat_notify_incall, null, contentTitle, contentText, 
                                     null, -1, "com.lanvino.voip.action.ACTIVE_CALL", ENotificationType.Call, false, NotificationCompat.PRIORITY_HIGH);

        } else {
            mNotificationManager.cancel(ENotificationType.Call.ordinal());
        }
    }

    /**
     * Builds one notification from mNotificationParams. The account (Ongoing) type opens
     * SplashScreenActivity, is posted under R.id.notificaitonId and is kept in mNotification.
     * Every other type opens MainActivity and is posted under its enum ordinal, so a new post of a
     * type replaces that type's previous one.
     */
    private void updateStatusBarNotification() {
        NotificationCompat.Builder b = new NotificationCompat.Builder(mAppContext);

        if (mNotificationParams.type == ENotificationType.Ongoing) {
            PendingIntent contentIntent = null;
            Intent notificationIntent = new Intent(mAppContext, SplashScreenActivity.class);
            notificationIntent.setAction(mNotificationParams.action);
            // Cancel the current pending intent so that the changed action is used.
            contentIntent = PendingIntent.getActivity(mAppContext, 0, 
                    	                              notificationIntent,
                                                      PendingIntent.FLAG_CANCEL_CURRENT); 

            b.setContentIntent(contentIntent);

            b.setSmallIcon(mNotificationParams.iconResId);
            b.setTicker(mNotificationParams.tickerText);
            b.setWhen(mNotificationParams.now);
            b.setContentTitle(mNotificationParams.contentTitle);
            b.setContentText(mNotificationParams.contentText);
            b.setPriority(mNotificationParams.priority);
            // NO_CLEAR is checked here as well as ONGOING_EVENT, though the Ongoing type sets only
            // the latter.
            b.setOngoing((mNotificationParams.flags & (NotificationCompat.FLAG_ONGOING_EVENT | NotificationCompat.FLAG_NO_CLEAR)) > 0);

            // Build or post failures are logged with the full parameter set instead of being
            // thrown, and the update is dropped.
            try {
                mNotification = b.build();
                mNotificationManager.notify(R.id.notificaitonId, mNotification);

            } catch (Exception e) {
                Log.fail(LOG_TAG, "Notification build exception, catching OS bug, where " +
                                   "mAppContext: " + mAppContext +
                                   ", NotificationParams.action: " + mNotificationParams.action +
                                   ", contentIntent: " + (contentIntent == null ? "" : contentIntent.toString()) +
                                   ", iconResId: " + mNotificationParams.iconResId +
                                   ", tickerText: " + mNotificationParams.tickerText +
                                   ", now: " + mNotificationParams.now +
                                   ", contentTitle: " + mNotificationParams.contentTitle +
                                   ", contentText: " + mNotificationParams.contentText +
                                   ", stacktrace: " + e);
            }

        } else {
            // Buddy requests set their own timestamp and auto-cancel explicitly.
            if (mNotificationParams.type == ENotificationType.XmppSubscRequest) {
                b.setWhen(System.currentTimeMillis()).setAutoCancel(true);
            }

            b.setSmallIcon(mNotificationParams.iconResId);
            b.setContentTitle(mNotificationParams.contentTitle);
            b.setContentText(mNotificationParams.contentText);
            // Secondary text, such as an IM body, is shown as expandable big text with the content
            // text as its summary. Missed calls skip this because their secondary text carries the
            // number and account for the action buttons.
            if (!TextUtils.isEmpty(mNotificationParams.secondaryText) && mNotificationParams.type != ENotificationType.MissedCall)
                b.setStyle(new NotificationCompat.BigTextStyle().bigText(mNotificationParams.secondaryText).setSummaryText(mNotificationParams.contentText));
            
    		b.setAutoCancel((mNotificationParams.flags & (NotificationCompat.FLAG_AUTO_CANCEL)) > 0);
    		b.setOngoing((mNotificationParams.flags & NotificationCompat.FLAG_ONGOING_EVENT) > 0);
    		b.setPriority(mNotificationParams.priority);
            
            int ledProperties = mNotificationParams.flags & NotificationCompat.FLAG_SHOW_LIGHTS;
            String defaultLedColor = mSettingsUICtrl.getStr(ESetting.ColorBrandDefault);
            // The brand colour setting is parsed as hex into a long, so 8-digit ARGB values above
            // Integer.MAX_VALUE fit; the cast keeps the low 32 bits, e.g. "FF336699" becomes
            // 0xFF336699. Without the setting, the primary colour resource is used.
            int ledColor = defaultLedColor != null ? (int) Long.parseLong(defaultLedColor, 16) : Utils.getResources().getColor(R.color.primaryColor);


            // The LED blinks 300 ms on and 1000 ms off, only for types with SHOW_LIGHTS and only
            // when LED notifications are enabled.
            if (mSettingsUICtrl.getBool(ESetting.UseLEDNotifications) && ledProperties > 0) {
                b.setLights(ledColor, 300, 1000);
            }

            // Only callers passing true request sound and vibration: message updates that ask for
            // it and buddy requests. The alert is skipped in Do Not Disturb presence and, when
            // configured, while a call exists.
            if (mNotificationParams.soundVibration) {
                Presence presence = mUICtrl.getPresenceUICBase().getUICtrlEvents().getPresence();

                if (presence.getStatus() != Presence.EPresenceStatus.eDoNotDisturb) {
                    boolean isCustomAlert = mSettingsUICtrl.getBool(ESetting.ImAlertSound);
                    boolean isVibration = mSettingsUICtrl.getBool(ESetting.ImAlertVibration);

                    if (mSettingsUICtrl.getBool(ESetting.NoImAlertWhileOnCall) && mPhoneUiCtrl.getCallCount() > 0) {
                        isCustomAlert = false;
                        isVibration = false;
                    }

                    if (isCustomAlert) {
                        String textTone = mSettingsUICtrl.getStr(ESetting.ImAlertTextTone);

                        // Without storage read permission, a tone whose URI contains /external/ is
                        // replaced by the silent-ringtone string.
                        if(textTone.contains("/external/") && !PermissionHandler.checkPermission(mAppContext, "android.permission.READ_EXTERNAL_STORAGE"))
                            textTone = LocalString.getStr(com.google.android.gms.R.string.tSilentRingtone);

                        // An empty tone string leaves the builder without a sound.
                        if (!TextUtils.isEmpty(textTone)) {
                            b.setSound(Uri.parse(textTone));
                        }
                    }

                    if (isVibration) {
                        // setDefaults replaces the builder's defaults with vibration only.
                        b.setDefaults(Notification.DEFAULT_VIBRATE);
                    }
                }
            }

            PendingIntent contentIntent = null;
            Intent notificationIntent = new Intent(mAppContext, MainActivity.class);
            notificationIntent.setAction(mNotificationParams.action);
            // Request code 0 is shared by all types, yet the PendingIntent differs per type
            // because its action differs. FLAG_UPDATE_CURRENT refreshes any existing one with the
            // same action.
            contentIntent = PendingIntent.getActivity(mAppContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            b.setContentIntent(contentIntent);
            
            if (mNotificationParams.type == ENotificationType.MissedCall){

                addActionButtons(b, mNotificationParams);

            }

            try {
                // The type's ordinal is the id, which matches the cancel calls elsewhere.
                mNotificationManager.notify(mNotificationParams.type.ordinal(), b.build());

            } catch (Exception e) {
                Log.fail(LOG_TAG, "Notification build exception, catching OS bug, where " +
                                   "mAppContext: " + mAppContext +
                                   ", NotificationParams.action: " + mNotificationParams.action +
                                   ", contentIntent: " + (contentIntent == null ? "" : contentIntent.toString()) +
                                   ", mNotificationParams.type: " + mNotificationParams.type +
                                   ", iconResId: " + mNotificationParams.iconResId +
                                   ", contentTitle: " + mNotificationParams.contentTitle +
                                   ", contentText: " + mNotificationParams.contentText +
                                   ", stacktrace: " + e);
            }
        }
    }

    /**
     * Uses three layouts. One message shows the sender name, with the body as secondary text.
     * Several messages in one session put the count in the title and the sender below it, e.g. 5
     * messages in 1 session formats the multiple string with 5 and shows the last sender. Several
     * sessions show only the count title.
     */
    private void updateUnreadMessageNotification(int unreadMsgCount, int unreadSessions, ImSession.ESessionType type, boolean playSoundAndVibration) {
    
        Log.d(LOG_TAG, "Unread message notification - " + unreadMsgCount + ", " + unreadSessions + ", " + type);

        boolean isIm = (type == ImSession.ESessionType.eIM);
        ENotificationType unreadType = isIm ? ENotificationType.UnreadIM : ENotificationType.UnreadSMS;

        if (unreadMsgCount != 0 && mUICtrl.getImUICBase() != null) {
            IImUICtrlEvents imUiCtrl = mUICtrl.getImUICBase().getUICtrlEvents();
            String action = isIm ? "NOTIFICATION_UNREAD_IM" : "NOTIFICATION_UNREAD_SMS";
            int iconResId = isIm ? R.drawable.ic_stat_notify_im : R.drawable.ic_stat_notify_sms;
            String contentTitle = isIm ? LocalString.getStr(com.google.android.gms.R.string.tSingleUnreadIm) : LocalString.getStr(com.google.android.gms.R.string.tSingleUnreadSms);
            // contentText starts as the multiple-message format string; the count cases below
            // format it into the title before replacing it.
            String contentText = isIm ? LocalString.getStr(com.google.android.gms.R.string.tMultipleUnreadIm) : LocalString.getStr(com.google.android.gms.R.string.tMultipleUnreadSms);
            String secondaryText = null;

            if (unreadMsgCount == 1) {
                contentText = imUiCtrl.getLastUnreadMessageDisplayName(type);
                secondaryText = imUiCtrl.getLastUnreadMessageBodyText(type);

            } else if (unreadSessions == 1) {
                contentTitle = String.format(contentText, unreadMsgCount);
                contentText = imUiCtrl.getLastUnreadMessageDisplayName(type);

            } else {
                contentTitle = String.format(contentText, unreadMsgCount);
                contentText = null;
            }

            updateNotificationParams(iconResId, null, contentTitle, contentText, secondaryText, unreadMsgCount, action, unreadType, playSoundAndVibration);
        
        } else {
            // Reached for a zero count or when no IM controller exists.
            mNotificationManager.cancel(unreadType.ordinal());
        }
    }

    /************************************************************
     * Interface methods 
     ***********************************************************/
    @Override
    public void onAccountStatusChanged(Account account) {
        // Transitional TryingToRegister changes leave the account notification unchanged.
        if (account.getAccountStatus() != EAccountStatus.TryingToRegister) {
            updateAccountNotification();
        }

        // When a SIP account stops being registered, the voicemail notification is recomputed, but
        // only if the master and voicemail flags allow it.
        if ((!account.isRegistered()) && (account.getType() == EAccountType.Sip) && mNotificationsEnabled && mNotificationsVoicemailEnabled) {
            updateNewVoicemailNotification(mAccountsUICtrl.getVMCountForAllMwiSubscribedActiveAccounts());
        }
    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo info) {
        updateAccountNotification();
    }

    @Override
    public void onPrimaryAccountChanged(Account account) {
        updateAccountNotification();
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail vm) {
        // The VoiceMail object's new-message count only selects the unknown-count text when it is
        // -1.
        if (mNotificationsEnabled && mNotificationsVoicemailEnabled) {
            updateNewVoicemailNotification(vm.getNewMessageCount());
        } else {
            Log.d(LOG_TAG, "Voicemail notification suppressed due to disabled setting");
        }
    }

    /**
     * Battery saver mode depends on WiFi and cell service, so connectivity changes recompute the
     * master switch without reposting or cancelling anything.
     */
    @Override
    public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType connType) {
        mNotificationsEnabled = checkNotificationsEnabled();
    }

    @Override
    public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState serviceState) {
        mNotificationsEnabled = checkNotificationsEnabled();
    }

    @Override
    public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState state, Object[] params) {
        // Active-call notifications ignore the master switch and depend only on their own flag.
        if (mNotificationsActiveCallEnabled) {
            updatePhoneNotification(state);
        } else {
            Log.d(LOG_TAG, "Active call notification suppressed due to disabled setting");
        }
    }

    @Override
    public void onMissedCallListUpdated(int listSize) {
        // listSize is used directly as the missed-call count.
        if (mNotificationsEnabled && mNotificationsMissedCallEnabled) {
            updateMissedCallNotification(listSize);
        } else {
            Log.d(LOG_TAG, "Missed call notification suppressed due to disabled setting");
        }
    }

    @Override
    public void updateUnreadMessagesNotification(int unreadMsgCount, int unreadSessions, ImSession.ESessionType type, boolean startSoundOrVibration) {
        // When the master switch is off, the update is dropped without logging or cancelling.
        if (mNotificationsEnabled) {
            boolean isIm = (type == ImSession.ESessionType.eIM);
            if ((isIm && mNotificationsIMEnabled) || (!isIm && mNotificationsSMSEnabled)) {
                updateUnreadMessageNotification(unreadMsgCount, unreadSessions, type, startSoundOrVibration);
            } else {
                Log.d(LOG_TAG, (isIm ? "IM" : "SMS") + " notification suppressed due to disabled setting");
            }
        }
    }

    @Override
    public void updateBuddySubscReqNotification(boolean show) {
        // Posted with count 0 and with sound and vibration on. The text uses the plural string
        // with the count when more than one request is pending.
        int count = mUICtrl.getPresenceUICBase().getUICtrlEvents().getNewRequestsCount();

        if (show && count > 0) {
            String message;

            if (count > 1)
                message = LocalString.getStr(com.google.android.gms.R.string.tNewBuddyRequestMultiple, count);
            else
                message = LocalString.getStr(com.google.android.gms.R.string.tNewBuddyRequest);

            updateNotificationParams(R.drawable.ic_stat_notify_new_buddy, null, message, null, null, 0, "NOTIFICATION_NEW_BUDDY_REQUEST", ENotificationType.XmppSubscRequest, true);
        }
        else
            mNotificationManager.cancel(ENotificationType.XmppSubscRequest.ordinal());
    }

    @Override
    public void updateRemoteDebugNotification(boolean show) {
        // The remote debug notification is ongoing, and the cancel uses its ordinal id.
        if (show) {
            String title = LocalString.getStr(com.google.android.gms.R.string.tRemoteDebug);
            String message = LocalString.getStr(com.google.android.gms.R.string.tRemoteDebugIsConnected);

            updateNotificationParams(R.drawable.ic_stat_raw_icons_remote_debugging_remote_debugging, null, title, message, null, 0, "NOTIFICATION_HDA", ENotificationType.RemoteDebug);
        } else {
            mNotificationManager.cancel(ENotificationType.RemoteDebug.ordinal());
        }
    }

    @Override
    public void onLocaleChanged() {
        // Texts are resolved when built, so a locale change rebuilds the account, missed-call and
        // message notifications. Voicemail and call notifications keep their old language until
        // their next update.
        setupNotifications();
    }

    /**
     * The callbacks with empty bodies here and below have no effect on notifications.
     */
    @Override
    public void onLogListUpdated() {

    }

    @Override
    public void onNewCommLog(ICommLog log) {
    
    }

    @Override
    public void onBlueToothStateChanged(boolean blueToothActive) {
    
    }

    @Override
    public void onCallQualityChanged(int level) {
    
    }

    @Override
    public void onGoodQualityProven() {
    
    }

    @Override
    public void onMicrophoneMuteStateChanged() {
    
    }

    @Override
    public void onCallLogCursorRefreshed() {
    
    }

    @Override
    public void onPoorNetworkQuality(boolean poor) {
    
    }

    @Override
    public void onSetPhoneNumber(String number) {
    
    }

    @Override
    public void onSetAddCallPhoneNumber(String number) {
    
    }

    @Override
    public void onWiredHeadsetStateChanged(boolean pluggedIn) {
    
    }

    @Override
    public void showRegEventDialog() {
    
    }

    @Override
    public void onChangeCallLogFilterType(LocalCallLogController.ECallLogFilterType type) {
    
    }

    @Override
    public void onUIEventCallback(int eventId, Object[] params) {
    
    }

    @Override
    public void onPktLossInfo(int lossRate) {
    
    }

    @Override
    public void onNativeCallTerminated() {
    
    }

    @Override
    public void onProvisioningLoginStateChanged(EProvisioningLoginState newState) {
        // Logging out clears the per-type notifications and logging in rebuilds them; other login
        // states change nothing.
        if (newState == EProvisioningLoginState.LoggedOut) {
            cancelNotifications();

        } else if (newState == EProvisioningLoginState.LoggedIn) {
            setupNotifications();
        }
    }

    @Override
    public void onProvisioningError(ProvisioningError err) {
        // module does not require action for this callback
    }

    @Override
    public void onForceCallUi() {
    
    }

    @Override
    public void OnCallDataUpdated(CallData cd) {

    }

    @Override
    public void onSettingsChanged(Set<ESetting> settings) {

        // A change to the master toggle or battery saver recomputes the switch and clears every
        // per-type notification. They return only on later events or on a setupNotifications call.
        if (   settings.contains(ESetting.NotificationsEnabled)
            || settings.contains(ESetting.BatterySaver))
        {
            mNotificationsEnabled = checkNotificationsEnabled();
            cancelNotifications();
        }

        // Each per-type toggle updates its cached flag and cancels that type's notification
        // whether it was turned on or off. Turning a type on shows nothing until the next event
        // for it.
        if (settings.contains(ESetting.NotificationsActiveCallEnabled)) {
            mNotificationsActiveCallEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsActiveCallEnabled);
            mNotificationManager.cancel(ENotificationType.Call.ordinal());
        }

        if (settings.contains(ESetting.NotificationsMissedCallEnabled)) {
            mNotificationsMissedCallEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsMissedCallEnabled);
            mNotificationManager.cancel(ENotificationType.MissedCall.ordinal());
        }

        if (settings.contains(ESetting.NotificationsVoicemailEnabled)) {
            mNotificationsVoicemailEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsVoicemailEnabled);
            mNotificationManager.cancel(ENotificationType.VoiceMail.ordinal());
        }

        if (settings.contains(ESetting.NotificationsIMEnabled)) {
            mNotificationsIMEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsIMEnabled);
            mNotificationManager.cancel(ENotificationType.UnreadIM.ordinal());
        }

        if (settings.contains(ESetting.NotificationsSMSEnabled)) {
            mNotificationsSMSEnabled = mSettingsUICtrl.getBool(ESetting.NotificationsSMSEnabled);
            mNotificationManager.cancel(ENotificationType.UnreadSMS.ordinal());
        }
    }

    @Override
    public void onUiCtrlShutDown() {
        // Removal failures are logged so that the detaching and clearing below still run.
        try {
            mNotificationManager.cancelAll();
        } catch(Exception e) {
            Log.fail(LOG_TAG, "onUiCtrlShutDown: Permission denied for notification controller!", e);
        }

        mUICtrl.getAccountsUICBase().getObservable().detachObserver(this);
        mUICtrl.getPhoneUICBase().getObservable().detachObserver(this);
        mUICtrl.getSettingsUICBase().getObservable().detachObserver(this);
        mUICtrl.getLogUICBase().getObservable().detachObserver(this);
        mUICtrl.getProvisioningUICBase().getObservable().detachObserver(this);
        // This check must read mSettingsUICtrl before that field is set to null below. It uses the
        // same flag as the constructor, so attach and detach match.
        if(mSettingsUICtrl.getBool(ESetting.FeatureRogersNabSync))
            mUICtrl.getNabSyncUICBase().getObservable().detachObserver(this);

        // All references are dropped here, so the instance is not usable after shutdown.
        mPhoneUiCtrl = null;
        mAccountsUICtrl = null;
        mSettingsUICtrl = null;
        mNotificationManager = null;
        mAppContext = null;
        mUICtrl = null;
    }

    /************************************************************
     * Callback methods 
     ***********************************************************/
    void fireOnNewStatusMessage(final StatusMessage msg) {
        // Builds an action that calls onNewStatusMessage(msg) on the observer it is given and
        // hands it to notifyObserver.
        notifyObserver(new INotificationAction<INotificationsUiControllerObserver>() {
            public void execute(INotificationsUiControllerObserver observer) {
                observer.onNewStatusMessage(msg);
            }
        });
    }

    @Override
    public void onPhoneUIShutdown() {

    }

    @Override
    public void onMissedCall() {

    }

    @Override
    public void onNoAudioFix(CallData cData, INetworkCtrlObserver.EConnType connType) {

    }

    @Override
    public void setAccountNotification(Notification notification) {
        // Replaces the notification that updateStatusBarNotification otherwise sets on each
        // account post.
        mNotification = notification;
    }

    @Override
    public Notification getAccountNotification() {
        return mNotification;
    }

    @Override
    public void setBriaSendLog(BriaSendLog logSenderUtility) {
        mLogSenderUtility = logSenderUtility;
    }

    @Override
    public BriaSendLog getBriaSendLog() {
        return mLogSenderUtility;
    }

    @Override
    public INotificationsUiController getUICtrlEvents() {
        // This class is its own action interface.
        return this;
    }

    @Override
    public void sendNewErrorMsg(String msg, StatusMessage.EStatusMsgCategory category) {
        // Messages without a sender are attributed to the application name. Every sendNew* variant
        // ends in fireOnNewStatusMessage through sendNewMsg.
        sendNewMsg(new StatusMessage(msg, Utils.getApplicationName(), category, StatusMessage.EStatusMsgType.MSG_TYPE_ERROR));
    }

    @Override
    public void sendNewErrorMsg(String from, String msg, StatusMessage.EStatusMsgCategory category) {
        sendNewMsg(new StatusMessage(msg, from, category, StatusMessage.EStatusMsgType.MSG_TYPE_ERROR));
    }

    @Override
    public void sendNewMsg(StatusMessage msg) {
        fireOnNewStatusMessage(msg);
    }

    @Override
    public void sendNewStatusMsg(String msg, StatusMessage.EStatusMsgCategory category) {
        sendNewMsg(new StatusMessage(msg, Utils.getApplicationName(), category, StatusMessage.EStatusMsgType.MSG_TYPE_STATUS));
    }

    @Override
    public void sendNewUrgentMsg(String from, String msg, StatusMessage.EStatusMsgCategory category) {
        // Urgent messages keep the sender given by the caller.
        sendNewMsg(new StatusMessage(msg, from, category, StatusMessage.EStatusMsgType.MSG_TYPE_URGENT));
    }

    /***********************************************
     * Main class for holding notification params
     **********************************************/
    private class NotificationParams {
        int    id;
        int    flags;
        int    iconResId;
        int    priority;
        int    count;
        /**
         * The timestamp is shown only on the account notification; updateNotificationParams
         * decides when it moves.
         */
        long   now;
        String action;
        String tickerText;
        String contentTitle;
        String contentText;
        String secondaryText;
        ENotificationType  type;
        boolean soundVibration;

        public NotificationParams() {
            id          = -1;
            action      = null;
            // Defaults are the not-registered icon, no type, and priority 0, which equals
            // PRIORITY_DEFAULT. Every update overwrites these before a post.
            iconResId   = R.drawable.ic_stat_notify_notregistered;
            tickerText  = null;
            contentTitle = null;
            contentText = null;
            secondaryText = null;
            now         = 0;
            type        = null;
            count       = 0;
            flags       = 0;
            priority    = 0;
        }
    }
}
