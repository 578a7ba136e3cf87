/*
 * Announces a real controller's creation or shutdown to subscribed lifetime observers. Callers
 * fire through getEvents and subscribe through getObservable, and both return this instance, so
 * firing and subscribing share one observer list. Each fire method wraps the observer callback in
 * a notification action and passes it to notifyObserver, which hands it to the delegate.
 */
package com.lanvino.common.controller;

import com.lanvino.common.uicf.IRCLifeTimeObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

/**
 * Broadcasts controller-creation events. It serves as its own events interface and observable, and
 * delegates observer storage to SyncObservableDelegate.
 */
class RealCtrlCtor implements IObservable<IRCLifeTimeObserver>, IRCFireBase<IRealCtrlCtorEvents, IRCLifeTimeObserver>, IRealCtrlCtorEvents
{
    /**
     * Set once at construction and never reassigned here, so every attach, detach and notify on
     * this instance reaches the same observer store.
     */
    private SyncObservableDelegate<IRCLifeTimeObserver> m_observableAdapter = new SyncObservableDelegate<IRCLifeTimeObserver>();
    
    public void attachObserver(IRCLifeTimeObserver aObserver) 
    {
        m_observableAdapter.attachObserver(aObserver);
    }
    
    public void detachObserver(IRCLifeTimeObserver aObserver)
    {
        m_observableAdapter.detachObserver(aObserver);
    }
    
    public void notifyObserver(INotificationAction<IRCLifeTimeObserver> aAction)
    {
        m_observableAdapter.notifyObserver(aAction);
    }
    
	@Override
	public IRealCtrlCtorEvents getEvents() {
		return this;
	}

    @Override
	public IObservable<IRCLifeTimeObserver> getObservable()
	{
		return this;
    }
	
	/**
	 * rc is final so the anonymous action can capture it. Every attached observer receives the
	 * same instance.
	 */
	public void fireOnRCCreated(final IRealCtrlBase<? extends IRealCtrlObserver, ?> rc)
	{		
        notifyObserver(new INotificationAction<IRCLifeTimeObserver>()
        {
            public void execute(IRCLifeTimeObserver a_observer)
            {
                a_observer.onRCCreated(rc);
            } // end of execute()
        });
	}	

	/**
	 * Mirrors fireOnRCCreated but calls onRCShuttingDown on each observer the delegate notifies.
	 */
	public void fireOnRCShuttingDown(final IRealCtrlBase<? extends IRealCtrlObserver, ?> rc)
	{
        notifyObserver(new INotificationAction<IRCLifeTimeObserver>()
        {
            public void execute(IRCLifeTimeObserver a_observer)
            {
                a_observer.onRCShuttingDown(rc);
            }
        });
	}
}
