package com.lanvino.common.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceActivity;

import com.lanvino.common.uicf.IUIControllerBase;

import java.lang.reflect.ParameterizedType;

/**
 * Wrapper for the PreferenceActivity which, when instantiated, will automatically attempt to
 * bind to the BriaService for the application.
 */
public abstract class BriaPreferenceActivity<T extends BriaService<IUIControllerReal>, IUIControllerReal extends IUIControllerBase> extends PreferenceActivity {

	private static final String LOG_TAG = "BriaPreferenceActivity";

	/**
	 *         ServiceConnection through which the UI hooks to the Service.
	 */
	private IUIControllerReal _mController;		
	private ServiceConnection _mConn = new ServiceConnection() {
		
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.  We cast its IBinder to a concrete
			// class and directly access it.
			BriaService<IUIControllerReal> briaService = ((BriaService.ServiceBinder)service).getService();

			_mController = briaService.getUiController();
			onConnected(_mController);
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected.
			_mController = null;
			onDisconnected();
		}
	};

	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if(!isChild())
		{
			// Instantiate the remote service for access by the Settings.  We get the class for the generic
			// type T so it will bind to the correct Service.
			ParameterizedType superClass = (ParameterizedType)this.getClass().getGenericSuperclass();
			Class<T> cl = (Class<T>)superClass.getActualTypeArguments()[0];
			startService(new Intent(BriaPreferenceActivity.this, cl));			
			if (!bindService(new Intent(BriaPreferenceActivity.this, cl), _mConn, Context.BIND_AUTO_CREATE)) {
				Log.e(LOG_TAG, "Failed to bind to service!");
			}
		}
	}

	protected void onDestroy()
	{
		if(!isChild())
		{
			unbindService(_mConn);	
		}
		super.onDestroy();
	}

	/**
	 * Callback right after the preference activity connects to the service's UI controller.  Although
	 * you can the UI controller returned by this method, it is safer to call getUIController(), since
	 * that method will always get the most up to date controller.
	 * 
	 * @param controller most up to date controller.
	 */
	protected abstract void onConnected(IUIControllerReal controller);
	
	/**
	 * Callback when the service disconnects unexpectedly for the preference activity.
	 */
	protected void onDisconnected()
	{
		
	}
	
	
	/**
	 * Returns the current UI controller for the preference activity.  If this activity is a child of
	 * the tab activity, it will get its controller from there, otherwise, the preference activity will
	 * get its own controller.
	 * 
	 * @return the current UI controller, or null if it is not initialized
	 */
	public final IUIControllerReal getUIController()
	{
		IUIControllerReal controller = null;
		if(isChild())
		{
			BriaTabActivity<T, IUIControllerReal> parentBriaTabActivity = (BriaTabActivity<T, IUIControllerReal>) getParent();
			controller = parentBriaTabActivity.getUIController();
		}
		else
		{
			// Otherwise, get the controller that this preference activity got connected to.  
			controller = _mController;
		}
		
		
		if(controller == null)
		{
			Log.e(LOG_TAG, "Controller is not initialized!");
		}
		
		return controller;
	}
}
