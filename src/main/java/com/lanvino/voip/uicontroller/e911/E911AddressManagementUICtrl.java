/*
 * Each request reads the URL on the calling thread and downloads on a new thread. The result is
 * posted back to the main looper, which stores it and notifies observers. mRequestRunning, guarded
 * by this object's lock, allows only one fetch at a time. mShutDown stops new requests and makes a
 * result that arrives after shutdown be dropped.
 */
package com.lanvino.voip.uicontroller.e911;

import android.os.Handler;
import android.os.Looper;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The registered 911 address: requestE911Address fetches it from the operator (ESetting.E911AddressUrl,
 * one address part per line) and tells the observers. It is fetched again when the 911 page of the
 * call management portal has loaded a page, since the user may have changed it there.
 */
public class E911AddressManagementUICtrl extends SpecUICtrl<IE911AddressManagementUICtrlObserver, IE911AddressManagementUICtrlActions, Void>
		implements IE911AddressManagementUICtrlActions {
	/**
	 * Also used as the fetch thread's name.
	 */
	private static final String TAG = "E911AddressManagementUICtrl";

	private final IUIController mUiController;
	private final IRealCtrlBase<IControllerObserver, IController> mController;
	/**
	 * Posting through this handler keeps the address update and the observer callbacks on the main
	 * thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because getFormattedE911Address may be called from any thread. It holds "" until
	 * the first successful fetch.
	 */
	private volatile String mFormattedAddress = "";
	/**
	 * Read and written only while holding this object's lock.
	 */
	private boolean mRequestRunning;
	private volatile boolean mShutDown;

	public E911AddressManagementUICtrl(IUIController uiController, IRealCtrlBase<IControllerObserver, IController> controller) {
		mUiController = uiController;
		mController = controller;
	}

	@Override
	public IE911AddressManagementUICtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		// A fetch already running is not cancelled; its result is dropped when posted.
		mShutDown = true;
	}

	@Override
	public String getFormattedE911Address() {
		return mFormattedAddress;
	}

	@Override
	public synchronized void requestE911Address() {
		// Calls made while a fetch runs are ignored, not queued.
		if (mRequestRunning || mShutDown)
			return;
		mRequestRunning = true;
		final String url = mController.getEvents().getSettingsCtrl().getEvents().getStr(ESetting.E911AddressUrl);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String address = fetchAddress(url);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (E911AddressManagementUICtrl.this) {
							// Cleared before the result checks, so a failed fetch still allows the
							// next request.
							mRequestRunning = false;
						}
						// A failed fetch keeps the previous address and notifies nobody.
						if (address == null || mShutDown)
							return;
						mFormattedAddress = address;
						notifyObserver(new INotificationAction<IE911AddressManagementUICtrlObserver>() {
							@Override
							public void execute(IE911AddressManagementUICtrlObserver observer) {
								observer.onE911AddressUpdated();
							}
						});
					}
				});
			}
		}, TAG).start();
	}

	@Override
	public void webViewFinishedLoading(String url, String pageTitle) {
		CallManagementItem item = mUiController.getCallManagementUICBase().getUICtrlEvents().getCallManagementItem();
		// Only the portal's 911 item triggers a refetch; url and pageTitle are not used.
		if (item != null && "call_management_911".equals(item.getKey()))
			requestE911Address();
	}

	/**
	 * The address parts joined with ", ", or null when it could not be fetched.
	 */
	private static String fetchAddress(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Up to 15 s to connect and 15 s for each read.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Any status other than 200 counts as a failure.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder address = new StringBuilder();
			// A body of "12 Main St", an empty line and "Springfield" gives "12 Main St,
			// Springfield".
			for (String line; (line = reader.readLine()) != null; ) {
				if (line.trim().length() == 0)
					continue;
				if (address.length() > 0)
					address.append(", ");
				address.append(line.trim());
			}
			reader.close();
			// An empty body returns "" rather than null, so it replaces the stored address and
			// observers are notified.
			return address.toString();
		} catch (Exception e) {
			Log.e(TAG, "fetching the 911 address failed: " + e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
