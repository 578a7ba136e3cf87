package com.lanvino.voip.ui.settings.preferences.core;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.lanvino.voip.R;

/**
 * A preference shown as a single button labelled with its title. Pressing the button clicks the
 * preference: its click listener, or else its {@link #onClick()}.
 */
public class ButtonPreference extends Preference implements View.OnClickListener {

	public ButtonPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayoutResource(R.layout.button_pref);
	}

	public ButtonPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.button_pref);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		Button button = (Button) view.findViewById(R.id.btnPreference);
		button.setText(getTitle());
		button.setEnabled(isEnabled());
		button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		OnPreferenceClickListener listener = getOnPreferenceClickListener();
		if (listener == null || !listener.onPreferenceClick(this)) {
			onClick();
		}
	}

	@Override
	protected boolean shouldPersist() {
		return false;
	}
}
