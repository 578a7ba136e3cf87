/*
 * Caches the child views of one buddy list row: first and last name texts, presence image and RCS
 * image. BuddyListAdapter.getView creates one per new row and stores it as the row's tag. Each
 * getter searches the row view once and returns the stored reference afterwards; a view that is
 * not found is searched for again on each call.
 */
package com.lanvino.voip.ui.im.misc;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmetro.gd.R;

public class BuddyListItemWrapper
{
    private TextView mBuddyFirstName;
    private TextView mBuddyLastName;
    private ImageView mPresenceImage;
    private ImageView mRcsIcon;
    
    private View mBaseView;
    
    public BuddyListItemWrapper(View aView)
    {
        mBaseView = aView;
    }
    
    public TextView getBuddyFirstName()
    {
        if (mBuddyFirstName == null)
        {
            mBuddyFirstName = (TextView) mBaseView.findViewById(R.id.tv_buddy_first_name);
        }
        return mBuddyFirstName;
    }
    
    public TextView getBuddyLastName()
    {
        if (mBuddyLastName == null)
        {
            mBuddyLastName = (TextView) mBaseView.findViewById(R.id.tv_buddy_last_name);
        }
        return mBuddyLastName;
    }
    
    public ImageView getPresenceImage()
    {
        if (mPresenceImage == null)
        {
            mPresenceImage = (ImageView) mBaseView.findViewById(R.id.iv_presence_status);
        }
        return mPresenceImage;
    }
    
    public ImageView getRcsImage()
    {
        if (mRcsIcon == null)
        {
            mRcsIcon = (ImageView) mBaseView.findViewById(R.id.iv_rcs_status);
        }
        return mRcsIcon;
    }
}
