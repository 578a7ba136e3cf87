/*
 * Gives lazy access to the child views of one comm log row. Each getter checks its field, runs
 * findViewById on the base view on the first call, stores the result and returns it. The getters
 * share only the base view, so they can be called in any order.
 */
package com.lanvino.voip.ui.commlog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.voip.R;

/**
 * Holds the views of a comm log row (R.layout.commlog_item_2), found on first use, so that
 * CommLogMainScreenAdapter does not search them again for every bind.
 */
class CommLogItemWrapper {
	/**
	 * Root of the row that every lookup searches under; it is final, so cached views always come
	 * from this one row.
	 */
	private final View mBaseView;
	private ImageView mCallTypeIcon;
	private ImageView mCallIcon;
	private ImageView mTransferIcon;
	private ImageView mCallRecordedIndicator;
	private TextView mContactName;
	private TextView mNumber;
	private TextView mDate;
	private TextView mLabel;
	private View mVerticalDivider;

	CommLogItemWrapper(View baseView) {
		mBaseView = baseView;
	}

	public ImageView getCallTypeIcon() {
		// A null result, such as when the layout lacks the id, is not cached, so every later call
		// searches again.
		if (mCallTypeIcon == null)
			mCallTypeIcon = (ImageView) mBaseView.findViewById(R.id.ivCallType_CommLogMain);
		return mCallTypeIcon;
	}

	public ImageView getCallIcon() {
		if (mCallIcon == null)
			mCallIcon = (ImageView) mBaseView.findViewById(R.id.ivCall_CommLogMain);
		return mCallIcon;
	}

	public ImageView getTransferIcon() {
		if (mTransferIcon == null)
			mTransferIcon = (ImageView) mBaseView.findViewById(R.id.ivTransfer_CommLogMain);
		return mTransferIcon;
	}

	public TextView getContactName() {
		if (mContactName == null)
			mContactName = (TextView) mBaseView.findViewById(R.id.tvFirstName_CommLogMain);
		return mContactName;
	}

	public TextView getNumber() {
		if (mNumber == null)
			mNumber = (TextView) mBaseView.findViewById(R.id.tvExtension_CommLogMain);
		return mNumber;
	}

	/** The call time of the row. */
	public TextView getCallTime() {
		if (mDate == null)
			mDate = (TextView) mBaseView.findViewById(R.id.tvCallTime_CommLogMain);
		return mDate;
	}

	public TextView getLabel() {
		if (mLabel == null)
			mLabel = (TextView) mBaseView.findViewById(R.id.tvLabel_CommLogMain);
		return mLabel;
	}

	public ImageView getCallRecordedIndicator() {
		if (mCallRecordedIndicator == null)
			mCallRecordedIndicator = (ImageView) mBaseView.findViewById(R.id.ivCallRecordedIndicator_CommLogMain);
		return mCallRecordedIndicator;
	}

	/** The divider between the call and the transfer icon. */
	public View getVerticalDivider() {
		if (mVerticalDivider == null)
			mVerticalDivider = mBaseView.findViewById(R.id.call_log_action_divider_up);
		return mVerticalDivider;
	}
}
