package com.lanvino.common.controller.im.protocols;

import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

/**
 * Base of the IM protocol managers: keeps their observers.
 */
public abstract class ImManager implements IImManager, IObservable<IImManagerObserver>
{
	private final SyncObservableDelegate<IImManagerObserver> mObservers = new SyncObservableDelegate<IImManagerObserver>();

	@Override
	public void attachObserver(IImManagerObserver observer)
	{
		mObservers.attachObserver(observer);
	}

	@Override
	public void detachObserver(IImManagerObserver observer)
	{
		mObservers.detachObserver(observer);
	}

	@Override
	public void notifyObserver(INotificationAction<IImManagerObserver> action)
	{
		mObservers.notifyObserver(action);
	}
}
