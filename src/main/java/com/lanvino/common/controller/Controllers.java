/*
 * Publishes one process-wide snapshot of the Controller's real-controller fields, so code can call
 * the concrete controller classes directly. create() builds the snapshot by copying each field
 * once, and destroy() clears it. If the Controller later reassigns one of its fields, the snapshot
 * does not see it. get() throws while no snapshot is published, so callers that may run outside
 * that period should ask isDestroyed() first.
 */
package com.lanvino.common.controller;

import com.lanvino.common.controller.accounts.AccountsCtrl;
import com.lanvino.common.controller.callhead.CallHeadController;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.contact.buddy.BuddyController;
import com.lanvino.common.controller.contact.bw.BWContactController;
import com.lanvino.common.controller.contact.genband.GenbandContactCtrl;
import com.lanvino.common.controller.contact.ldap.LdapContactController;
import com.lanvino.common.controller.contact.local.ContactsController;
import com.lanvino.common.controller.dialog.DialogController;
import com.lanvino.common.controller.migrate.MigrateCtrl;
import com.lanvino.common.controller.network.NetworkController;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.presence.PresenceController;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.controller.remotedebug.RemoteDebugController;
import com.lanvino.common.controller.remotesync.RemoteSyncController;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.ssm.SsmController;
import com.lanvino.common.controller.video.VideoController;

/**
 * Direct access to the real controllers, for code that calls them without going through
 * IController. It exists from the creation of the Controller until its shutDown().
 */
public class Controllers
{
    /**
     * Volatile so that a snapshot published by create() on one thread is the one get() sees on
     * another, and so that destroy() clearing it is seen as well.
     */
    private static volatile Controllers sInstance;

    public final IController base;
    public final SettingsCtrl settings;
    public final NetworkController network;
    public final AccountsCtrl accounts;
    public final PhoneController phone;
    public final VideoController video;
    public final PresenceController presence;
    public final ProvisioningCtrl provisioning;
    public final ContactsController contacts;
    public final BuddyController buddy;
    public final GenbandContactCtrl genbandContact;
    public final BWContactController bwContact;
    /**
     * Holds the same instance as bwContact, since both are copied from mBWContactCtrl, so the two
     * names reach one controller.
     */
    public final BWContactController broadworksContacts;
    public final LdapContactController ldapContact;
    public final LocalCallLogController localCommLog;
    public final DialogController dialog;
    public final CallHeadController callHead;
    public final MigrateCtrl migrate;
    public final RemoteDebugController remoteDebug;
    public final RemoteSyncController remoteSync;
    public final SsmController ssm;

    /**
     * Copies references only: a field that is still null on the Controller at this point stays
     * null here for the life of this snapshot.
     */
    private Controllers(Controller c)
    {
        base = c;
        settings = c.mSettingsCtrl;
        network = c.mNetworkCtrl;
        accounts = c.mAccountsCtrl;
        phone = c.mPhoneCtrl;
        video = c.mVideoCtrl;
        presence = c.mPresenceCtrl;
        provisioning = c.mProvisioningCtrl;
        contacts = c.mContactsCtrl;
        buddy = c.mBuddyCtrl;
        genbandContact = c.mGenbandContactCtrl;
        bwContact = c.mBWContactCtrl;
        broadworksContacts = c.mBWContactCtrl;
        ldapContact = c.mLdapContactCtrl;
        localCommLog = c.mLocalCommLogCtrl;
        dialog = c.mDialogCtrl;
        callHead = c.mCallHeadCtrl;
        migrate = c.mMigrateCtrl;
        remoteDebug = c.mRemoteDebugCtrl;
        remoteSync = c.mRemoteSyncCtrl;
        ssm = c.mSsmCtrl;
    }

    /**
     * Package-private, so only the controller package publishes a snapshot; calling it again
     * replaces the previous one.
     */
    static void create(Controller controller)
    {
        sInstance = new Controllers(controller);
    }

    static void destroy()
    {
        sInstance = null;
    }

    /**
     * @throws IllegalStateException before the Controller exists and after its shutdown
     */
    public static Controllers get()
    {
        // Reads the volatile field once into a local, so the null check and the return use the
        // same value even if destroy() runs in between.
        Controllers instance = sInstance;
        if (instance == null)
            throw new IllegalStateException("Controllers are not available");
        return instance;
    }

    /**
     * True both before create() and after destroy(); a false answer can be stale by the time get()
     * runs, which then still throws.
     */
    public static boolean isDestroyed()
    {
        return sInstance == null;
    }
}
