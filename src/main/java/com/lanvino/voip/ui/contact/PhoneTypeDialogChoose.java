/*
 * Presents a cancelable single-choice dialog of phone subtypes and reports the chosen subtype's
 * code to the ITypeChooseCallback. The constructor builds the fixed list of code and label pairs,
 * wraps it in a PhoneSimpleAdapter and creates the dialog once, so show can be called repeatedly
 * on the same instance. Choosing a row dismisses the dialog before the callback runs.
 */
package com.lanvino.voip.ui.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.R;

import java.util.ArrayList;

class PhoneTypeDialogChoose implements DialogInterface.OnClickListener
{
    private AlertDialog                     mAlertDialog;
    private AlertDialog.Builder             mAlertDialogBuilder;
    private Context                         mContext;
    private PhoneSimpleAdapter                   mAdapter;
    private ITypeChooseCallback             mCallback;

    public PhoneTypeDialogChoose(Context aContext, ITypeChooseCallback aCallback)
    {
        mContext = aContext;
        mCallback = aCallback;
        // The adapter must exist before setSingleChoiceItems is called, which is why it is built
        // first; row 0, the softphone entry, starts checked.
        createSubTypeListAdapter();
        mAlertDialogBuilder = new AlertDialog.Builder(mContext);
        mAlertDialogBuilder.setTitle(LocalString.getStr(R.string.ce_contact_chose_subtype));
        mAlertDialogBuilder.setIcon(R.drawable.icon);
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
    	// The dialog is dismissed before the callback, so it closes even if the callback throws.
    	mAlertDialog.dismiss();
    	
    	// The clicked position maps directly to the list built in createSubTypeListAdapter, so
    	// reordering that list changes which code a position yields; for example, position 2
    	// currently yields code 3.
    	PhoneSubType lSubType = mAdapter.getItem(aPosition);
        mCallback.onSubTypeChoosen(lSubType.Code);
    }

    private void createSubTypeListAdapter()
    {
        // Entries appear in insertion order, not code order, and each code is paired with its
        // localized label here. Codes must stay unique, since the callback receives only the code
        // and could not tell duplicate choices apart.
        ArrayList<PhoneSubType> lPhoneSubType = new ArrayList<PhoneSubType>();
        
        PhoneSubType lSubType = new PhoneSubType();
        lSubType.Code = ContactFullInfo.SOFTPHONE_SUBTYPE;
        lSubType.Name = LocalString.getStr(R.string.tPhoneTypeSoftphone);
        lPhoneSubType.add(lSubType);
        
        lSubType = new PhoneSubType();
        lSubType.Code = 1;
        lSubType.Name = LocalString.getStr(R.string.tPhoneTypeHome);
        lPhoneSubType.add(lSubType);

        lSubType = new PhoneSubType();
        lSubType.Code = 3;
        lSubType.Name = LocalString.getStr(R.string.tPhoneTypeWork);
        lPhoneSubType.add(lSubType);

        lSubType = new PhoneSubType();
        lSubType.Code = 2;
        lSubType.Name = LocalString.getStr(R.string.tPhoneTypeMobile);
        lPhoneSubType.add(lSubType);
        
        lSubType = new PhoneSubType();
        lSubType.Code = 5;
        lSubType.Name = LocalString.getStr(R.string.tHomeFax);
        lPhoneSubType.add(lSubType);
        
        lSubType = new PhoneSubType();
        lSubType.Code = 4;
        lSubType.Name = LocalString.getStr(R.string.tWorkFax);
        lPhoneSubType.add(lSubType);
        
        lSubType = new PhoneSubType();
        lSubType.Code = 6;
        lSubType.Name = LocalString.getStr(R.string.tPager);
        lPhoneSubType.add(lSubType);

        lSubType = new PhoneSubType();
        lSubType.Code = 12;
        lSubType.Name = LocalString.getStr(R.string.tPhoneTypeMain);
        lPhoneSubType.add(lSubType);

        lSubType = new PhoneSubType();
        lSubType.Code = 7;
        lSubType.Name = LocalString.getStr(R.string.tPhoneTypeOther);
        lPhoneSubType.add(lSubType);      
        
        lSubType = new PhoneSubType();
        lSubType.Code = 0;
        lSubType.Name = LocalString.getStr(R.string.tPhoneTypeCustom);
        lPhoneSubType.add(lSubType);
        
        // simple_list_item_1 provides the android.R.id.text1 TextView that PhoneSimpleAdapter
        // fills.
        mAdapter = new PhoneSimpleAdapter(mContext, android.R.layout.simple_list_item_1, lPhoneSubType);
    }
}
