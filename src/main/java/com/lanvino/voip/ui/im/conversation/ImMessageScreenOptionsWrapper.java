/*
 * Gives lazy, cached access to the views of a dialog: canned message, file share and contact info
 * rows, their icons, three dividers, and a title layout and text. Each getter looks its view up in
 * the dialog by ID on the first call and keeps the result in a field, so later calls skip the
 * view-tree search. The dialog's content must already be set before any getter runs, or the lookup
 * finds nothing.
 */
package com.lanvino.voip.ui.im.conversation;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solmetro.gd.R;

public class ImMessageScreenOptionsWrapper
{
    private LinearLayout mCannedMsgLayout;
    private LinearLayout mFileShareLayout;
    private LinearLayout mContactInfoLayout;
    private ImageView mCannedMsgIcon;
    private ImageView mContactInfoIcon;
    private View mCallDivider;
    private View mFileShareDivider;
    private View mContactInfoDivider;
    private RelativeLayout mTitleLayout;
    private TextView mTitle;

    /**
     * Dialog whose view hierarchy every getter searches. It is set once in the constructor and
     * never replaced, so cached views always belong to this dialog.
     */
    private Dialog mBaseDialog;

    public ImMessageScreenOptionsWrapper(Dialog aBaseDialog)
    {
        mBaseDialog = aBaseDialog;
    }

    public LinearLayout getCannedMsgLayout()
    {
        // A null field means the view has not been found yet. If findViewById returns null because
        // the ID is absent from the dialog's layout, the field stays null and the search repeats
        // on the next call.
        if (mCannedMsgLayout == null)
        {
            // The cast throws ClassCastException if the view with this ID is not a LinearLayout.
            mCannedMsgLayout = (LinearLayout) mBaseDialog.findViewById(R.id.im_msgscr_opt_layoutCannedMsg);
        }
        
        return mCannedMsgLayout;
    }
    
    public LinearLayout getContactInfoLayout()
    {
        if (mContactInfoLayout == null)
        {
            mContactInfoLayout = (LinearLayout) mBaseDialog.findViewById(R.id.im_msgscr_opt_layoutContactInfo);
        }
        
        return mContactInfoLayout;
    }
    
    public LinearLayout getFileShareLayout()
    {
        if (mFileShareLayout == null)
        {
            mFileShareLayout = (LinearLayout) mBaseDialog.findViewById(R.id.im_msgscr_opt_layoutFileShare);
        }
        
        return mFileShareLayout;
    }
    
    /**
     * Returned as a plain View, so no cast is done and a view of any type with this ID is
     * accepted.
     */
    public View getCallDivider()
    {
        if (mCallDivider == null)
        {
            mCallDivider = mBaseDialog.findViewById(R.id.im_msgscr_opt_dividerCall);
        }
        
        return mCallDivider;
    }
    
    public View getFileShareDivider()
    {
        if (mFileShareDivider == null)
        {
            mFileShareDivider = mBaseDialog.findViewById(R.id.im_msgscr_opt_dividerFileShare);
        }
        
        return mFileShareDivider;
    }
    
    public View getContactInfoDivider()
    {
        if (mContactInfoDivider == null)
        {
            mContactInfoDivider = mBaseDialog.findViewById(R.id.im_msgscr_opt_dividerContactInfo);
        }
        
        return mContactInfoDivider;
    }
    
    public ImageView getCannedMsgImage()
    {
        if (mCannedMsgIcon == null)
        {
            mCannedMsgIcon = (ImageView) mBaseDialog.findViewById(R.id.im_msgscr_opt_iconCannedMsg);
        }
        
        return mCannedMsgIcon;
    }
    
    public ImageView getContactInfoIcon()
    {
        if (mContactInfoIcon == null)
        {
            mContactInfoIcon = (ImageView) mBaseDialog.findViewById(R.id.im_msgscr_opt_iconContactInfo);
        }
        
        return mContactInfoIcon;
    }
    
    public RelativeLayout getTitleLayout()
    {
        if (mTitleLayout == null)
        {
            mTitleLayout = (RelativeLayout) mBaseDialog.findViewById(R.id.im_msgscr_opt_layoutTitle);
        }
        
        return mTitleLayout;
    }
    
    public TextView getTitleText()
    {
        if (mTitle == null)
        {
            mTitle = (TextView) mBaseDialog.findViewById(R.id.im_msgscr_opt_textTitle);
        }
        
        return mTitle;
    }
}
