/*
 * Gives typed access to the type button, number field and delete button of one phone-number row
 * inflated from contacts_edit_item. Each getter looks its view up in the row on first use and
 * caches it. Callers create a wrapper around a row each time they touch it, so the cache lasts
 * only as long as that wrapper.
 */
package com.lanvino.voip.ui.contacts.wrappers;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.solmetro.gd.R;

public class EditContactNumberItemWrapper {

    private View mBaseView;
    private Button mPhoneType;
    private EditText mNumber;
    private ImageButton mDelete;

    public EditContactNumberItemWrapper(View aBaseView) {
        mBaseView = aBaseView;
    }

    public Button getPhoneType() {
        // The lookup runs once; later calls return the cached Button.
        if (mPhoneType == null) {
            mPhoneType = (Button)mBaseView.findViewById(R.id.contacts_edit_item_bPhoneType);
        }
        
        return mPhoneType;
    }
    
    public EditText getNumber() {
        if (mNumber == null) {
            mNumber = (EditText)mBaseView.findViewById(R.id.contacts_edit_item_etNumber);
        }
        
        return mNumber;
    }
    
    public ImageButton getDeleteButton() {
        if (mDelete == null) {
            mDelete = (ImageButton)mBaseView.findViewById(R.id.contacts_edit_item_ibDelete);
        }
        
        return mDelete;
    }
}
