/*
 * Replaces LinearLayoutManager's smooth scroll with a LinearSmoothScroller whose per-pixel speed
 * comes from mMillisPerInch, while the layout manager still finds the direction.
 */
package com.lanvino.common.uiframework.lists.recycler;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

/**
 * A {@link LinearLayoutManager} whose smooth scrolling runs at a set speed, in milliseconds per
 * inch (e.g. the slowly scrolling credits of the about screens).
 */
public class ScrollLinearLayoutManager extends LinearLayoutManager {

    /** LinearSmoothScroller's own speed */
    private float mMillisPerInch = 25f;

    public ScrollLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public void setSpeed(float millisPerInch) {
        mMillisPerInch = millisPerInch;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A new scroller is built for each call, so setSpeed affects the next smooth scroll.
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Uses the layout manager's own vector, which accounts for orientation and reverse
                // layout.
                return ScrollLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Converts inches to pixels: 25 ms per inch at 480 dpi is about 0.052 ms per
                // pixel, and 2500 makes scrolling 100 times slower.
                return mMillisPerInch / displayMetrics.densityDpi;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
