package com.lanvino.common.controller.settings.bw;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;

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
}
