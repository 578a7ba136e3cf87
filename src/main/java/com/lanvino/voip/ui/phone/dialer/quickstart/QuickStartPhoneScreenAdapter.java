/*
 * Turns the quick-start item list into rows. Each row is inflated from the given item layout,
 * filled with the item's caption and icon, given the app fonts, and has its icon tinted with the
 * brand tint color. The adapter keeps a reference to the caller's list, so changes to that list
 * appear after notifyDataSetChanged.
 */
package com.lanvino.voip.ui.phone.dialer.quickstart;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.Utils;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;

class QuickStartPhoneScreenAdapter extends BaseAdapter {
    private int mItemLayout;
    /**
     * A reference, not a copy; the screen refills this same list.
     */
    private List<QSItem> mItems;
    private Context mCtx;

    public QuickStartPhoneScreenAdapter(Context aCtx, int aItemLayout, List<QSItem> aItems){
        mItemLayout = aItemLayout;
        mCtx = aCtx;
        mItems = aItems;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return mItems.size();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int aPosition) {
        return mItems.get(aPosition);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int aPosition) {
        // Ids are positions, so they change whenever the list is rebuilt.
        return aPosition;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
        // A new row is inflated on every call, and aConvertView is not reused.
        ViewGroup itemView = (ViewGroup) View.inflate(mCtx, mItemLayout, null);
        TextView caption = (TextView) itemView.findViewById(R.id.quickstart_item_text);
        ImageView icon = (ImageView) itemView.findViewById(R.id.quickstart_item_icon);
        QSItem qsItem = mItems.get(aPosition);
        caption.setText(qsItem.mName);
        icon.setImageResource(qsItem.mImageID);


        Utils.applyFontsToAllChildViews(itemView, false);

        // Only the icon is tinted; the caption keeps the layout's color.
        List<ColoringData> mColoringData = new ArrayList<ColoringData>();
        mColoringData.add(new ColoringData(R.id.quickstart_item_icon, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple,false));
        ColoringHelper.colorViews(itemView, mColoringData);

        return itemView;
    }

    /**
     * Swaps the reference only; the caller must still call notifyDataSetChanged to redraw.
     */
    public void updateItems(List<QSItem> aItems) {
        mItems = aItems;
    }

}
