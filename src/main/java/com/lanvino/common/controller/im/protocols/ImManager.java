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

	/**
	 * The bare address of a remote party: without surrounding spaces and angle brackets and
	 * without a "sip:", "sips:" or "xmpp:" scheme. For example " &lt;xmpp:bob@host&gt;" gives
	 * "bob@host".
	 */
	protected String getRemoteAddress(String address)
	{
		if (address == null)
			return null;
		String result = address.trim();
		if (result.startsWith("<") && result.endsWith(">"))
			result = result.substring(1, result.length() - 1).trim();
		for (String scheme : new String[] { "sip:", "sips:", "xmpp:" })
		{
			if (result.regionMatches(true, 0, scheme, 0, scheme.length()))
			{
				result = result.substring(scheme.length());
				break;
			}
		}
		return result;
	}

	protected void fireOnItemRemoved(final String accountId, final String remoteAddress)
	{
		notifyObserver(new INotificationAction<IImManagerObserver>()
		{
			@Override
			public void execute(IImManagerObserver observer)
			{
				observer.onItemRemoved(accountId, remoteAddress);
			}
		});
	}
}
