/*
 * Callback for a tap on a list row, given the view and position.
 */
package com.lanvino.common.uiframework.lists.recycler;

import android.view.View;

public interface OnRecyclerItemClickListener {
    void onItemClick(View v, int position);
}
