/*
 * Builds one cancelable list dialog of photo options in the constructor; show, isShowing and
 * dismiss all act on that dialog. Tapping a row closes the dialog and hands the tapped option to
 * the callback.
 */
package com.lanvino.voip.ui.contacts.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.lanvino.voip.ui.contacts.base.interfaces.IContactPhotoOptionChooseCallback;

import java.util.ArrayList;

public class PhotoDialogChooser implements DialogInterface.OnClickListener
{
    private AlertDialog                     mAlertDialog;
    private AlertDialog.Builder             mAlertDialogBuilder;
    private Context                         mContext;
    private ArrayAdapter<PhotoChooseType>   mAdapter;
    private IContactPhotoOptionChooseCallback        mCallback;

    public PhotoDialogChooser(Context aContext, ArrayList<PhotoChooseType> aList, IContactPhotoOptionChooseCallback aCallback)
    {
        mContext = aContext;
        mCallback = aCallback;
        // This row layout shows each option's toString, which is its Name.
        mAdapter = new ArrayAdapter<PhotoChooseType>(mContext, android.R.layout.simple_list_item_1, aList);
        mAlertDialogBuilder = new AlertDialog.Builder(mContext);
        mAlertDialogBuilder.setTitle(com.google.android.gms.R.string.tSelectPhoto);
        // The caller's list order is the display order.
        mAlertDialogBuilder.setAdapter(mAdapter, this);
        mAlertDialogBuilder.setCancelable(true);
        mAlertDialog = mAlertDialogBuilder.create();
    }

    public void show()
    {
        if (mAlertDialog != null)
        {
            mAlertDialog.show();
        }
    }

    public boolean isShowing()
    {
        return mAlertDialog != null && mAlertDialog.isShowing();
    }

    public void dismiss()
    {
        if (mAlertDialog != null)
        {
            mAlertDialog.dismiss();
        }
    }

    @Override
    public void onClick(DialogInterface aDialog, int aPosition)
    {
    	// The dialog closes first; the position is then looked up in the adapter, whose order is
    	// the caller's list order.
    	mAlertDialog.dismiss();
    	PhotoChooseType lType = mAdapter.getItem(aPosition);
        mCallback.onContactPhotoOptionChoosen(lType);
    }
}
