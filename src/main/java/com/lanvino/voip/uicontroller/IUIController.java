package com.lanvino.voip.uicontroller;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.uicf.IUIControllerBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.airwatch.IAirWatchUiController;
import com.lanvino.voip.uicontroller.airwatch.IAirWatchUiControllerObserver;
import com.lanvino.voip.uicontroller.analytics.IAnalyticsUiCtrlActions;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlActions;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlObserver;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlActions;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlActions;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.im.IImUICtrlObserver;
import com.lanvino.voip.uicontroller.im.rogers.ISmsSyncUICtrlEvents;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.image.IImageUICtrlObserver;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlObserver;
import com.lanvino.voip.uicontroller.more_tab.IMoreTabUiCtrlEvents;
import com.lanvino.voip.uicontroller.more_tab.IMoreTabUiCtrlObserver;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlActions;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlObserver;
import com.lanvino.voip.uicontroller.presence.IPresenceUIActions;
import com.lanvino.voip.uicontroller.presence.IPresenceUIObserver;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserver;
import com.lanvino.voip.uicontroller.push.IPushUiCtrlActions;
import com.lanvino.voip.uicontroller.rcomm.provisioning.IRcsProvisioningUICtrlActions;
import com.lanvino.voip.uicontroller.rcomm.provisioning.IRcsProvisioningUICtrlObserver;
import com.lanvino.voip.uicontroller.remotedebug.IRemoteDebugUICtrlActions;
import com.lanvino.voip.uicontroller.remotedebug.IRemoteDebugUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.tab.SimpleNotification;
import com.lanvino.voip.uicontroller.webview.IWebViewUICtrlEvents;

/**
 * The UI-controller hub as the activities and the UI controllers see it: one specific UI
 * controller per feature (get...UICBase), the main activity and its state, and the screen states
 * kept while screens are not shown.
 */
public interface IUIController extends IUIControllerBase
{
    /**
     * The activities that report themselves as started (setStartedActivity).
     */
    enum EBriaActivity
    {
        SPLASH,
        MAIN,
        WEB
    }

    Context getContext();

    IUIBaseType.Accounts getAccountsUICBase();

    IUIBaseType.Phone getPhoneUICBase();

    /**
     * @return null: the network-login UI controller belongs to the oldest generation's
     *         controller, which this hub does not create (its accounts are in getAccountsUICBase)
     */
    default IUIBaseType.NetLogin getNetLoginUICBase()
    {
        return null;
    }

    /**
     * @return null: the video, social network and casting UI controllers belong to older
     *         generations of the in-call screens, which this hub does not create
     */
    default IUIBaseType.VideoInterface getVideoUICBase()
    {
        return null;
    }

    /** @return null, see {@link #getVideoUICBase()} */
    default IUIBaseType.Facebook getFacebookUICBase()
    {
        return null;
    }

    /** @return null, see {@link #getVideoUICBase()} */
    default IUIBaseType.Cast getCastUICBase()
    {
        return null;
    }

    /**
     * @return null: the oldest generation's settings belong to its controller, which this hub does
     *         not create (the settings are in getSettingsUICBase)
     */
    default com.lanvino.voip.settings.ISettings getSettings()
    {
        return null;
    }

    IUIBaseType.CommLog getLogUICBase();

    IUIBaseType.CallHead getCallHeadUICBase();

    IUIBaseType.StatusBar getStatusBarUICBase();

    SpecUICtrl<ISettingsUiObserver, ISettingsUiCtrlActions, ?> getSettingsUICBase();

    SpecUICtrl<?, IDialogUiCtrlActions, ?> getDialogUICBase();

    SpecUICtrl<IContactsUICtrlObserver, IContactsUICtrlEvents, ?> getContactsUICBase();

    SpecUICtrl<IBuddyUICtrlObserver, IBuddyUICtrlEvents, ?> getBuddyUICBase();

    SpecUICtrl<?, IGenbandContactUICtrlEvents, ?> getGenbandContactUICBase();

    SpecUICtrl<IPresenceUIObserver, IPresenceUIActions, ?> getPresenceUICBase();

    SpecUICtrl<IImUICtrlObserver, IImUICtrlEvents, ?> getImUICBase();

    /**
     * @return null unless this is a build with SMS synchronisation
     */
    SpecUICtrl<?, ISmsSyncUICtrlEvents, ?> getSmsSyncUICBase();

    SpecUICtrl<IImageUICtrlObserver, IImageUICtrlActions, ?> getImageUICBase();

    SpecUICtrl<IProvisioningUiCtrlObserver, IProvisioningUiCtrlActions, ?> getProvisioningUICBase();

    SpecUICtrl<INabSyncUICtrlObserver, INabSyncUICtrlActions, ?> getNabSyncUICBase();

    SpecUICtrl<ICallManagementUICtrlObserver, ICallManagementUICtrlActions, ?> getCallManagementUICBase();

    SpecUICtrl<IE911AddressManagementUICtrlObserver, IE911AddressManagementUICtrlActions, ?> getE911AddressManagementUICBase();

    SpecUICtrl<IBillingUiCtrlObserver, IBillingUiCtrlActions, ?> getBillingUICBase();

    SpecUICtrl<ILicenseUiCtrlObserver, ILicenseUiCtrlActions, ?> getLicenseUICBase();

    SpecUICtrl<?, IPushUiCtrlActions, ?> getPushUICBase();

    SpecUICtrl<?, IAnalyticsUiCtrlActions, ?> getAnalyticsUICBase();

    SpecUICtrl<IAirWatchUiControllerObserver, IAirWatchUiController, ?> getAirWatchUICBase();

    SpecUICtrl<?, IWebViewUICtrlEvents, ?> getWebViewUICBase();

    SpecUICtrl<IRcsProvisioningUICtrlObserver, IRcsProvisioningUICtrlActions, ?> getRcsProvisioningUICBase();

    /**
     * @return null while remote debugging (FeatureRemoteDebug) is off
     */
    SpecUICtrl<IRemoteDebugUICtrlObserver, IRemoteDebugUICtrlActions, ?> getRemoteDebugUICBase();

    SpecUICtrl<IMoreTabUiCtrlObserver, IMoreTabUiCtrlEvents, ?> getMoreTabUICBase();

    /**
     * @return null while the main activity is not between its start and its stop
     */
    MainActivity getMainActivity();

    void setMainActivity(MainActivity mainActivity);

    EActivityState getMainActivityState();

    void setMainActivityState(EActivityState state);

    /**
     * Remembers which activity started last and with which intent action.
     */
    void setStartedActivity(EBriaActivity activity, String action);

    /**
     * @return the activity and action last given to setStartedActivity, or null
     */
    Pair<EBriaActivity, String> getLastActivity();

    /**
     * Starts the main activity, or brings it to the front when it exists.
     */
    void bringMainActivityToForeground(Bundle extras);

    /**
     * Starts the main activity with the given intent action and extras (both may be null).
     */
    void showMainActivity(String action, Bundle extras);

    /**
     * The main activity left the foreground; the accounts may go into battery saving.
     */
    void apkGoesToBackground(boolean force);

    void apkGoesToForeground();

    /**
     * Shows the notice on the main activity now when it is running, otherwise keeps it for
     * getNotificationsToShow.
     */
    void showNotification(int id, SimpleNotification notification);

    /**
     * @return the notice kept while the main activity was not running (and forgets it), or null
     */
    SimpleNotification getNotificationsToShow();

    /**
     * Starts intercepting native outgoing calls (once).
     */
    void registerCallInterceptReceiver();

    void saveScreenState(ScreenStateStorage.ScreenKey screenKey, ScreenStateStorage.ScreenState screenState);

    ScreenStateStorage.ScreenState restoreScreenState(ScreenStateStorage.ScreenKey screenKey);

    void playDTMF(int tone);
}
