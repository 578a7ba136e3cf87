package com.lanvino.common.mdm;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.File;

/**
 * Helpers for the device-management (container, AirWatch) builds: copy/paste and data-leakage
 * restrictions and the remote wipe.
 */
public final class MdmUtils {

	private static final String LOG_TAG = MdmUtils.class.getSimpleName();

	/** Set by the AirWatch restriction policy. */
	private static boolean sAirWatchRestrictedClipboard = false;

	private MdmUtils() {
	}

	public static void setAirWatchRestrictedClipboard(boolean restricted) {
		sAirWatchRestrictedClipboard = restricted;
	}

	/**
	 * Container builds always enforce the data-leakage policy of the container.
	 */
	public static boolean isDataLeakagePolicyEnforced() {
		return Utils.isGoodDynamicsBuild();
	}

	public static boolean isCopyPasteRestricted() {
		return sAirWatchRestrictedClipboard || isDataLeakagePolicyEnforced();
	}

	/**
	 * Takes away text selection, and with it cut, copy and paste, from an edit field.
	 */
	public static void blockCopyPasteOnEditText(EditText editText) {
		if (editText == null) {
			return;
		}
		editText.setLongClickable(false);
		editText.setTextIsSelectable(false);
		editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}
		});
	}

	/**
	 * The container library draws its own screens with the brand logo. That library is not part of
	 * this build, so there is nothing to brand.
	 */
	public static void applyGoodBranding(Activity activity, Drawable logo) {
		Log.d(LOG_TAG, "applyGoodBranding(): no container library in this build");
	}

	/**
	 * Deletes every file of the application: databases, preferences, files and caches.
	 */
	public static void wipeAllData() {
		Context context = Utils.getContext();
		File dataDir = new File(context.getApplicationInfo().dataDir);
		File[] children = dataDir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (!child.getName().equals("lib")) {
					deleteRecursively(child);
				}
			}
		}
		deleteRecursively(context.getExternalCacheDir());
		Log.d(LOG_TAG, "wipeAllData() done");
	}

	/**
	 * Lets the system clear the data of the application; the process is ended by the system.
	 */
	public static void wipeAllDataWithPackageManager() {
		ActivityManager am = (ActivityManager) Utils.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null || !am.clearApplicationUserData()) {
			wipeAllData();
		}
	}

	private static void deleteRecursively(File file) {
		if (file == null) {
			return;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		if (!file.delete()) {
			Log.w(LOG_TAG, "could not delete " + file);
		}
	}
}
