/*
 * Supplies the color picker list with one row per color the screen currently shows, each row
 * showing the color's name and a swatch tinted with that color. The adapter holds the list it gets
 * from the screen's getVisibleColors, both at construction and on each refresh call. Callers
 * change colors in that list, call refresh, and then notify the adapter so the rows redraw.
 */
package com.lanvino.voip.ui.settings.colors.picker;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.customelements.colorpicker.BriaColor;
import com.solmetro.gd.R;

import java.util.List;

public class ColorPickerListAdapter extends BaseAdapter {
	
	private List<BriaColor> mColors; 
	private ColorPickerScreen mScreen;
	private LayoutInflater mInflater;

	public ColorPickerListAdapter(ColorPickerScreen screen) {
		mScreen = screen;
		mInflater  = screen.getMainActivity().getLayoutInflater();
		refresh();
	}

	@Override
	public int getCount() {
		return mColors.size();
	}

	@Override
	public Object getItem(int position) {
		return mColors.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from each color object's hashCode, so an id stays stable only while that
		// hashCode does.
		return mColors.get(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.color_picker_list_item, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.color_picker_list_item_name);
			holder.color = (ImageView) convertView.findViewById(R.id.color_picker_list_item_color);
			// Storing the holder as the row's tag lets recycled rows skip the findViewById
			// lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.name.setText(mColors.get(position).getName());
		// The swatch drawable is tinted with SRC_ATOP using getFullAlphaValue rather than
		// getValue.
		holder.color.getDrawable().setColorFilter(mColors.get(position).getFullAlphaValue(), PorterDuff.Mode.SRC_ATOP);
		
		return convertView;
	}

	public void refresh() {
		mColors = mScreen.getVisibleColors();
	}
	
	private static class ViewHolder {
		public TextView name;
		public ImageView color;
	}

}
