/*
 * Builds a list dialog whose rows are a localized "none" entry followed by the number of each
 * given PhoneNumber, in list order. A tap dismisses the dialog and reports the picked number to
 * the callback, or an empty string for the first row. The dialog is created once in the
 * constructor and shown with show().
 */
package com.lanvino.voip.ui.contacts.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.voip.ui.contacts.base.interfaces.IIMPresenceExtensionChooseCallback;

import java.util.ArrayList;

/**
 * Lets the user pick the IM/presence extension of a contact among its softphones; the first entry
 * ("none") clears the extension.
 */
public class ExtensionDialogChooser implements DialogInterface.OnClickListener
{
	private final AlertDialog mAlertDialog;
	private final ArrayList<PhoneNumber> mList;
	private final IIMPresenceExtensionChooseCallback mCallback;

	public ExtensionDialogChooser(Context aContext, ArrayList<PhoneNumber> aList, IIMPresenceExtensionChooseCallback aCallback)
	{
		mList = aList;
		mCallback = aCallback;
		// The array has one slot more than the list, for the leading row. With two numbers it
		// holds three items, and row i+1 shows list entry i.
		String[] items = new String[aList.size() + 1];
		items[0] = aContext.getString(com.google.android.gms.R.string.tNone);
		for (int i = 0; i < aList.size(); i++)
			items[i + 1] = aList.get(i).getNumber();
		mAlertDialog = new AlertDialog.Builder(aContext)
				.setItems(items, this)
				.setCancelable(true)
				.create();
	}

	public void show()
	{
		mAlertDialog.show();
	}

	@Override
	public void onClick(DialogInterface aDialog, int aPosition)
	{
		mAlertDialog.dismiss();
		// Positions are shifted by one against the list, so position 2 reads mList.get(1) and
		// position 0 reports an empty string.
		mCallback.onIMPresenceChoosen(aPosition == 0 ? "" : mList.get(aPosition - 1).getNumber());
	}
}
