/*
 * Caches BroadWorks server data in a concurrent map, one object per class. load fills the map on a
 * miss, using the user name, domain and password of the BroadWorks account and the global Xsi
 * server setting. store, createBroadWorksAnywhereLocation and deleteBroadWorksAnywhereLocation
 * write to the server and drop the affected entry, so the next load reads the server again.
 * reloadAllBroadWorksData and onDestroyCtrl clear the whole map. A caller of load gets the very
 * object held in the map.
 */
package com.lanvino.common.controller.settings.bw;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the BroadWorks self-service data read from the server, one object per kind (keyed by its
 * class), until it is reloaded.
 */
public class BWServiceMgtController extends RCtrlBase<Object, IBWServiceMgtCtrlActions> implements IBWServiceMgtCtrlActions
{
	private static final String TAG = "BWServiceMgtController";

	private final IController mController;
	private final Map<Class<?>, Object> mData = new ConcurrentHashMap<Class<?>, Object>();

	public BWServiceMgtController(IController controller)
	{
		mController = controller;
	}

	@Override
	public IBWServiceMgtCtrlActions getEvents()
	{
		return this;
	}

	@Override
	public void onStartCtrl(IController controller, Context context)
	{
	}

	@Override
	public void onReadyCtrl()
	{
	}

	@Override
	public void onDestroyCtrl()
	{
		mData.clear();
	}

	@Override
	public void reloadAllBroadWorksData()
	{
		Log.d(TAG, "reloadAllBroadWorksData: " + mData.size() + " kinds dropped");
		mData.clear();
	}

	/** User, domain, password and Xsi server of the BroadWorks account. */
	private String[] credentials() throws BroadWorksException
	{
		Account account = mController.getSettingsCtrl().getEvents().getBroadWorksAccount();
		// The order user, domain, password, server matches the argument order of every
		// BroadWorksConnectionManager call below. The values are read anew on each call, so edited
		// account settings take effect on the next request.
		return new String[] { account.getStr(EAccSetting.BwUserName), account.getStr(EAccSetting.Domain),
				account.getStr(EAccSetting.BwPassword), mController.getSettingsCtrl().getEvents().getStr(ESetting.BroadWorksXsiServer) };
	}

	@Override
	public <T> T load(Class<T> kind) throws BroadWorksException
	{
		// On a hit the server is not asked at all, until a reload or a write drops the entry.
		Object data = mData.get(kind);
		if (data == null)
		{
			String[] c = credentials();
			data = BroadWorksConnectionManager.load(kind, c[0], c[1], c[2], c[3]);
			mData.put(kind, data);
		}
		return kind.cast(data);
	}

	@Override
	public void store(Object service) throws BroadWorksException
	{
		// Dropped: the caller changed this object already, and the next load reads what the server keeps.
		try
		{
			String[] c = credentials();
			BroadWorksConnectionManager.store(service, c[0], c[1], c[2], c[3]);
		}
		finally
		{
			// The entry is dropped even when the write throws, so a failed store does not leave
			// the caller's changed object in the map. The key is the object's runtime class, which
			// is the key load used only when that class is exactly the kind it was loaded as.
			mData.remove(service.getClass());
		}
	}

	@Override
	public void createBroadWorksAnywhereLocation(BroadWorksAnywhereLocation location) throws BroadWorksException
	{
		// The entry is dropped before the request, so even when credentials() or the request
		// throws, the next load of BroadWorksAnywhere reads the server.
		mData.remove(BroadWorksAnywhere.class);
		String[] c = credentials();
		BroadWorksConnectionManager.createBroadWorksAnywhereLocation(location, c[0], c[1], c[2], c[3]);
	}

	@Override
	public void deleteBroadWorksAnywhereLocation(String phoneNumber) throws BroadWorksException
	{
		mData.remove(BroadWorksAnywhere.class);
		String[] c = credentials();
		BroadWorksConnectionManager.deleteBroadWorksAnywhereLocation(phoneNumber, c[0], c[1], c[2], c[3]);
	}

	@Override
	public void callEnterpriseNumber(String number) throws BroadWorksException
	{
		String[] c = credentials();
		// Leaves the cached data as it is.
		BroadWorksConnectionManager.callNumber(number, c[0], c[1], c[2], c[3]);
	}
}
