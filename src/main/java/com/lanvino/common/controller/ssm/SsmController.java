package com.lanvino.common.controller.ssm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.ScreenManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Simplified service messages: while the main activity is in the foreground, the announcement
 * page (ESetting.SsmUrl) is fetched now and then every hour. A page whose content differs from the
 * one last read is shown in the web view screen; the screen marks it read.
 */
public class SsmController extends RCtrlBase<Object, SsmController>
{
	private static final String LOG_TAG = "SsmController";
	private static final long CHECK_INTERVAL_MS = 60 * 60 * 1000L;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private SettingsCtrl mSettings;
	/** Raised by cancelAllOperations, so that a check already under way shows nothing. */
	private volatile int mGeneration;
	private String mShownStamp;

	private final Runnable mCheckTask = new Runnable()
	{
		@Override
		public void run()
		{
			check();
			mHandler.postDelayed(this, CHECK_INTERVAL_MS);
		}
	};

	public SsmController(IController controller)
	{
	}

	@Override
	public void onStartCtrl(IController controller, Context context)
	{
		mSettings = (SettingsCtrl) controller.getSettingsCtrl();
	}

	@Override
	public void onReadyCtrl()
	{
	}

	@Override
	public void onDestroyCtrl()
	{
		cancelAllOperations();
	}

	@Override
	public SsmController getEvents()
	{
		return this;
	}

	/**
	 * Checks for an announcement now and every hour until cancelAllOperations, when simplified
	 * service messages are enabled.
	 */
	public void scheduleCheck()
	{
		cancelAllOperations();
		if (!mSettings.areSimplifiedServiceMessagesEnabled())
			return;
		mHandler.post(mCheckTask);
	}

	public void cancelAllOperations()
	{
		mGeneration++;
		mHandler.removeCallbacks(mCheckTask);
	}

	/**
	 * With read true, the announcement shown last is not shown again until its content changes.
	 */
	public void setAnnouncementRead(boolean read)
	{
		if (mShownStamp == null)
			return;
		mSettings.set(ESetting.SsmReadStamp, read ? mShownStamp : "");
	}

	private void check()
	{
		final int generation = mGeneration;
		final String url = mSettings.getStr(ESetting.SsmUrl);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final String stamp = fetchStamp(url);
				if (stamp == null || stamp.equals(mSettings.getStr(ESetting.SsmReadStamp)))
					return;
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (generation == mGeneration)
							show(url, stamp);
					}
				});
			}
		}, LOG_TAG).start();
	}

	/**
	 * A stamp of the announcement page's content, or null when there is none (error, empty page).
	 */
	private static String fetchStamp(String url)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; )
				body.write(buffer, 0, n);
			in.close();
			return body.size() == 0 ? null : Integer.toHexString(java.util.Arrays.hashCode(body.toByteArray()));
		} catch (Exception e)
		{
			Log.d(LOG_TAG, "announcement check failed: " + e);
			return null;
		} finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	private void show(String url, String stamp)
	{
		BriaVoipService service = BriaVoipService.Instance();
		MainActivity activity = service == null || service.getUiController() == null ? null : service.getUiController().getMainActivity();
		ScreenManager screenManager = activity == null ? null : activity.getScreenManager();
		if (screenManager == null)
			return;
		Log.d(LOG_TAG, "showing announcement " + url);
		mShownStamp = stamp;
		screenManager.showScreen(EScreenContainer.DetailsScreen, new ScreenStateStorage.ScreenKey(EScreen.WebViewScreen.getScreenID(), url));
	}
}
