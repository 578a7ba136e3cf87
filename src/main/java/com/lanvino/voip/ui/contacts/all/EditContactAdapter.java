/*
 * Keeps a contact's phone numbers in _data and their editable rows in a LinearLayout in line with
 * each other. The constructor and assignData each append one blank number, so a fresh row is ready
 * for typing. redraw walks _data by index, reusing existing rows, inflating missing ones, and
 * removing the row of a deleted entry and any rows beyond the data. Clicks on a row's type or
 * delete button and on the add button go through onClick. Typed edits reach updateData through
 * CustomTextWatcher. Type changes, number edits and deletions are each reported to the
 * IIMPresenceExtensionChooseCallback.
 */
package com.lanvino.voip.ui.contacts.all;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.contacts.base.interfaces.IIMPresenceExtensionChooseCallback;
import com.lanvino.voip.ui.contacts.helpers.PhoneTypeDialogChooser;
import com.lanvino.voip.ui.contacts.wrappers.EditContactNumberItemWrapper;
import com.lanvino.voip.uicontroller.IUIController;
import com.solmetro.gd.R;

import java.util.ArrayList;

public class EditContactAdapter implements View.OnClickListener, PhoneTypeDialogChooser.ITypeChooseCallback {

    private static final String LOG_TAG = "EditContactAdapter";
    
    private ViewGroup mContainer;
    /**
     * Index just removed from _data, or -1; deletePhoneNumber sets it and redraw consumes it and
     * sets it back to -1.
     */
    private int mRemovePos = -1;
    /**
     * Row whose type button was clicked last; redraw rewrites that row's type label, and -1 means
     * none.
     */
    private int mChooserRedrawPos = -1;
    private Context mMainAct;
    private IUIController mUIController;
    private LayoutInflater mInflater;

    /**
     * One PhoneNumber per row, in row order; row tags hold these indexes.
     */
    private ArrayList<PhoneNumber> _data;
    private LinearLayout mSinglePhoneItem;
    private EditContactNumberItemWrapper mItem;
    private IIMPresenceExtensionChooseCallback mIMPresenceCallback;
    /**
     * Target of the next type choice, set from the clicked row or by setPhoneNumber.
     */
    private PhoneNumber mPhoneNumber;
    /**
     * The blank entry appended last; it stays in _data and is edited in place like any other
     * entry.
     */
    private PhoneNumber mEmptyPhoneNumber;
    private PhoneTypeDialogChooser mPhoneTypeDialogChooser;
    /** New rows of a SIP buddy contact start as softphones. */
    private boolean mSoftphoneDefault;
    /** True while updateItem sets a row's text, so the watcher does not report it as an edit. */
    private boolean mUpdatingItem;

    /**
     * Uses the activity's own UI controller and delegates to the constructor below.
     */
    public EditContactAdapter(MainActivity aMainAct, LinearLayout aContainer, IIMPresenceExtensionChooseCallback aIMPresenceCallback, ContactFullInfo aContact)
    {
        this(aMainAct, aMainAct.getUIController(), aContainer, aIMPresenceCallback);
    }

    /** For a screen of another activity (the tab generation's MainAct), which gives its UI controller. */
    public EditContactAdapter(Context aMainAct, IUIController aUIController, LinearLayout aContainer, IIMPresenceExtensionChooseCallback aIMPresenceCallback)
    {
        mMainAct = aMainAct;
        mUIController = aUIController;
        mContainer = aContainer;
        mIMPresenceCallback = aIMPresenceCallback;

        // Clears leftover rows, since redraw matches rows to entries by child index and would
        // otherwise reuse stale ones.
        mContainer.removeAllViews();

        mInflater = (LayoutInflater) mMainAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        _data = new ArrayList<PhoneNumber>();
    
        // mSoftphoneDefault is still false here, so this blank entry gets the non-softphone
        // subtype; no rows are drawn until assignData or addNewNumber calls redraw.
        mEmptyPhoneNumber = createEmptyNumber();
        
        _data.add(mEmptyPhoneNumber);
    }
    
    @SuppressWarnings("unchecked")
    public void assignData(ArrayList<PhoneNumber> aData, boolean aSoftphoneDefault) {
        // Set before createEmptyNumber, which reads it to pick the blank row's subtype.
        mSoftphoneDefault = aSoftphoneDefault;
        _data.clear();
        // ArrayList.clone is shallow: adding the blank row leaves the caller's list unchanged, but
        // edits through setNumber and setSubType change the caller's PhoneNumber objects.
        _data = (ArrayList<PhoneNumber>)aData.clone();
        
        mEmptyPhoneNumber = createEmptyNumber();
        _data.add(mEmptyPhoneNumber);
        
        redraw();
    }

    public PhoneTypeDialogChooser getPhoneTypeDialogChooser() {
        return mPhoneTypeDialogChooser;
    }

    public void createPhoneTypeDialogChooser() {
        // A new chooser is built on every type-button click, with this adapter as its callback.
        mPhoneTypeDialogChooser = new PhoneTypeDialogChooser(mMainAct, this);
    }

    /** Row of the number whose type is being chosen. */
    public int getItemPosition() {
        return mChooserRedrawPos;
    }

    public void setItemPosition(int aPosition) {
        mChooserRedrawPos = aPosition;
    }

    /** Makes the number at this row the one a chosen type applies to. */
    public void setPhoneNumber(int aPosition) {
        // An out-of-range position leaves the current target unchanged.
        if (aPosition >= 0 && aPosition < _data.size())
            mPhoneNumber = _data.get(aPosition);
    }
    
    public ArrayList<PhoneNumber> getPhoneList() {
        return _data;
    }

    @Override
    public void onClick(View aView) {
        
        Object lObject = aView.getTag();
        
        int liPosition = -1;
        
        try {
            // The tag holds the row index set by updateItem; a missing or non-numeric tag is only
            // logged and leaves liPosition at -1, which deletePhoneNumber ignores.
            liPosition = Integer.parseInt(lObject.toString());
            mPhoneNumber = _data.get(liPosition);
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Invalid convert to INT from: " + lObject);
        }
        
        if (aView.getId() == R.id.contacts_edit_item_bPhoneType) {
            createPhoneTypeDialogChooser();
            mPhoneTypeDialogChooser.showPhoneType();
            mChooserRedrawPos = liPosition;
        }
        else if (aView.getId() == R.id.contacts_edit_item_ibDelete) {
            deletePhoneNumber(liPosition);
        }
        else if (aView.getId() == R.id.contact_edit_phone_add) {
            addNewNumber();
        }
    }
    
    @Override
    public void onSubTypeChoosen(int aChoosenSubType, String aLabel) {
        // mPhoneNumber is the row whose type button was clicked last. The callback sees the new
        // type while the number still has the old one.
        if (mPhoneNumber != null) {
            mIMPresenceCallback.onSoftphoneSubTypeChanged(aChoosenSubType, mPhoneNumber);
            mPhoneNumber.setSubType(aChoosenSubType);
            mPhoneNumber.setSubtypeLabel(aLabel);
            
            redraw();
        }
    }

    private void redraw() {
        // Example: rows 0, 1 and 2 with row 1 deleted. _data now has two entries; entry 0 updates
        // row 0; for entry 1 the row at index 1 carries tag 1 equal to mRemovePos, so it is
        // removed, the old row 2 slides into index 1 and is retagged 1; no rows are left over.
        ArrayList<PhoneNumber> lListData = _data;
        
        int liIndexPosition = -1;
        boolean hadFocus = false;
        for (PhoneNumber tPhone : lListData) {
            
            // indexOf compares with equals, so the index of the first equal entry is the one used.
            liIndexPosition = lListData.indexOf(tPhone);
            
            if (mContainer.getChildAt(liIndexPosition) == null) { // create new
                mSinglePhoneItem = (LinearLayout)mInflater.inflate(R.layout.contacts_edit_item, null);
                
                mItem = new EditContactNumberItemWrapper(mSinglePhoneItem);
                
                updateItem(mItem, tPhone, liIndexPosition);
                
                mContainer.addView(mSinglePhoneItem);

                // A newly inflated row takes focus, so a row added with addNewNumber is ready for
                // typing.
                mItem.getNumber().requestFocus();
                // The watcher is added after updateItem has filled the row, so the initial text is
                // not reported as an edit.
                mItem.getNumber().addTextChangedListener(new CustomTextWatcher(mItem.getNumber()));
            }
            else { // modify old
                mItem = new EditContactNumberItemWrapper(mContainer.getChildAt(liIndexPosition));
                
                // This row belonged to the deleted entry; the row after it shifts into this index
                // and is refilled with the entry now at this position.
                if (Integer.parseInt(mItem.getDeleteButton().getTag().toString()) == mRemovePos) {
                    if (mItem.getNumber().hasFocus())
                        hadFocus = true;
                    mContainer.removeViewAt(liIndexPosition);

                    mRemovePos = -1;
                    mItem = new EditContactNumberItemWrapper(mContainer.getChildAt(liIndexPosition));
                    updateItem(mItem, tPhone, liIndexPosition);

                    // Focus moves to the row that took the removed row's place, so focus stays
                    // where the user was.
                    if (hadFocus)
                        mItem.getNumber().requestFocus();
                }
                else {
                    updateItem(mItem, tPhone, liIndexPosition);   
                }
                
                // Updates the type label of the row whose type was just chosen.
                if (Integer.parseInt(mItem.getDeleteButton().getTag().toString()) == mChooserRedrawPos)
                    mItem.getPhoneType().setText(tPhone.getSubTypeString());
            }
        }
        
       
        // Still set only when the deleted entry was the last one, so no loop row matched; its row
        // sits just past the data and is removed here, moving focus up one row if needed.
        if (mRemovePos > -1) {
            mItem = new EditContactNumberItemWrapper(mContainer.getChildAt(liIndexPosition + 1));
            if (mItem.getNumber().hasFocus()) {
                if (liIndexPosition > -1) {
                    mItem = new EditContactNumberItemWrapper(mContainer.getChildAt(liIndexPosition));
                    mItem.getNumber().requestFocus();
                }
            }
            mContainer.removeViewAt(liIndexPosition + 1);
        }
        
        // Drops any rows past the end of _data, so the view never shows more rows than there are
        // numbers.
        while (mContainer.getChildAt(liIndexPosition + 1) != null)
        {
            mContainer.removeViewAt(liIndexPosition + 1);
        }
        
        mRemovePos = -1;
    }

    private void updateItem(EditContactNumberItemWrapper item, PhoneNumber phone, int position) {
        
        item.getPhoneType().setText(phone.getSubTypeString());
        item.getPhoneType().setTag(Integer.valueOf(position));
        item.getPhoneType().setOnClickListener(this);
        
        // Suppresses CustomTextWatcher while the row is filled, so programmatic text is not
        // reported as an edit.
        mUpdatingItem = true;
        item.getNumber().setText(phone.getNumber());

        final boolean showUriDomain = mUIController.getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ShowUriDomain);
        
        if (!showUriDomain) {
            // With ShowUriDomain off the display stops at the first '@', with it on at the first
            // ';': "100@host;t" shows "100" or "100@host". A match at index 0 is left as is, and
            // the stored number is not changed.
            int liRemoveFrom = phone.getNumber().indexOf("@");
            
            if (liRemoveFrom > 0)
            {
                item.getNumber().setText(phone.getNumber().subSequence(0, liRemoveFrom));
            }
        } else {
			int liRemoveFrom = phone.getNumber().indexOf(";");
			
			if (liRemoveFrom > 0)
			{
				item.getNumber().setText(phone.getNumber().subSequence(0, liRemoveFrom));
			}
        }
        
        mUpdatingItem = false;

        // Tags are rewritten on every redraw, so after rows shift each tag still gives the entry's
        // current index for updateData and the click handlers.
        item.getNumber().setTag(Integer.valueOf(position));

        item.getDeleteButton().setTag(Integer.valueOf(position));
        item.getDeleteButton().setOnClickListener(this);
    }

    private PhoneNumber createEmptyNumber() {
        PhoneNumber lPhone = new PhoneNumber();
        // Subtype depends on mSoftphoneDefault, so it must be set before this is called.
        lPhone.setSubType(mSoftphoneDefault ? ContactFullInfo.SOFTPHONE_SUBTYPE : 2);
        lPhone.setNumber("");
        
        return lPhone;
    }
    
    
    private synchronized void deletePhoneNumber(int aiPosition) {
        // Indexes outside _data, such as -1 from a failed tag parse, are ignored.
        if (aiPosition >= 0 && aiPosition < _data.size()) {
        	PhoneNumber pNumber = _data.get(aiPosition);
            _data.remove(aiPosition);
            mRemovePos = aiPosition;
            
            redraw();
            // Reported after redraw, with the removed number so the listener knows which one went
            // away.
            mIMPresenceCallback.onSoftphoneDeleted(pNumber);
        }    
    }
    
    private synchronized void addNewNumber() {
        // The new blank entry's row is inflated and focused by redraw.
        mEmptyPhoneNumber = createEmptyNumber();
        
        _data.add(mEmptyPhoneNumber);
        
        redraw();
    }
    
    private synchronized void updateData(EditText aNumber, String aOldNumber, String aNewNumber) {
        // The row index is read from the EditText tag at edit time, so it follows rows that have
        // shifted after deletions.
        PhoneNumber lPhoneNumber = _data.get(Integer.parseInt(aNumber.getTag().toString()));
        lPhoneNumber.setNumber(aNewNumber);
        mIMPresenceCallback.onSoftphoneNumberChanged(aOldNumber, lPhoneNumber);
    }
    
    /**
     * For each edit TextWatcher calls beforeTextChanged, then onTextChanged, then
     * afterTextChanged, so both strings are set by the time afterTextChanged compares them, and
     * edits that leave the text the same are not reported.
     */
    class CustomTextWatcher implements TextWatcher {
        
        private EditText mNumber;
        private String mOldNumber;
        private String mNewNumber;
        
        public CustomTextWatcher(EditText number) {
            mNumber = number;
            mOldNumber = null;
            mNewNumber = null;      
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!mUpdatingItem && !mNewNumber.equals(mOldNumber))
                updateData(mNumber, mOldNumber, mNewNumber);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mOldNumber = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mNewNumber = s.toString();      
        }
        
    }
}
