/*
 * Gives the number-actions dialog's code typed access to its account, SMS, call, video,
 * prefix-call and transfer rows, along with their labels, icons and dividers, each found by id in
 * the dialog given to the constructor. The first nine getters keep the view they find in a field
 * and return it on later calls. The other getters search the dialog's view tree on every call and
 * keep nothing. Lookups succeed only once the dialog's content holds these ids, and the getters
 * need no order among themselves.
 */
package com.lanvino.voip.ui.contacts.wrappers;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmetro.gd.R;

/**
 * Caches view lookups for the number-actions dialog. Each view is found on the first getter call
 * and reused afterwards. The cached views belong to this dialog's layout, so a wrapper must not be
 * reused for another dialog.
 */
public class NumberActionsItemWrapper
{
    /**
     * The only source of views: each getter searches this dialog whenever its field is null or it
     * has no field.
     */
    private Dialog                   mBaseDialog;
    /**
     * Fields 20 to 28 start null and are filled lazily by their matching getters; nothing resets
     * them, so a later change of the dialog's content is not seen through them.
     */
    private TextView                 mAccount;
    private TextView                 mSmsNumber;
    private TextView                 mCallNumber;
    private TextView                 mVideoNumber;
    private LinearLayout             mAccountChooser;
    private LinearLayout             mSmsSender;
    private LinearLayout             mCaller;
    private LinearLayout             mVideoCaller;
    private ImageView                mAccountChooserIcon;

    /**
     * Only stores the dialog and looks nothing up, so the wrapper can be built before the dialog's
     * content view is set.
     */
    public NumberActionsItemWrapper(Dialog aBaseDialog)
    {
        mBaseDialog = aBaseDialog;
    }

    public TextView getAccount()
    {
        // A null lookup result is not cached, so the search repeats on the next call, for example
        // if the dialog content was not yet set.
        if (mAccount == null)
        {
            // The cast throws ClassCastException if the view under this id is not a TextView,
            // while an absent id gives null and no exception.
            mAccount = (TextView) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_tvAccount);
        }
        return mAccount;
    }

    public TextView getSmsNumber()
    {
        if (mSmsNumber == null)
        {
            mSmsNumber = (TextView) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_tvSmsNumber);
        }
        return mSmsNumber;
    }

    public TextView getCallNumber()
    {
        if (mCallNumber == null)
        {
            mCallNumber = (TextView) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_tvCallNumber);
        }
        return mCallNumber;
    }
    
    public TextView getVideoNumber()
    {
        if (mVideoNumber == null)
        {
            mVideoNumber = (TextView) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_tvVideoNumber);
        }
        return mVideoNumber;
    }

    public LinearLayout getAccountChooser()
    {
        if (mAccountChooser == null)
        {
            mAccountChooser = (LinearLayout) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_rlAccounts);
        }
        return mAccountChooser;
    }

    public LinearLayout getSmsSender()
    {
        if (mSmsSender == null)
        {
            mSmsSender = (LinearLayout) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_llSms);
        }
        return mSmsSender;
    }

    public LinearLayout getCaller()
    {
        if (mCaller == null)
        {
            mCaller = (LinearLayout) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_llCall);
        }
        return mCaller;
    }
    
    public LinearLayout getVideoCaller()
    {
        if (mVideoCaller == null)
        {
            mVideoCaller = (LinearLayout) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_llVideoCall);
        }
        return mVideoCaller;
    }

    public ImageView getAccountChooserIcon()
    {
        if (mAccountChooserIcon == null)
        {
            mAccountChooserIcon = (ImageView) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_ivArrowIcon);
        }
        return mAccountChooserIcon;
    }

    /**
     * From here on, each getter repeats the lookup on every call and stores nothing, so it
     * reflects the dialog's current content at the cost of a tree search each time.
     */
    public LinearLayout getPrefixCaller()
    {
        return (LinearLayout) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_llPrefixCall);
    }

    public LinearLayout getTransfer()
    {
        return (LinearLayout) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_llTransfer);
    }

    public TextView getPrefixCallNumber()
    {
        return (TextView) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_tvPrefixCallNumber);
    }

    public TextView getTransferNumber()
    {
        return (TextView) mBaseDialog.findViewById(R.id.buddy_vcard_accounts_tvTransferNumber);
    }

    public ImageView getCallIcon()
    {
        return (ImageView) mBaseDialog.findViewById(R.id.buddy_vcard_ivCallNumber);
    }

    public ImageView getCallVideoIcon()
    {
        return (ImageView) mBaseDialog.findViewById(R.id.buddy_vcard_ivCallVideo);
    }

    /**
     * The divider getters return a plain View without a cast, so they work whatever widget type
     * the layout uses for these ids.
     */
    public View getDividerCall()
    {
        return mBaseDialog.findViewById(R.id.buddy_vcard_accounts_dividerCall);
    }

    public View getDividerPrefixCall()
    {
        return mBaseDialog.findViewById(R.id.buddy_vcard_accounts_dividerPrefixCall);
    }

    public View getDividerVideo()
    {
        return mBaseDialog.findViewById(R.id.buddy_vcard_accounts_dividerVideoCall);
    }

    public View getDividerSms()
    {
        return mBaseDialog.findViewById(R.id.buddy_vcard_accounts_dividerSms);
    }

    public View getDividerTransfer()
    {
        return mBaseDialog.findViewById(R.id.buddy_vcard_accounts_dividerTransfer);
    }
}
