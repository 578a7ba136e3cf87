/*
 * Builds the dialer's view tree in code into the given layout and exposes each piece as a final
 * field. Under a vertical root come the top bar (logo, account icon, name and status, overflow
 * icon and a zero-size anchor), the entry row (number field, clear and backspace), four keypad
 * rows of three keys, and a bottom row with voice mail and dial buttons. The file's own add gives
 * every view without an id a generated one, unlike the call wrappers' helper. recolor sets only
 * the background, from the phone background setting.
 */
package com.lanvino.voip.ui.phone.dialer;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.Log;

/**
 * The views of the dialer: account bar, number field, keypad, dial and voice mail buttons. The
 * views are built in code into the screen layout, each with its own id.
 */
public class DialerScreenWrapper {
	private static final String TAG = "DialerScreenWrapper";

	public final ImageView companyLogo;
	public final ImageView overflowIcon;
	public final View overflowAnchor;
	public final ImageView accountIcon;
	public final TextView accountName;
	public final TextView accountStatus;
	public final EditText edit;
	public final ImageView editClear;
	public final LinearLayout btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btnAsterisk, btn0, btnHash;
	public final ImageView btn1image;
	public final TextView btn1text;
	public final ImageView btnBackspace;
	public final FrameLayout btnDial;
	public final ImageView btnDialIcon;
	public final FrameLayout btnVoicemail;
	public final ImageView btnVoicemailIcon;

	public DialerScreenWrapper(ViewGroup layout) {
		Context c = layout.getContext();
		LinearLayout root = column(c, layout);
		LinearLayout top = row(c, root);
		companyLogo = add(top, new ImageView(c));
		companyLogo.setImageResource(com.solmetro.gd.R.drawable.company_logo);
		accountIcon = add(top, new ImageView(c));
		// The fixed resource id is set before add, so add keeps it instead of generating one.
		accountIcon.setId(com.solmetro.gd.R.id.dialer_account_icon);
		LinearLayout names = column(c, top);
		accountName = add(names, new TextView(c));
		accountStatus = add(names, new TextView(c));
		overflowIcon = add(top, new ImageView(c));
		overflowIcon.setImageResource(com.solmetro.gd.R.drawable.btn_dialpad_more_oprions);
		overflowAnchor = add(top, new View(c));
		// Zero by zero, so the anchor takes no space in the top bar.
		overflowAnchor.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

		LinearLayout entry = row(c, root);
		edit = add(entry, new EditText(c));
		// Width 0 with weight 1 lets the number field take the width that clear and backspace
		// leave.
		edit.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		editClear = add(entry, new ImageView(c));
		editClear.setImageResource(com.solmetro.gd.R.drawable.ic_cancel);
		btnBackspace = add(entry, new ImageView(c));
		btnBackspace.setImageResource(com.solmetro.gd.R.drawable.btn_dialpad_backspace);

		LinearLayout[] keys = new LinearLayout[12];
		String labels = "123456789*0#";
		// keyRow holds the current row, and a new one starts at i = 0, 3, 6 and 9; e.g. i = 7 goes
		// into the row made at i = 6 and shows "8".
		LinearLayout keyRow = null;
		for (int i = 0; i < keys.length; i++) {
			if (i % 3 == 0)
				keyRow = row(c, root);
			keys[i] = column(c, keyRow);
			// Equal weights split each keypad row into three equal widths.
			keys[i].setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			TextView digit = add(keys[i], new TextView(c));
			digit.setText(String.valueOf(labels.charAt(i)));
			digit.setGravity(Gravity.CENTER);
		}
		btn1 = keys[0]; btn2 = keys[1]; btn3 = keys[2]; btn4 = keys[3]; btn5 = keys[4]; btn6 = keys[5];
		btn7 = keys[6]; btn8 = keys[7]; btn9 = keys[8]; btnAsterisk = keys[9]; btn0 = keys[10]; btnHash = keys[11];
		// Only the "1" key gets an extra image and text below its digit.
		btn1image = add(btn1, new ImageView(c));
		btn1text = add(btn1, new TextView(c));

		LinearLayout bottom = row(c, root);
		btnVoicemail = add(bottom, new FrameLayout(c));
		btnVoicemailIcon = add(btnVoicemail, new ImageView(c));
		btnDial = add(bottom, new FrameLayout(c));
		btnDialIcon = add(btnDial, new ImageView(c));
	}

	private static <V extends View> V add(ViewGroup parent, V view) {
		// Views that already have an id, such as the account icon, keep it; generateViewId gives
		// the others unique ids.
		if (view.getId() == View.NO_ID)
			view.setId(View.generateViewId());
		parent.addView(view);
		return view;
	}

	private static LinearLayout row(Context c, ViewGroup parent) {
		LinearLayout l = add(parent, new LinearLayout(c));
		l.setOrientation(LinearLayout.HORIZONTAL);
		// Rows centre their children vertically only, while columns centre both ways.
		l.setGravity(Gravity.CENTER_VERTICAL);
		return l;
	}

	private static LinearLayout column(Context c, ViewGroup parent) {
		LinearLayout l = add(parent, new LinearLayout(c));
		l.setOrientation(LinearLayout.VERTICAL);
		l.setGravity(Gravity.CENTER);
		return l;
	}

	/**
	 * The phone background colour for the dialer layout, as ColoringHelper.colorDialerTablet gives the phone keys.
	 */
	public void recolor(ViewGroup layout) {
		// A missing or unparsable colour setting is logged and the background is left as it was.
		try {
			layout.setBackgroundColor(ColoringHelper.convertToColorInt(Controllers.get().settings.getStr(ESetting.ColorPhoneBackground)));
		} catch (Exception e) {
			Log.w(TAG, "recolor: " + e);
		}
	}
}
