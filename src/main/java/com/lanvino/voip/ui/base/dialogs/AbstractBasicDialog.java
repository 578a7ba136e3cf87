/*
 * Builds a whole dialog view in code: a padded vertical layout holding a single-line large title,
 * a content area that fills the width, and a row of two buttons of equal width. The constructor
 * builds and links every view, and the getters hand those views to subclasses. onClick compares
 * the clicked view with the two buttons and calls the matching abstract hook, so a subclass sets
 * labels and listeners, fills the content, and then shows the result.
 */
package com.lanvino.voip.ui.base.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.R;

/**
 * A dialog with a title, a content area and two buttons (first: OK, second: Cancel until a
 * subclass relabels them). Subclasses fill the content, then call setContentView(getLayout()).
 */
public abstract class AbstractBasicDialog extends Dialog implements View.OnClickListener {

	private final LinearLayout mLayout;
	private final TextView mTitle;
	private final RelativeLayout mContent;
	private final Button mFirstButton;
	private final Button mSecondButton;

	public AbstractBasicDialog(Context context) {
		super(context);
		// Removes the window's own title bar so mTitle is the only title shown; window features
		// must be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// One value pads the outer layout on all sides and the content area above and below, so
		// the gaps between title, content and buttons match the outer margin.
		int padding = context.getResources().getDimensionPixelSize(com.solmetro.gd.R.dimen.spacing_normal);

		mLayout = new LinearLayout(context);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		mLayout.setPadding(padding, padding, padding, padding);

		mTitle = new TextView(context);
		mTitle.setSingleLine(true);
		mTitle.setTextAppearance(context, android.R.style.TextAppearance_Large);
		mLayout.addView(mTitle);

		mContent = new RelativeLayout(context);
		mContent.setPadding(0, padding, 0, padding);
		mLayout.addView(mContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout buttons = new LinearLayout(context);
		mFirstButton = new Button(context);
		mFirstButton.setText(context.getString(R.string.tOk));
		mSecondButton = new Button(context);
		mSecondButton.setText(context.getString(R.string.tCancel));
		// A width of 0 with weight 1 splits the row evenly, so each button takes half the width
		// whatever the length of its label.
		LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		buttons.addView(mFirstButton, half);
		// Each button gets its own LayoutParams object built from the first one rather than
		// sharing that instance.
		buttons.addView(mSecondButton, new LinearLayout.LayoutParams(half));
		mLayout.addView(buttons);
	}

	/** The whole dialog view, for setContentView. */
	protected View getLayout() {
		return mLayout;
	}

	protected TextView getTitle() {
		return mTitle;
	}

	protected RelativeLayout getContent() {
		return mContent;
	}

	protected Button getFirstButton() {
		return mFirstButton;
	}

	protected Button getSecondButton() {
		return mSecondButton;
	}

	/** Buttons call this only once a subclass sets the dialog as their listener. */
	@Override
	public void onClick(View v) {
		// Views are compared by identity, so clicks from any other view routed to this listener do
		// nothing.
		if (v == mFirstButton) {
			onFirstButtonClick();
		} else if (v == mSecondButton) {
			onSecondButtonClick();
		}
	}

	protected abstract void onFirstButtonClick();

	protected abstract void onSecondButtonClick();
}
