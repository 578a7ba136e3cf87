package com.lanvino.voip.ui.settings.preferences.core;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * Ringtone preference whose value, a ringtone URI string, is kept by the settings screen (set and
 * read with {@link #setRingtoneUriStr} and {@link #getRingtoneUriStr}) rather than in the shared
 * preferences. The summary shows the ringtone's title.
 */
public class CustomRingtonePreference extends RingtonePreference {
	private String mRingtoneUriStr;

	public CustomRingtonePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public String getRingtoneUriStr() {
		return mRingtoneUriStr;
	}

	public void setRingtoneUriStr(String ringtoneUriStr) {
		mRingtoneUriStr = ringtoneUriStr;
		Ringtone ringtone = TextUtils.isEmpty(ringtoneUriStr) ? null
				: RingtoneManager.getRingtone(getContext(), Uri.parse(ringtoneUriStr));
		setSummary(ringtone == null ? null : ringtone.getTitle(getContext()));
	}

	@Override
	protected Uri onRestoreRingtone() {
		return TextUtils.isEmpty(mRingtoneUriStr) ? null : Uri.parse(mRingtoneUriStr);
	}

	@Override
	protected void onSaveRingtone(Uri ringtoneUri) {
		String value = ringtoneUri == null ? "" : ringtoneUri.toString();
		if (callChangeListener(value)) {
			setRingtoneUriStr(value);
		}
	}
}
