/*
 * Downloads images whose addresses the branding settings hold into a private files folder, and
 * shows them in image views in place of built-in drawables. setContext must come before any file
 * access, and allowDownload before startChoreographer will do anything. startChoreographer reads
 * the addresses on the calling thread, then fetches or deletes each image on a worker thread;
 * insertRuntimeBranded later decodes whatever file is there.
 */
package com.lanvino.common.customelements.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runtime branding: images whose address a branding setting holds are downloaded into the app's
 * files and shown instead of the built-in drawables.
 */
public final class RemoteBitmapUtils {
	private static final String TAG = "RemoteBitmapUtils";
	private static final String FOLDER = "runtime_branding";
	/** the settings holding addresses of branded images */
	private static final ESetting[] BRANDED_RESOURCES = { ESetting.RuntimeBrandingSplashBackground,
			ESetting.RuntimeBrandingAboutLogo, ESetting.RuntimeBrandingCallBackground };

	private static Context sContext;
	private static boolean sDownloadAllowed;

	/** Told when every branded image has been fetched. */
	public interface IChoreographerListener {
		void onChoreographyCompleted();
	}

	private RemoteBitmapUtils() {
	}

	public static void setContext(Context context) {
		sContext = context;
	}

	public static void allowDownload() {
		sDownloadAllowed = true;
	}

	public static ESetting[] getBrandedResources() {
		return BRANDED_RESOURCES;
	}

	/** Shows the downloaded image of the setting, or the default drawable when there is none. */
	public static void insertRuntimeBranded(ImageView view, ESetting setting, int defaultResId) {
		Bitmap bitmap = null;
		// Stored images are used only while the controllers are alive and the runtime-branding
		// feature is on; otherwise the default drawable wins even when a file exists.
		if (sContext != null && !Controllers.isDestroyed()
				&& Controllers.get().settings.getBool(ESetting.FeatureRuntimeBranding)) {
			File file = getFile(setting);
			if (file.exists()) {
				// decodeFile gives null for an unreadable file, which also falls back to the
				// default resource.
				bitmap = BitmapFactory.decodeFile(file.getPath());
			}
		}
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		} else {
			view.setImageResource(defaultResId);
		}
	}

	/** Downloads the branded images again in the background, then tells the listener. */
	public static void startChoreographer(final IChoreographerListener listener) {
		if (sContext == null || !sDownloadAllowed) {
			Log.w(TAG, "startChoreographer() - downloads not allowed yet");
			return;
		}
		// Addresses are read on the caller's thread, so the worker only touches files and the
		// network.
		final String[] urls = new String[BRANDED_RESOURCES.length];
		for (int i = 0; i < urls.length; i++) {
			urls[i] = Controllers.get().settings.getStr(BRANDED_RESOURCES[i]);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < urls.length; i++) {
					File file = getFile(BRANDED_RESOURCES[i]);
					// An empty address removes the stored image, so views return to their default
					// drawable.
					if (TextUtils.isEmpty(urls[i])) {
						file.delete();
					} else {
						download(urls[i], file);
					}
				}
				// Runs on the worker thread once every setting has been tried; download logs its
				// own failures.
				if (listener != null) {
					listener.onChoreographyCompleted();
				}
			}
		}, TAG).start();
	}

	private static File getFile(ESetting setting) {
		// Each setting maps to a file named after its constant, e.g.
		// runtime_branding/RuntimeBrandingAboutLogo; mkdirs creates the folder on first use.
		File folder = new File(sContext.getFilesDir(), FOLDER);
		folder.mkdirs();
		return new File(folder, setting.name());
	}

	private static void download(String address, File file) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(address).openConnection();
			// Bytes are written to a side file and reach the stored name only through the rename,
			// so a transfer that fails midway leaves the previous image in place.
			File temp = new File(file.getPath() + ".part");
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			}
			temp.renameTo(file);
		} catch (Exception e) {
			Log.e(TAG, "Cannot download branded image " + address, e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
