/*
 * Lists crop options in a chooser dialog: the ArrayAdapter inflates each row from the platform's
 * select_dialog_item layout, then getView swaps in the option's title and puts its icon left of
 * the text.
 */
package com.lanvino.common.uireusable.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanvino.common.util.CropOption;

import java.util.List;

/**
 * The apps that can crop a photo, each with its icon and name, for a chooser dialog.
 */
public class ImageCropOptionAdapter extends ArrayAdapter<CropOption> {

	public ImageCropOptionAdapter(Context context, List<CropOption> options) {
		super(context, android.R.layout.select_dialog_item, android.R.id.text1, options);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		CropOption option = getItem(position);
		view.setText(option.title);
		view.setCompoundDrawablesWithIntrinsicBounds(option.icon, null, null, null);
		// The gap between icon and text reuses the row's left padding, so it matches the edge
		// margin.
		view.setCompoundDrawablePadding(view.getPaddingLeft());
		return view;
	}
}
