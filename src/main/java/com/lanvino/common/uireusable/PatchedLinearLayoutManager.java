package com.lanvino.common.uireusable;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.lanvino.common.util.Log;

/**
 * A {@link LinearLayoutManager} that survives the list data changing under it during a layout
 * (RecyclerView then throws IndexOutOfBoundsException "Inconsistency detected"); the layout is
 * skipped and done again with the next change.
 */
public class PatchedLinearLayoutManager extends LinearLayoutManager {
	private static final String TAG = PatchedLinearLayoutManager.class.getSimpleName();

	public PatchedLinearLayoutManager(Context context) {
		super(context);
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		try {
			super.onLayoutChildren(recycler, state);
		} catch (IndexOutOfBoundsException e) {
			Log.w(TAG, "List changed during layout", e);
		}
	}
}
