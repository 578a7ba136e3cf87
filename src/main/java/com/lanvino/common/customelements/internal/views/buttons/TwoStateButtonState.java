/*
 * Saved view state that adds one active flag on top of the parent view's state. writeToParcel
 * writes the parent's data first and then one byte, and the Parcel constructor reads them back in
 * that same order.
 */
package com.lanvino.common.customelements.internal.views.buttons;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * View state class for persisting state among orientation changes, etc.
 */
public class TwoStateButtonState extends View.BaseSavedState {
	/**
	 * Parcelable needs this creator so the framework can rebuild the state; it calls the private
	 * Parcel constructor.
	 */
	public static final Creator<TwoStateButtonState> CREATOR = new Creator<TwoStateButtonState>() {
		public TwoStateButtonState createFromParcel(Parcel in) {
			return new TwoStateButtonState(in);
		}

		public TwoStateButtonState[] newArray(int size) {
			return new TwoStateButtonState[size];
		}
	};

	private boolean mIsActive;

	private TwoStateButtonState(Parcel in){
		super(in);
		// Reads the byte written last by writeToParcel; any value other than 1 means inactive.
		mIsActive = in.readByte() == 1;
	}

	public TwoStateButtonState(Parcelable superState){
		super(superState);
	}

	public boolean isActive() {
		return mIsActive;
	}

	public void setIsActive(boolean isActive) {
		mIsActive = isActive;
	}
	
	@Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeByte((byte) (mIsActive ? 1 : 0));
    }
}
