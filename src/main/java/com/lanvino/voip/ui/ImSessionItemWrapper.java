/*
 * Wraps one inflated row of an IM session list. Each getter looks up its child view by id on first
 * use and caches it, so later calls on a recycled row skip the lookup. getRootItem casts the row
 * itself, which requires the row's root view to be a RelativeLayout.
 */
package com.lanvino.voip.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.voip.R;

class ImSessionItemWrapper {

    //  =============== controls ===============

    private View mBaseView;
    private ImageView mContactPrasence;
    private TextView mContactName;
    private TextView mLastMessageText;
    private TextView mLastMessageDate;
    private TextView mUnreadMessages;

    /**
     * The row view is kept as given; no child lookups happen until a getter is first called.
     */
    public ImSessionItemWrapper(View aBaseView) {
        mBaseView = aBaseView;
    }

    /**
     * Fails with a ClassCastException if the row's root is not a RelativeLayout.
     */
    public RelativeLayout getRootItem() {
        return (RelativeLayout)mBaseView;
    }

    public ImageView getContactPrasence() {
        // A null field means the lookup has not run yet. If the id is missing from the layout,
        // findViewById returns null and the lookup runs again on each call.
        if(mContactPrasence == null) {
            mContactPrasence = (ImageView)mBaseView.findViewById(R.id.im_session_item_ivContactPresence);
        }
        return mContactPrasence;
    }

    public TextView getUnreadMessages() {
        if(mUnreadMessages == null) {
            mUnreadMessages = (TextView)mBaseView.findViewById(R.id.im_session_item_tvUnreadMessages);
        }
        return mUnreadMessages;
    }

    public TextView getContactName() {
        if(mContactName == null) {
            mContactName = (TextView)mBaseView.findViewById(R.id.im_session_item_tvContactName);
        }
        return mContactName;
    }

    public TextView getLastMessageText() {
        if(mLastMessageText == null) {
            mLastMessageText = (TextView)mBaseView.findViewById(R.id.im_session_item_tvLastMessageText);
        }
        return mLastMessageText;
    }

    public TextView getLastMessageDate() {
        if(mLastMessageDate == null) {
            mLastMessageDate = (TextView)mBaseView.findViewById(R.id.im_session_item_tvLastMessageDate);
        }
        return mLastMessageDate;
    }
}
