package com.lanvino.voip.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.google.android.gms.R;

/**
 * Asks the user, once enough calls went well, to rate the app in the store. "No" stops the
 * question for good; dismissing it asks again after the next run of good calls.
 */
public class ApplicationRater {
	private static final String TAG = "ApplicationRater";
	private static final String PREFS = "application_rater";
	private static final String KEY_GOOD_CALLS = "good_calls";
	private static final String KEY_DONT_ASK = "dont_ask";
	/** good calls before the question is asked */
	private static final int GOOD_CALLS_BEFORE_ASKING = 5;

	private ApplicationRater() {
	}

	/**
	 * @param goodCall a call just proved its quality; counts toward asking
	 */
	public static void showRateDialog(final Activity activity, boolean goodCall) {
		final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs.getBoolean(KEY_DONT_ASK, false)) {
			return;
		}
		int goodCalls = prefs.getInt(KEY_GOOD_CALLS, 0) + (goodCall ? 1 : 0);
		if (goodCalls < GOOD_CALLS_BEFORE_ASKING) {
			prefs.edit().putInt(KEY_GOOD_CALLS, goodCalls).apply();
			return;
		}
		prefs.edit().putInt(KEY_GOOD_CALLS, 0).apply();
		new AlertDialog.Builder(activity).setTitle(Utils.getApplicationName())
				.setMessage(Utils.getResourceString("tRateAppMessage"))
				.setPositiveButton(LocalString.getStr(R.string.tYes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(KEY_DONT_ASK, true).apply();
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
						} catch (ActivityNotFoundException e) {
							Log.w(TAG, "No store app to rate in");
						}
					}
				}).setNegativeButton(LocalString.getStr(R.string.tNo), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(KEY_DONT_ASK, true).apply();
					}
				}).show();
	}
}
