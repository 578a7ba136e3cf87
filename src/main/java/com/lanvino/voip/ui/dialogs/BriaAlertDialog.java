/*
 * Builds an AlertDialog whose OK button, set in the constructor, dismisses it. The compact flag is
 * chosen at construction and applied once the dialog has created its views.
 */
package com.lanvino.voip.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.lanvino.common.util.LocalString;
import com.google.android.gms.R;

/**
 * An alert with an OK button that closes it. A compact alert shows its message in small text.
 */
public class BriaAlertDialog extends AlertDialog {
	private final boolean mUseCompact;

	public BriaAlertDialog(Context context, boolean useCompact) {
		super(context);
		mUseCompact = useCompact;
		setButton(BUTTON_POSITIVE, LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The message view exists only after super.onCreate has built the alert's layout, so the
		// style is changed here rather than in the constructor. The null check covers alerts
		// without a message view.
		TextView message = (TextView) findViewById(android.R.id.message);
		if (mUseCompact && message != null) {
			message.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
		}
	}
}
