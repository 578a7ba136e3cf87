/*
 * List view that reports raw touch gestures to registered ScrollCallback listeners while still
 * passing every event on to normal ListView handling. Finger down, up and cancel are forwarded as
 * they occur, and moves become vertical pixel deltas measured against the previous move's raw
 * screen Y. Callbacks run in the order they were added.
 */
package com.lanvino.common.customelements.internal.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implement an {@link ListView} that has the ability to notify a delegate
 * of its scroll changes (when they are the result of user input).
 */
public class ObservableListView extends ListView{

    private List<ScrollCallback> mCallbacks;
    /**
     * -1 means there is no move sample yet; it is reset on up and cancel so each new gesture
     * starts without a delta.
     */
    private float mLastRawY = -1;

    public ObservableListView(Context context) {
        super(context);
    }

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableListView(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
        this.getTop();
    }

    /**
     * A callback added twice is called twice for each event.
     */
    public void addCallback(ScrollCallback callback) {
        if (mCallbacks == null){
            mCallbacks = new ArrayList<ScrollCallback>();
        }
        mCallbacks.add(callback);
    }
    
    /**
     * Overridden to widen access from protected to public, so outside code can read the scroll
     * range.
     */
    public int computeVerticalScrollRange(){
        return super.computeVerticalScrollRange();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // An IndexOutOfBoundsException thrown while drawing children is printed and dropped
        // instead of propagating.
        try {
            super.dispatchDraw(canvas);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mCallbacks == null){
            mCallbacks = new ArrayList<ScrollCallback>();
        }

        switch (ev.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                for (ScrollCallback callback : mCallbacks) {
                    callback.onFingerDown();
                }
                break;
            case MotionEvent.ACTION_UP:
                for (ScrollCallback callback : mCallbacks) {
                    callback.onFingerUp();
                }
                mLastRawY = -1;
                break;

            case MotionEvent.ACTION_CANCEL:
                for (ScrollCallback callback : mCallbacks) {
                    callback.onCancel();
                }
                mLastRawY = -1;
                break;
            case MotionEvent.ACTION_MOVE:{
                // The first move of a gesture only records its position, so no delta is reported
                // for it.
                if (mLastRawY == -1){
                    mLastRawY = ev.getRawY();
                }else {
                    // Positive when the finger moves up: from raw Y 500 to 480 the delta is 20.
                    // The cast drops any fraction, e.g. 2.7 becomes 2.
                    float delta = mLastRawY - ev.getRawY();
                    for (ScrollCallback callback : mCallbacks) {
                        callback.onScrollChanged((int)delta);
                    }
                    mLastRawY = ev.getRawY();
                }
                break;
            }

        }

        return super.onTouchEvent(ev);
    }

}
