/*
 * Offers phone subtypes from two parallel arrays, CODES and NAMES, kept in the same order.
 * showPhoneType() builds and shows the list dialog. A tap dismisses it and then either reports the
 * code with a null label or, for the custom entry, opens showNewCustomLabel(), whose OK button
 * reports the custom code with the typed label. Both dialogs are rebuilt on each show and kept in
 * fields, so dismiss() and the getters can reach them.
 */
package com.lanvino.voip.ui.contacts.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.lanvino.common.util.LocalString;

/**
 * Single-choice dialog of phone subtypes; the chosen entry's code is handed to the callback. The
 * custom type asks for its label in a second dialog first.
 */
public class PhoneTypeDialogChooser implements DialogInterface.OnClickListener
{
    public interface ITypeChooseCallback
    {
        /** The chosen Phone.TYPE_* code (or -999 for softphone) and, for the custom type, its label. */
        void onSubTypeChoosen(int aSubType, String aLabel);
    }

    /**
     * Code used for the custom entry; onClick compares the tapped code against it to decide
     * whether a label must be asked for first.
     */
    private static final int CUSTOM = 0;
    // Display order; the softphone entry uses -999, which none of the other entries use.
    private static final int[] CODES = { -999, 1, 3, 2, 5, 4, 6, 12, 7, CUSTOM };
    /**
     * NAMES must keep the same length and order as CODES, because one tapped position indexes
     * both; the last pair is the custom entry.
     */
    private static final int[] NAMES = { com.google.android.gms.R.string.tPhoneTypeSoftphone, com.google.android.gms.R.string.tPhoneTypeHome,
            com.google.android.gms.R.string.tPhoneTypeWork, com.google.android.gms.R.string.tPhoneTypeMobile, com.google.android.gms.R.string.tHomeFax,
            com.google.android.gms.R.string.tWorkFax, com.google.android.gms.R.string.tPager, com.google.android.gms.R.string.tPhoneTypeMain,
            com.google.android.gms.R.string.tPhoneTypeOther, com.google.android.gms.R.string.tPhoneTypeCustom };

    private final Context                   mContext;
    private final ITypeChooseCallback       mCallback;
    private AlertDialog                     mAlertDialogPhoneType;
    private AlertDialog                     mAlertDialogNewCustomLabel;
    /**
     * This field is replaced each time the label dialog is built, and the OK listener reads
     * whichever one is current.
     */
    private EditText                        mCustomLabelEditText;

    public PhoneTypeDialogChooser(Context aContext, ITypeChooseCallback aCallback)
    {
        mContext = aContext;
        mCallback = aCallback;
    }

    public void showPhoneType()
    {
        String[] items = new String[NAMES.length];
        for (int i = 0; i < NAMES.length; i++)
            items[i] = LocalString.getStr(NAMES[i]);
        // The first row starts checked, and a tap on any row, the checked one included, goes to
        // onClick at once.
        mAlertDialogPhoneType = new AlertDialog.Builder(mContext)
                .setTitle(LocalString.getStr(com.google.android.gms.R.string.ce_contact_chose_subtype))
                .setSingleChoiceItems(items, 0, this)
                .setCancelable(true)
                .create();
        mAlertDialogPhoneType.show();
    }

    public void showNewCustomLabel()
    {
        mCustomLabelEditText = new EditText(mContext);
        mAlertDialogNewCustomLabel = new AlertDialog.Builder(mContext)
                .setTitle(LocalString.getStr(com.google.android.gms.R.string.tPhoneTypeCustom))
                .setView(mCustomLabelEditText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Surrounding spaces are cut. A label that is empty after trimming makes
                        // no callback, so the dialog closes without a choice.
                        String label = mCustomLabelEditText.getText().toString().trim();
                        if (!TextUtils.isEmpty(label))
                            mCallback.onSubTypeChoosen(CUSTOM, label);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        mAlertDialogNewCustomLabel.show();
    }

    /**
     * Returns null until showPhoneType() has run; likewise the other two getters return null until
     * the label dialog has been built.
     */
    public AlertDialog getAlertDialogPhoneType()
    {
        return mAlertDialogPhoneType;
    }

    public AlertDialog getAlertDialogNewCustomLabel()
    {
        return mAlertDialogNewCustomLabel;
    }

    public EditText getCustomLabelEditText()
    {
        return mCustomLabelEditText;
    }

    /**
     * Dismisses whichever of the two dialogs has been built; either one may still be null.
     */
    public void dismiss()
    {
        if (mAlertDialogPhoneType != null)
            mAlertDialogPhoneType.dismiss();
        if (mAlertDialogNewCustomLabel != null)
            mAlertDialogNewCustomLabel.dismiss();
    }

    @Override
    public void onClick(DialogInterface aDialog, int aPosition)
    {
    	// The dialog is dismissed before the callback runs, so the callback may open another
    	// dialog.
    	mAlertDialogPhoneType.dismiss();
    	// For example, a tap on position 9 reads CODES[9], the custom code, and opens the label
    	// dialog instead of reporting. Position 0 reports the softphone code with a null label.
    	if (CODES[aPosition] == CUSTOM)
    	    showNewCustomLabel();
    	else
    	    mCallback.onSubTypeChoosen(CODES[aPosition], null);
    }
}
