/*
 * Declares the contract of the top-level controller: one getter per real controller plus a few
 * device-level entry points. Each getter is typed by IRealCtrlBase with the observer interface
 * first and the actions or events interface second. Callers pick a controller, register observers
 * on its observable, and call into it through the second type. Getters with a wildcard first
 * argument type only the calling side. shutDown() ends the period in which the Controllers and
 * Observables snapshots exist.
 */
package com.lanvino.common.controller;

import android.content.Context;

import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.airwatch.IAirWatchController;
import com.lanvino.common.controller.airwatch.IAirWatchControllerObserver;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlObserver;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.callhead.ICallHeadCtrlActions;
import com.lanvino.common.controller.callhead.ICallHeadCtrlObserver;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlEvents;
import com.lanvino.common.controller.callmonitor.ICallMonitorActions;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlActions;
import com.lanvino.common.controller.image.IImageCtrlActions;
import com.lanvino.common.controller.image.IImageCtrlObserver;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlObserver;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.dialog.IDialogCtrlActions;
import com.lanvino.common.controller.dialog.IDialogCtrlObserver;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.controller.migrate.IMigrateCtrlActions;
import com.lanvino.common.controller.migrate.IMigrateCtrlObserver;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.push.IPushCtrlObserver;
import com.lanvino.common.controller.rcomm.capability.IRcsCapabilityCtrlActions;
import com.lanvino.common.controller.rcomm.capability.IRcsCapabilityCtrlObserver;
import com.lanvino.common.controller.rcomm.filetransfer.IFileTransferCtrlActions;
import com.lanvino.common.controller.rcomm.filetransfer.IFileTransferCtrlObserver;
import com.lanvino.common.controller.rcomm.provisioning.IRcsProvisioningCtrlActions;
import com.lanvino.common.controller.rcomm.provisioning.IRcsProvisioningCtrlObserver;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;

/**
 * What the top-level controller offers the real controllers, the UI controllers and the
 * activities: the application context, each real controller (its actions through getEvents(),
 * its observable through getObservable()), call interception, DTMF tones and volume changes.
 */
public interface IController
{
    /**
     * The context given to controllers and activities; AccountsPersister reads its preferences
     * through Utils.getContext() instead.
     */
    Context getContext();

    /**
     * ISettingsCtrlActions is also the type AccountsPersister reads the MaxAccounts limit through.
     */
    IRealCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> getSettingsCtrl();

    IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> getNetworkCtrl();

    IRealCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions> getLicenseCtrl();

    IRealCtrlBase<IBillingCtrlObserver, IBillingCtrlActions> getBillingCtrl();

    IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> getAccountsCtrl();

    /**
     * Phone, video and presence pair their observer with an Events interface instead of an Actions
     * interface, so calls made through getEvents() on them are typed by that Events interface.
     */
    IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> getPhoneCtrl();

    IRealCtrlBase<IVideoCtrlObserver, IVideoCtrlEvents> getVideoCtrl();

    IRealCtrlBase<IPresenceCtrlObserver, IPresenceCtrlEvents> getPresenceCtrl();

    IRealCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions> getProvisioningCtrl();

    IRealCtrlBase<IContactsCtrlObserver, IContactsCtrlEvents> getContactsCtrl();

    IRealCtrlBase<IBuddyCtrlObserver, IBuddyCtrlEvents> getBuddyCtrl();

    IRealCtrlBase<IImCtrlObserver, IImCtrlEvents> getImCtrl();

    IRealCtrlBase<IGenbandContactCtrlObserver, IGenbandContactCtrlEvents> getGenbandContactCtrl();

    /**
     * Shares its observer and events types with getBroadWorksCommLogCtrl, so an observer written
     * for one log also fits the other, and code can drive either log through the same interface.
     */
    IRealCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> getLocalCommLogCtrl();

    IRealCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> getBroadWorksCommLogCtrl();

    IRealCtrlBase<IDialogCtrlObserver, IDialogCtrlActions> getDialogCtrl();

    IRealCtrlBase<ICallHeadCtrlObserver, ICallHeadCtrlActions> getCallHeadCtrl();

    IRealCtrlBase<IPushCtrlObserver, IPushCtrlActions> getPushCtrl();

    IRealCtrlBase<IMigrateCtrlObserver, IMigrateCtrlActions> getMigrateCtrl();

    IRealCtrlBase<IRemoteDebugCtrlObserver, IRemoteDebugCtrlActions> getRemoteDebugCtrl();

    /**
     * The observer type is a wildcard, so the compiler can type only the events side; registering
     * an observer on this controller needs a cast, because its observer type cannot be checked at
     * compile time.
     */
    IRealCtrlBase<?, ICallManagementCtrlEvents> getCallManagementCtrl();

    /**
     * Like getCallManagementCtrl, only the actions side is typed here.
     */
    IRealCtrlBase<?, ICallMonitorActions> getCallMonitorCtrl();

    IRealCtrlBase<?, IContactDiscoveryCtrlActions> getContactDiscoveryCtrl();
    IRealCtrlBase<IImageCtrlObserver, IImageCtrlActions> getImageCtrl();
    /**
     * The second type argument is the concrete NabSyncController class, so every public method of
     * that class is reachable as an action, and its observer type is an interface nested inside
     * it.
     */
    IRealCtrlBase<NabSyncController.INabSyncCtrlObserver, NabSyncController> getNabSyncCtrl();

    /**
     * Only the BroadWorks service-management actions are typed, as with the other wildcard
     * getters.
     */
    IRealCtrlBase<?, IBWServiceMgtCtrlActions> getBWServiceMgtCtrl();

    IRealCtrlBase<IRcsCapabilityCtrlObserver, IRcsCapabilityCtrlActions> getRcsCapabilityCtrl();

    IRealCtrlBase<IFileTransferCtrlObserver, IFileTransferCtrlActions> getFileTransferCtrl();

    IRealCtrlBase<IRcsProvisioningCtrlObserver, IRcsProvisioningCtrlActions> getRcsProvisioningCtrl();

    /**
     * The actions type is IAirWatchController itself, not a separate actions interface.
     */
    IRealCtrlBase<IAirWatchControllerObserver, IAirWatchController> getAirWatchCtrl();

    IRealCtrlBase<IAnalyticsCtrlObserver, IAnalyticsCtrlActions> getAnalyticsCtrl();

    /**
     * A number dialled in the native dialer and taken over by this application.
     */
    void callIntercepted(String numberToDial);

    /**
     * Plays a DTMF tone (ToneGenerator.TONE_DTMF_* or other ToneGenerator tone) for a short beep.
     */
    void playDTMF(int tone);

    /**
     * A system volume change (android.media.VOLUME_CHANGED_ACTION).
     */
    void handleVolumeChange(int stream, int volume);

    /**
     * Destroys the real controllers; afterwards Controllers and Observables are destroyed.
     */
    void shutDown();
}
