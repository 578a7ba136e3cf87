/*
 * Keeps a contact list row's root view and returns its child views by id so the row can be filled
 * in. The image and name are kept in fields after the first lookup that finds them. First name,
 * last name and presence are searched under the root on every call.
 */
package com.lanvino.voip.ui.contacts.wrappers;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solmetro.gd.R;

/**
 * Holds one contact list row's views, looked up once on first use and then reused while the row is
 * recycled.
 */
public class ContactTabScreenItemWrapper
{
	private    View      mBaseView;
	private    ImageView mContactImage;
	private    TextView  mContactName;	
	
	public ContactTabScreenItemWrapper( View aBaseView )
	{
		mBaseView = aBaseView;
	}
	
	public ImageView getContactImage()
	{
		// A missing view leaves the field null, so the lookup runs again on the next call.
		if( mContactImage == null )
		{
			mContactImage = (ImageView)mBaseView.findViewById( R.id.contact_image );
		}
		return mContactImage;
	}
	
	public TextView getContactName()
	{
		if( mContactName == null )
		{
			mContactName = (TextView)mBaseView.findViewById( R.id.cl_contact_name );
		}
		return mContactName;
	}		


	public TextView getContactFirstName()
	{
		// Not stored in a field, so each call searches the row again.
		return (TextView)mBaseView.findViewById( R.id.cl_contact_first_name );
	}

	public TextView getContactLastName()
	{
		return (TextView)mBaseView.findViewById( R.id.cl_contact_last_name );
	}

	public ImageView getContactPresence()
	{
		return (ImageView)mBaseView.findViewById( R.id.cl_presence_status_iv );
	}
}
