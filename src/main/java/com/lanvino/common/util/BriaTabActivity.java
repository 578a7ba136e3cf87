package com.lanvino.common.util;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.lanvino.common.uicf.IUIControllerBase;

import java.lang.reflect.ParameterizedType;

/**
 * Wrapper for the TabActivity which, when instantiated, binds to the BriaService of the
 * application (the class given as first type argument of the concrete subclass). Child
 * activities of the tabs (e.g. BriaPreferenceActivity) take the UI controller from here.
 */
public abstract class BriaTabActivity<T extends BriaService<IUIControllerReal>, IUIControllerReal extends IUIControllerBase> extends TabActivity {

	private static final String LOG_TAG = "BriaTabActivity";

	private IUIControllerReal _mController;
	private ServiceConnection _mConn = new ServiceConnection() {

		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName className, IBinder service) {
			BriaService<IUIControllerReal> briaService = ((BriaService.ServiceBinder)service).getService();
			_mController = briaService.getUiController();
			onConnected(_mController);
		}

		public void onServiceDisconnected(ComponentName className) {
			_mController = null;
			onDisconnected();
		}
	};

	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The service class is the first actual type argument of the concrete subclass.
		Class<?> cl = getClass();
		while (!(cl.getGenericSuperclass() instanceof ParameterizedType))
			cl = cl.getSuperclass();
		ParameterizedType superClass = (ParameterizedType)cl.getGenericSuperclass();
		Class<T> serviceClass = (Class<T>)superClass.getActualTypeArguments()[0];
		startService(new Intent(this, serviceClass));
		if (!bindService(new Intent(this, serviceClass), _mConn, Context.BIND_AUTO_CREATE)) {
			Log.e(LOG_TAG, "Failed to bind to service!");
		}
	}

	protected void onDestroy()
	{
		unbindService(_mConn);
		super.onDestroy();
	}

	/**
	 * Callback right after the activity connects to the service's UI controller.
	 */
	protected abstract void onConnected(IUIControllerReal controller);

	/**
	 * Callback when the service disconnects unexpectedly.
	 */
	protected void onDisconnected()
	{
	}

	/**
	 * @return the current UI controller, or null if it is not initialized
	 */
	public IUIControllerReal getUIController()
	{
		if (_mController == null)
			Log.e(LOG_TAG, "Controller is not initialized!");
		return _mController;
	}
}
