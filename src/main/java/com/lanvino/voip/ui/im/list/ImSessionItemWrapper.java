/*
 * Holds the child views of one IM session list row, fetched lazily from the row's root view and
 * cached per field: contact first and last name, presence image, the image with the RCS ID, last
 * message text and date, and unread count. Keeping one instance with its row view lets a recycled
 * row reuse the cached references instead of searching the view tree again.
 */
package com.lanvino.voip.ui.im.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmetro.gd.R;

public class ImSessionItemWrapper
{
    private ImageView mJoynIcon;
    private ImageView mContactPrasence;
    private TextView mLastMessageText;
    private TextView mContactFirstName;
    private TextView mContactLastName;
    private TextView mLastMessageDate;
    private TextView mUnreadMessages;

    /**
     * Root of the row layout. Every lookup is scoped to it, so IDs are resolved only within this
     * row.
     */
    private View mBaseView;

    public ImSessionItemWrapper(View aView)
    {
        mBaseView = aView;
    }

    public TextView getContactFirstName()
    {
        if (mContactFirstName == null)
        {
            mContactFirstName = (TextView) mBaseView.findViewById(R.id.im_session_item_first_name);
        }
        
        return mContactFirstName;
    }
    
    public TextView getContactLastName()
    {
        if (mContactLastName == null)
        {
            mContactLastName = (TextView) mBaseView.findViewById(R.id.im_session_item_last_name);
        }
        
        return mContactLastName;
    }

    public ImageView getContactPresence()
    {
        // As with the other getters, a null result from findViewById is not remembered, so a
        // missing view is searched for again on every call.
        if (mContactPrasence == null)
        {
            mContactPrasence = (ImageView) mBaseView.findViewById(R.id.im_session_item_ivContactPresence);
        }

        return mContactPrasence;
    }

    public ImageView getJoynIcon()
    {
        if (mJoynIcon == null)
        {
            mJoynIcon = (ImageView) mBaseView.findViewById(R.id.im_session_item_ivRcs);
        }

        return mJoynIcon;
    }

    public TextView getLastMessageDate()
    {
        if (mLastMessageDate == null)
        {
            mLastMessageDate = (TextView) mBaseView.findViewById(R.id.im_session_item_tvLastMessageDate);
        }

        return mLastMessageDate;
    }

    public TextView getLastMessageText()
    {
        if (mLastMessageText == null)
        {
            mLastMessageText = (TextView) mBaseView.findViewById(R.id.im_session_item_tvLastMessageText);
        }

        return mLastMessageText;
    }

    public TextView getUnreadMessages()
    {
        if (mUnreadMessages == null)
        {
            mUnreadMessages = (TextView) mBaseView.findViewById(R.id.im_session_item_tvUnreadMessages);
        }

        return mUnreadMessages;
    }
}
