/*
 * Gives out the child views of one call-log row. Each getter looks up its view by id inside the
 * row view on the first call and keeps it in a field, so later calls reuse that result. The
 * wrapper has to be built around the inflated row layout, because every lookup searches only that
 * base view and its descendants.
 */
package com.lanvino.voip.ui.calllog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.voip.R;

/**
 * Wrapper is used to improve performance of screen, because we avoid having to call findViewById
 * each time we call the methods below.
 * 
 */
class CallLogItemWrapper {
	View mBaseView;
	ImageView mCallTypeIcon;
	ImageView mCallIcon;
	ImageView mTransferIcon;
	ImageView mCallRecordedIndicator;
	ImageView mIvAvatar;
	TextView mFirstName;
	TextView mLastName;
	TextView mDate;
	TextView mNumber;
	TextView mLabel;
	View mEmptyAreaBetweenImages;
	View mVerticalDivider;
	
	/**
	 * Nothing is looked up here; each child view is found only when its getter is first called.
	 */
	public CallLogItemWrapper(View baseView) {
		mBaseView = baseView;
	}
	
	public ImageView getCallTypeIcon() { 
		// A null field means the view has not been found yet. If the id is missing from the row,
		// findViewById returns null, so every call searches again.
		if (mCallTypeIcon == null) {
			mCallTypeIcon = (ImageView) mBaseView.findViewById(R.id.ivCallType_CommLogMain);
		}
		return mCallTypeIcon;
	}
	
	public ImageView getCallIcon() { 
		if (mCallIcon == null) {
			mCallIcon = (ImageView) mBaseView.findViewById(R.id.ivCall_CommLogMain);
		}
		return mCallIcon;
	}

	public ImageView getTransferIcon() { 
		if (mTransferIcon == null) {
			mTransferIcon = (ImageView) mBaseView.findViewById(R.id.ivTransfer_CommLogMain);
		}
		return mTransferIcon;
	}
	
	public TextView getLastName() { 
		if (mLastName == null) {
			mLastName = (TextView) mBaseView.findViewById(R.id.tvLastName_CommLogMain);
		}
		return mLastName;
	}
	
	public TextView getFirstName() { 
		if (mFirstName == null) {
			mFirstName = (TextView) mBaseView.findViewById(R.id.tvFirstName_CommLogMain);
		}
		return mFirstName;
	}
	
	public TextView getNumber() { 
		if (mNumber == null) {
			mNumber = (TextView) mBaseView.findViewById(R.id.tvExtension_CommLogMain);
		}
		return mNumber;
	}
	
	/**
	 * The call time view is cached in the mDate field.
	 */
	public TextView getCallTime() { 
		if (mDate == null) {
			mDate = (TextView) mBaseView.findViewById(R.id.tvCallTime_CommLogMain);
		}
		return mDate;
	}
	
	public TextView getLabel() { 
		if (mLabel == null) {
			mLabel = (TextView) mBaseView.findViewById(R.id.tvLabel_CommLogMain);
		}
		return mLabel;
	}

	public ImageView getCallRecordedIndicator() { 
		if (mCallRecordedIndicator == null) {
			mCallRecordedIndicator = (ImageView) mBaseView.findViewById(R.id.ivCallRecordedIndicator_CommLogMain);
		}
		return mCallRecordedIndicator;
	}
}
