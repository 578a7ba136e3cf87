/*
 * Binds IconizedListItem rows into a fixed settings-list layout, with icon display controlled by
 * setters: mShowIcons hides every icon, mUseColoredIcons tints each one with mIconColor, and
 * mIconPadding pads the icon on all four sides. The setters only store values and trigger no
 * redraw, so a change shows only when rows are bound again.
 */
package com.lanvino.common.uiframework.lists.iconized;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.solmetro.gd.R;

/**
 * Shows {@link IconizedListItem}s: the icon, optionally tinted and padded, then the name.
 */
public class IconizedListAdapter extends AbstractRecyclerAdapter<IconizedListItem, IconizedListAdapter.ViewHolder> {
    private int mIconColor;
    private boolean mUseColoredIcons;
    private int mIconPadding;
    private boolean mShowIcons = true;

    public IconizedListAdapter(RecyclerView recyclerView) {
        super(recyclerView, R.layout.settings_screen_list_item);
    }

    public void setIconColor(int color) {
        mIconColor = color;
    }

    /** tint the icons with the icon colour */
    public void setUseColoredIcons(boolean useColoredIcons) {
        mUseColoredIcons = useColoredIcons;
    }

    public void setIconPadding(int padding) {
        mIconPadding = padding;
    }

    public void setShowIcons(boolean showIcons) {
        mShowIcons = showIcons;
    }

    @Override
    protected ViewHolder provideNewViewHolder(View view, int viewType) {
        return new ViewHolder(view);
    }

    @Override
    protected void onNewViewHolderReady(ViewHolder holder, int viewType) {
        // onUpdateNeeded never sets padding, so this hook is the only place mIconPadding reaches a
        // holder.
        holder.icon.setPadding(mIconPadding, mIconPadding, mIconPadding, mIconPadding);
    }

    @Override
    protected void onUpdateNeeded(ViewHolder holder, int position) {
        IconizedListItem item = getDataProvider().getItemAt(position);
        holder.name.setText(item.name);
        // An item with iconId 0 has no icon, so the row hides the view instead of loading resource
        // 0.
        if (!mShowIcons || item.iconId == 0) {
            holder.icon.setVisibility(View.GONE);
            return;
        }
        // Made visible again because a recycled holder may have been hidden for an earlier row.
        holder.icon.setVisibility(View.VISIBLE);
        // mutate gives this drawable its own state, so the colour filter does not tint other
        // drawables loaded from the same resource.
        Drawable icon = mContext.get().getResources().getDrawable(item.iconId).mutate();
        if (mUseColoredIcons) {
            icon.setColorFilter(mIconColor, PorterDuff.Mode.SRC_ATOP);
        }
        holder.icon.setImageDrawable(icon);
    }

    public static class ViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder {
        final ImageView icon;
        final TextView name;

        public ViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.settings_list_item_icon);
            name = (TextView) view.findViewById(R.id.settings_list_item_name);
        }
    }
}
