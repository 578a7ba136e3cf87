/*
 * Extends IccChannel with accessors for a session's sender, storage, listeners, registry and
 * subscribers, with register and unregister calls for providers, and with a foreground preference
 * enum.
 */
package com.solmetro.gt.icc;

public interface SessionChannel extends IccChannel {
    public static enum ForegroundPreference {
        PreferMeInForeground, PreferPeerInForeground, NoForegroundPreference
    }

    IccPeerInfo getChannel ();

    IccSender getSender ();

    IccStorage getStorage ();

    IccListener getListener ();

    WearSessionListener getDispatcher ();

    RequestHandler getRegistry ();

    void register (IccProvider provider) ;

    void unregister (IccProvider provider) ;

    Subscriber getReceiver ();

    ExtendedSubscriber getPolicy ();
}
