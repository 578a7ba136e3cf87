/*
 * Replaces the stock ringtone picker with an AlertDialog. onClick reads the ringtones of the
 * preference's type from RingtoneManager into parallel lists of URIs and titles. Tapping an item
 * records it and plays it, and OK passes the recorded URI to onSaveRingtone. The preview is
 * stopped before each new one plays, when the dialog is dismissed, and in activityStopped.
 */
package com.lanvino.voip.ui.settings.preferences.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.AttributeSet;

import com.lanvino.common.util.LocalString;
import com.google.android.gms.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Ringtone preference with its own picker: the ringtones of the preference's type in a list, each
 * played as a preview when chosen; OK keeps the chosen one. The preview stops when the activity
 * stops ({@link #activityStopped()}).
 */
public class CustRingtonePref2 extends CustomRingtonePreference implements DialogInterface.OnClickListener {
	private final List<Uri> mUris = new ArrayList<Uri>();
	private AlertDialog mDialog;
	private Ringtone mPreview;
	/**
	 * -1 means nothing is chosen; the list then opens with no item checked and OK saves nothing.
	 */
	private int mChosen = -1;

	public CustRingtonePref2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onClick() {
		RingtoneManager manager = new RingtoneManager(getContext());
		manager.setType(getRingtoneType());
		Cursor cursor = manager.getCursor();
		List<CharSequence> titles = new ArrayList<CharSequence>();
		// Cleared on every open so indexes match the titles of the dialog being built.
		mUris.clear();
		mChosen = -1;
		Uri current = onRestoreRingtone();
		while (cursor.moveToNext()) {
			Uri uri = manager.getRingtoneUri(cursor.getPosition());
			// If the current URI appears more than once, the last match is the one checked.
			if (uri.equals(current)) {
				mChosen = mUris.size();
			}
			mUris.add(uri);
			titles.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
		}
		mDialog = new AlertDialog.Builder(getContext()).setTitle(getTitle())
				.setSingleChoiceItems(titles.toArray(new CharSequence[titles.size()]), mChosen, this)
				.setPositiveButton(LocalString.getStr(R.string.tOk), this)
				.setNegativeButton(LocalString.getStr(R.string.tCancel), this).create();
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				stopPreview();
			}
		});
		mDialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// List taps give an index of 0 or more, while the dialog's buttons give negative
		// constants; Cancel only closes the dialog, whose dismiss listener stops the preview.
		if (which >= 0) {
			mChosen = which;
			stopPreview();
			mPreview = RingtoneManager.getRingtone(getContext(), mUris.get(which));
			if (mPreview != null) {
				mPreview.play();
			}
		} else if (which == DialogInterface.BUTTON_POSITIVE && mChosen >= 0) {
			onSaveRingtone(mUris.get(mChosen));
		}
	}

	private void stopPreview() {
		if (mPreview != null) {
			mPreview.stop();
			mPreview = null;
		}
	}

	/** Stops the preview and closes the picker. */
	public void activityStopped() {
		stopPreview();
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
}
