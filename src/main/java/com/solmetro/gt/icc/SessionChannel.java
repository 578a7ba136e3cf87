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

    void register (IccProvider found) ;

    void unregister (IccProvider inbound) ;

    Subscriber getReceiver ();

    ExtendedSubscriber getPolicy ();
}
