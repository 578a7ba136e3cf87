/*
 * Callback for a long press on a list row, given view and position.
 */
package com.lanvino.common.uiframework.lists.recycler;

import android.view.View;

public interface OnRecyclerItemLongClickListener {
    void onItemLongClick(View v, int position);
}
