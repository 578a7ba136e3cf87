/*
 * Keeps a container's child views in step with a list of canned messages and reports which one the
 * user taps. assignData replaces the list, and redraw reuses children by position. It inflates and
 * colors new rows only where none exist, and it removes surplus rows past the end of the list.
 * Each row's text view holds its message as a tag, which onClick passes to the callback.
 */
package com.lanvino.voip.ui.im.canned;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.solmetro.gd.R;

import java.util.ArrayList;

public class ImCannedMessageListAdapter implements View.OnClickListener {
	private ViewGroup mContainer;
	private LayoutInflater mInflater;
	private ArrayList<CannedIM> mData = new ArrayList<CannedIM>();
	private ICannedIMChooseCallback mCallback;

	public ImCannedMessageListAdapter(Context context, ViewGroup container, ICannedIMChooseCallback callback) {
		mContainer = container;
		mCallback = callback;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = new ArrayList<CannedIM>();
	}

	private void redraw() {
		// Starts at -1 so that with an empty list the cleanup loop removes every child from index
		// 0.
		int i = -1;
		for (CannedIM msg : mData) {
			i = mData.indexOf(msg);
			if (mContainer.getChildAt(i) == null) {
				// create new item if doesn't exist
				LinearLayout itemLayout = (LinearLayout) mInflater.inflate(
						R.layout.canned_im_item, null);
				updateItem(new CannedIMWrapper(itemLayout), msg);
				ArrayList<ColoringData> dataSet = new ArrayList<ColoringData>();
				dataSet.add(new ColoringData(R.id.canned_im_item_tvCannedIM, null,
						ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
				// Coloring is applied only when a row is inflated; reused rows keep the coloring
				// they already have.
				ColoringHelper.colorViews(itemLayout, dataSet);
				mContainer.addView(itemLayout);
			}
			// update existing
			updateItem(new CannedIMWrapper(mContainer.getChildAt(i)), msg);

		}

		// clear others
		while (mContainer.getChildAt(i + 1) != null) {
			// Removes rows beyond the last message, e.g. 5 children and 3 messages leave only
			// indices 0 to 2.
			mContainer.removeViewAt(i + 1);
		}
	}

	private void updateItem(CannedIMWrapper wrapper, CannedIM item) {
		wrapper.getCannedIMtv().setText(item.getMessage());
		// The tag is what onClick hands to the callback as the chosen message.
		wrapper.getCannedIMtv().setTag(item.getMessage());
		wrapper.getCannedIMtv().setOnClickListener(this);
	}

	public void assignData(ArrayList<CannedIM> items) {
		// The list is kept by reference, not copied, and the rows are rebuilt at once.
		mData = items;
		redraw();
	}

	@Override
	public void onClick(View v) {
		mCallback.onCannedIMChosen(v.getTag().toString());
	}

}
