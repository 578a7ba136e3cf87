/*
 * Feeds QSItem entries to the quick-start list view, showing each item's text resource and icon in
 * a row built from the given layout. updateItems only swaps the list reference, so callers must
 * call notifyDataSetChanged afterwards for the view to change.
 */
package com.lanvino.voip.ui.phone;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.voip.R;

import java.util.List;

class QuickStartPhoneScreenAdapter extends BaseAdapter 
{
	private List<QSItem> mItems;
	private List<Integer> mImages;
	private Context mCtx;
	private int mItemLayout;
	private int mSecRscId;
	
	public QuickStartPhoneScreenAdapter(Context ctx, int rsc_item, List<QSItem> items) 
	{
		mItemLayout = rsc_item;
		mCtx = ctx;
		mItems = items;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        // A fresh row is inflated on every call; convertView is not reused.
        View v = View.inflate(mCtx, mItemLayout, null);
        TextView tv = (TextView) v.findViewById(R.id.quickStartMenu_item_tv);
        ImageView iv = (ImageView) v.findViewById(R.id.quickStartMenu_item_image_iv);
        
        QSItem item = mItems.get(position);
        tv.setText(item.mName);
        iv.setImageResource(item.mImageID);
        
        return v;
    }
	
	@Override
	public int getCount() {
		return mItems.size();
	}


	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}
	

	@Override
	public long getItemId(int position) {
		// Row IDs are positions, so they change whenever the list is rebuilt.
		return position;
	}
	
	public void updateItems(List<QSItem> items)
	{
		mItems = items;
	}
}
