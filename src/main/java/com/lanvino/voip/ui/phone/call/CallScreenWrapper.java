/*
 * Builds the call page's view tree in code and exposes each view as a final field for the page
 * code to fill and wire. The constructor stacks a vertical root: name and number, state, timer,
 * hidden conference participants, a swap row, the info bars, the two-row call panel, the hidden
 * DTMF keypad and the hang-up footer. The static helpers add, row, column, text, image and button
 * each create or take a view, add it to the parent and return it, and the video and unified
 * wrappers in this package reuse them. recolorLayout paints the background and non-button text
 * from the branding settings and falls back to a black background on any failure.
 */
package com.lanvino.voip.ui.phone.call;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.Log;
import com.solmetro.gd.R;

/**
 * The views of the call page: the remote party, call state and timer, the info bars, the button
 * panel, the DTMF keypad and the footer with hang-up. The views are built in code into the given
 * layout.
 */
public class CallScreenWrapper {
	private static final String TAG = "CallScreenWrapper";

	/**
	 * An image button with an on/off state (hold, mute, speaker).
	 */
	public static class ToggleImageButton extends ImageButton {
		/**
		 * On/off state kept beside the view's selected flag; setChecked keeps the two equal, and
		 * the selected flag drives a state-list drawable.
		 */
		private boolean mChecked;

		public ToggleImageButton(Context context) {
			super(context);
		}

		public boolean isChecked() {
			return mChecked;
		}

		public void setChecked(boolean checked) {
			mChecked = checked;
			setSelected(checked);
		}

		/**
		 * Same value as isChecked, for callers that speak of active and inactive.
		 */
		public boolean isActive() {
			return mChecked;
		}

		public void setActive(boolean active) {
			setChecked(active);
		}

		/**
		 * animate is accepted for the callers of animated toggles; the state changes at once.
		 */
		public void setActive(boolean active, boolean animate) {
			setChecked(active);
		}

		/**
		 * Shows the current state again (after a click that did not change it).
		 */
		public void redoToggleState() {
			// Re-applies mChecked to the selected flag and refreshes the drawable, restoring the
			// look after a press that left the state unchanged.
			setSelected(mChecked);
			refreshDrawableState();
		}
	}

	/**
	 * One horizontal row: account text, encryption icon, quality icon and text, then the
	 * poor-network and recording bars, both hidden until the page shows them.
	 */
	public static class InfoBars {
		public final TextView account;
		public final ImageView encrypted;
		public final LinearLayout callQualityContainer;
		public final ImageView callQualityIcon;
		public final TextView callQualityText;
		public final LinearLayout poorContainer;
		public final LinearLayout recordingContainer;
		public final ImageView recordingIcon;

		InfoBars(Context c, ViewGroup parent) {
			LinearLayout row = row(c, parent);
			account = text(c, row);
			encrypted = image(c, row);
			callQualityContainer = row(c, row);
			callQualityIcon = image(c, callQualityContainer);
			callQualityText = text(c, callQualityContainer);
			poorContainer = row(c, row);
			poorContainer.setVisibility(View.GONE);
			recordingContainer = row(c, row);
			recordingIcon = image(c, recordingContainer);
			recordingContainer.setVisibility(View.GONE);
		}
	}

	public static class CallPanel {
		public final LinearLayout container;
		public final ToggleImageButton hold;
		public final ToggleImageButton mute;
		public final ToggleImageButton speaker;
		public final ImageButton dtmf;
		public final ImageButton addCall;
		public final ImageButton mergeCalls;
		public final ImageButton splitConference;
		public final ImageButton output;
		public final ImageButton menu;

		/**
		 * Two rows of buttons: mute, DTMF, speaker and output on top; hold, add call, merge, split
		 * and more below.
		 */
		CallPanel(Context c, ViewGroup parent) {
			container = column(c, parent);
			LinearLayout row1 = row(c, container);
			LinearLayout row2 = row(c, container);
			mute = button(row1, new ToggleImageButton(c), R.drawable.btn_mute);
			dtmf = button(row1, new ImageButton(c), R.drawable.btn_dtmf);
			speaker = button(row1, new ToggleImageButton(c), R.drawable.btn_speakerphone);
			output = button(row1, new ImageButton(c), R.drawable.icon_speaker_spinner);
			hold = button(row2, new ToggleImageButton(c), R.drawable.btn_hold);
			addCall = button(row2, new ImageButton(c), R.drawable.btn_add_call);
			mergeCalls = add(row2, new ImageButton(c));
			splitConference = button(row2, new ImageButton(c), R.drawable.btn_split_conference);
			menu = button(row2, new ImageButton(c), R.drawable.btn_dialpad_more_oprions);
		}
	}

	public static class DtmfPanel {
		public final LinearLayout container;
		public final Button b1, b2, b3, b4, b5, b6, b7, b8, b9, astx, b0, hash;

		/**
		 * Twelve keys in four rows of three, with the whole keypad hidden at the start.
		 */
		DtmfPanel(Context c, ViewGroup parent) {
			container = column(c, parent);
			container.setVisibility(View.GONE);
			Button[] keys = new Button[12];
			String labels = "123456789*0#";
			for (int i = 0; i < keys.length; i++) {
				// A new row starts at every index divisible by 3 (0, 3, 6, 9), and other keys go
				// into the last row added; e.g. i = 4 lands in the row made at i = 3 and is
				// labelled "5".
				LinearLayout row = i % 3 == 0 ? row(c, container) : (LinearLayout) container.getChildAt(container.getChildCount() - 1);
				keys[i] = add(row, new Button(c));
				keys[i].setText(String.valueOf(labels.charAt(i)));
			}
			// Fields follow the label order "123456789*0#", so keys[9] is "*" and keys[10] is "0".
			b1 = keys[0]; b2 = keys[1]; b3 = keys[2]; b4 = keys[3]; b5 = keys[4]; b6 = keys[5];
			b7 = keys[6]; b8 = keys[7]; b9 = keys[8]; astx = keys[9]; b0 = keys[10]; hash = keys[11];
		}
	}

	public final TextView callNameNumber;
	public final TextView callState;
	public final TextView callTimer;
	public final TextView callConferenceParticipants;
	public final ImageView chevron;
	public final ImageButton swapCalls;
	public final InfoBars infoBars;
	public final CallPanel callPanel;
	public final DtmfPanel dtmfPanel;
	public final LinearLayout footer;
	public final ImageButton hangup;

	public CallScreenWrapper(ViewGroup layout) {
		Context c = layout.getContext();
		// Everything below hangs from one vertical root added to the given layout.
		LinearLayout root = column(c, layout);
		callNameNumber = text(c, root);
		callState = text(c, root);
		callTimer = text(c, root);
		callConferenceParticipants = text(c, root);
		// Hidden until the page has conference participants to show.
		callConferenceParticipants.setVisibility(View.GONE);
		LinearLayout swapRow = row(c, root);
		chevron = image(c, swapRow);
		chevron.setImageResource(R.drawable.ic_navigation_arrow);
		swapCalls = button(swapRow, new ImageButton(c), R.drawable.btn_swap_calls);
		infoBars = new InfoBars(c, root);
		callPanel = new CallPanel(c, root);
		dtmfPanel = new DtmfPanel(c, root);
		footer = row(c, root);
		hangup = button(footer, new ImageButton(c), R.drawable.btn_hangup);
	}

	// ---- view building, shared with the other call page wrappers ----

	static <V extends View> V add(ViewGroup parent, V view) {
		// Returning the same view lets creation, adding and field assignment happen in one
		// expression.
		parent.addView(view);
		return view;
	}

	static LinearLayout row(Context c, ViewGroup parent) {
		LinearLayout l = add(parent, new LinearLayout(c));
		l.setOrientation(LinearLayout.HORIZONTAL);
		l.setGravity(Gravity.CENTER);
		return l;
	}

	static LinearLayout column(Context c, ViewGroup parent) {
		LinearLayout l = add(parent, new LinearLayout(c));
		l.setOrientation(LinearLayout.VERTICAL);
		l.setGravity(Gravity.CENTER_HORIZONTAL);
		return l;
	}

	static TextView text(Context c, ViewGroup parent) {
		TextView t = add(parent, new TextView(c));
		t.setGravity(Gravity.CENTER);
		// A failure to read or convert ESetting.ColorCallText is logged and the view keeps its
		// default colour, so a bad setting never stops the page from being built.
		try {
			t.setTextColor(ColoringHelper.convertToColorInt(Controllers.get().settings.getStr(ESetting.ColorCallText)));
		} catch (Exception e) {
			Log.w(TAG, "text: " + e);
		}
		return t;
	}

	static ImageView image(Context c, ViewGroup parent) {
		return add(parent, new ImageView(c));
	}

	static <V extends ImageButton> V button(ViewGroup parent, V button, int image) {
		button.setImageResource(image);
		return add(parent, button);
	}

	/**
	 * Call background and text colours of the branding, for the views of the layout.
	 */
	static void recolorLayout(ViewGroup layout) {
		// A null layout is left alone.
		if (layout == null)
			return;
		try {
			layout.setBackgroundColor(ColoringHelper.getCallBackgroundColor());
			int textColor = ColoringHelper.convertToColorInt(Controllers.get().settings.getStr(ESetting.ColorCallText));
			setTextColor(layout, textColor);
		} catch (Exception e) {
			Log.w(TAG, "recolor: " + e);
			// Text colours set before the failure stay; only the background falls back to black.
			layout.setBackgroundColor(Color.BLACK);
		}
	}

	/**
	 * Walks the tree depth first. Button is a TextView subclass, so it is skipped explicitly,
	 * which keeps the DTMF key labels out of the call text colour.
	 */
	private static void setTextColor(ViewGroup group, int color) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof TextView && !(v instanceof Button))
				((TextView) v).setTextColor(color);
			else if (v instanceof ViewGroup)
				setTextColor((ViewGroup) v, color);
		}
	}

	public void recolor(ViewGroup layout) {
		recolorLayout(layout);
	}

	public void recolorCallPanel(ViewGroup layout) {
		// Recolours only the call panel's container.
		recolorLayout(callPanel.container);
	}
}
