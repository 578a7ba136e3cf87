/*
 * Binds a contacts cursor to list rows that show each contact's name and photo. newView inflates
 * the row layout and attaches a holder as the view tag, and bindView reuses that holder to fill
 * the row. The contact's id is stored on the name view's tag. Contact data comes from the contacts
 * UI controller. Errors from either step are logged and rethrown unchecked.
 */
package com.lanvino.voip.ui.contact;
import com.lanvino.voip.ui.contacts.wrappers.ContactTabScreenItemWrapper;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;

import com.lanvino.common.controller.contact.local.data.ContactDataBase;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainAct;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;

public class ContactTabScreenListAdapter extends ResourceCursorAdapter
{
	private static final String LOG_TAG = "ContTabScrListAdapt";
	private LayoutInflater      mInflater;
	private IContactsUICtrlEvents mContactsUiCtrl;
	/**
	 * Loaded once in the constructor; its bitmap is used for contacts without a photo.
	 */
	private Drawable     mDefaultPhoto;
	private MainAct      mMainActivity;

	public ContactTabScreenListAdapter( MainAct aMainActivity, Cursor aCursor )
	{
		super(aMainActivity, R.layout.contacts_list_item, aCursor);
		mMainActivity = aMainActivity;
		mContactsUiCtrl = mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
		mInflater = (LayoutInflater)aMainActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	    mDefaultPhoto = mMainActivity.getResources().getDrawable( R.drawable.default_avatar );
	}

	/**
	 * The holder stored as the tag spares bindView from looking up the child views again for each
	 * row.
	 */
	public View newView( Context aContext, Cursor aCursor, ViewGroup aParent )
	{
		View lView;
		try{
			lView = super.newView(aContext, aCursor, aParent);
		}catch (Exception e)
		{Log.e(LOG_TAG, "caught exception #23");throw new RuntimeException(e);}
		ContactTabScreenItemWrapper lItem = new ContactTabScreenItemWrapper(lView);
		lView.setTag( lItem );
		return lView;
	}

	public void bindView(View aView, Context aContext, Cursor aCursor)
	{
		ContactTabScreenItemWrapper lItem = null;
		View lRow = aView;
		// A null view gets its own inflated row and holder, so the code below can always assume a
		// holder exists.
		if ( lRow == null )
		{
			lRow = mInflater.inflate( R.layout.contacts_list_item, null, false);
			lItem = new ContactTabScreenItemWrapper( lRow );
			lRow.setTag( lItem );
		}
		else
		{
			lItem = (ContactTabScreenItemWrapper)lRow.getTag();
		}

		ContactDataBase lContact;
		try{
		lContact = mContactsUiCtrl.getBaseContactDataFromCursor(aCursor);
		}catch (Exception e){
			Log.e(LOG_TAG, "caught exception #24");throw new RuntimeException(e);
		}
		
		// A null contact leaves the row showing its earlier content.
		if (lContact != null)
		{
			Bitmap lBitmap = ((BitmapDrawable)mDefaultPhoto).getBitmap();
			if ( lContact.getPhoto() != null )
			{
				lBitmap = lContact.getPhoto();
			}
	
			lItem.getContactName().setText( lContact.getDisplayName() );
			lItem.getContactImage().setImageBitmap( lBitmap );
			// The contact id on the name view lets a click handler find the contact for this row.
			lItem.getContactName().setTag( lContact.getId() );
		}
	}
	
}
