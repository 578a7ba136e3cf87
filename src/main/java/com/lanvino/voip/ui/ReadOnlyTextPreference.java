/*
 * Preference that shows text in a single TextView, inflated once in the constructor, and never
 * stores a value.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.voip.R;

public class ReadOnlyTextPreference extends Preference {
	private TextView mTextView;

	public ReadOnlyTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTextView = (TextView)View.inflate(context, R.layout.read_only_text_pref, null);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// The same TextView is returned on every call, so setText changes whatever is currently
		// shown.
		return mTextView;
	}
	
	public void setText(String text) {
		mTextView.setText(text);
	}
	
	@Override
	protected boolean shouldPersist() {
		// Returning false keeps this preference from writing to SharedPreferences.
		return false;
	}
	
}
