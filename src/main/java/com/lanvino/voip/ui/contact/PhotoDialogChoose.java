package com.lanvino.voip.ui.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lanvino.voip.R;

import java.util.ArrayList;

/**
 * Single-choice dialog over a caller-supplied list of photo options. The chosen PhotoChooseType
 * itself is handed to the callback.
 */
class PhotoDialogChoose implements DialogInterface.OnClickListener
{
    private AlertDialog                     mAlertDialog;
    private AlertDialog.Builder             mAlertDialogBuilder;
    private Context                         mContext;
    private PhotoChoseSimpleAdapter         mAdapter;
    private IContactPhotoOptionChooseCallback        mCallback;

    public PhotoDialogChoose(Context aContext, ArrayList<PhotoChooseType> aList, IContactPhotoOptionChooseCallback aCallback)
    {
        mContext = aContext;
        mCallback = aCallback;
        createExtensionListAdapter(aList);
        mAlertDialogBuilder = new AlertDialog.Builder(mContext);
        mAlertDialogBuilder.setTitle(R.string.tSelectPhoto);
        mAlertDialogBuilder.setIcon(R.drawable.icon);
        // Entry 0 is shown as preselected. The caller's list order is the display order.
        mAlertDialogBuilder.setSingleChoiceItems(mAdapter, 0, this);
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

    @Override
    public void onClick(DialogInterface aDialog, int aPosition)
    {
    	// The dialog is dismissed before the callback runs, so the callback may open another
    	// screen or dialog.
    	mAlertDialog.dismiss();
    	PhotoChooseType lType = mAdapter.getItem(aPosition);
        mCallback.onContactPhotoOptionChoosen(lType);
    }

    private void createExtensionListAdapter(ArrayList<PhotoChooseType> aList)
    {
        mAdapter = new PhotoChoseSimpleAdapter(mContext, android.R.layout.simple_list_item_1, aList);
    }
}
