/*
 * Publishes one process-wide bundle that holds the observables of the listed real controllers plus
 * an AppShutdown observable owned by the bundle. create() fills the bundle by calling
 * getObservable() once on each controller of the Controller, and destroy() clears it. get()
 * returns null instead of throwing like Controllers.get(), so listeners must check the result.
 * Each create() makes a fresh AppShutdown, so observers registered on an earlier bundle are not
 * notified by a later one.
 */
package com.lanvino.common.controller;

import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlObserver;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlObserver;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlObserver;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.featurex.IFeatureXCtrlObserver;
import com.lanvino.common.controller.migrate.IMigrateCtrlObserver;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlObserver;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.util.IObservable;

import java.util.Observable;

/**
 * The observables of the real controllers, for presenters and screens that only listen, and the
 * application-shutdown event. It exists from the creation of the Controller until its shutDown().
 */
public class Observables
{
    /**
     * Sent when the user exits the application, before the activities and the service stop.
     */
    public static class AppShutdown extends Observable
    {
        /**
         * setChanged() must come first: java.util.Observable.notifyObservers() does nothing unless
         * the changed flag is set, and it clears the flag afterwards, so each call notifies every
         * observer once with a null argument.
         */
        public void sendShutdownEvent()
        {
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Volatile so a bundle published by create() on one thread is seen by get() and isDestroyed()
     * on others.
     */
    private static volatile Observables sInstance;

    /**
     * Built with the bundle rather than taken from the Controller, so it lives only as long as
     * this instance.
     */
    public final AppShutdown appShutdown = new AppShutdown();
    public final IObservable<IAccountsCtrlObserver> accounts;
    public final IObservable<INetworkCtrlObserver> network;
    public final IObservable<IPhoneCtrlObserver> phone;
    public final IObservable<IVideoCtrlObserver> video;
    public final IObservable<IPresenceCtrlObserver> presence;
    public final IObservable<IContactsCtrlObserver> contacts;
    public final IObservable<IBuddyCtrlObserver> buddy;
    public final IObservable<IGenbandContactCtrlObserver> genbandContact;
    public final IObservable<IBWContactCtrlObserver> bwContact;
    public final IObservable<ILdapContactCtrlObserver> ldapContact;
    public final IObservable<IMigrateCtrlObserver> migrate;
    public final IObservable<IRemoteSyncCtrlObserver> remoteSync;
    public final IObservable<IFeatureXCtrlObserver> featureX;

    /**
     * If any of these controller fields is null, getObservable() throws a NullPointerException,
     * create() never assigns, and the previously published bundle, or null, stays in place.
     */
    private Observables(Controller c)
    {
        accounts = c.mAccountsCtrl.getObservable();
        network = c.mNetworkCtrl.getObservable();
        phone = c.mPhoneCtrl.getObservable();
        video = c.mVideoCtrl.getObservable();
        presence = c.mPresenceCtrl.getObservable();
        contacts = c.mContactsCtrl.getObservable();
        buddy = c.mBuddyCtrl.getObservable();
        genbandContact = c.mGenbandContactCtrl.getObservable();
        bwContact = c.mBWContactCtrl.getObservable();
        ldapContact = c.mLdapContactCtrl.getObservable();
        migrate = c.mMigrateCtrl.getObservable();
        remoteSync = c.mRemoteSyncCtrl.getObservable();
        featureX = c.mFeatureXCtrl.getObservable();
    }

    static void create(Controller controller)
    {
        sInstance = new Observables(controller);
    }

    static void destroy()
    {
        sInstance = null;
    }

    /**
     * @return null before the Controller exists and after its shutdown (see isDestroyed)
     */
    public static Observables get()
    {
        // Returns null rather than throwing; keep the result in a local, since destroy() on
        // another thread can clear the field between two calls.
        return sInstance;
    }

    public static boolean isDestroyed()
    {
        return sInstance == null;
    }
}
