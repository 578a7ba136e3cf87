/*
 * Wraps the contact screen's root view and hands out its child views by resource id, so callers
 * can fill in the screen without repeating lookups. The constructor only stores the root. Each
 * getter searches under that root with findViewById and, in most cases, keeps the result in its
 * own field. getContactNameInfo reuses getContactName, getPhoneDivider returns a plain View, and
 * gettopElementLayoutlayout keeps no field. The getters share nothing but the root, so they can be
 * called in any order.
 */
package com.lanvino.voip.ui.contacts.wrappers;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmetro.gd.R;

/**
 * Gives access to the views of the contact screen. Each getter looks its view up once on first use
 * and caches it. A view missing from the layout stays null and is looked up again on every call.
 */
public class ContactScreenWrapper
{
	/**
	 * Root of the screen. Every getter searches its subtree, so a null root makes every getter
	 * throw NullPointerException.
	 */
	private      View      mBaseView;
	/**
	 * Typed as plain View because its lookup has no cast, so whatever view type has that id is
	 * accepted.
	 */
	private      View      mPhoneDivider;
	private     ImageView   mContactImage;
	private    TextView    mContactName;
	private    LinearLayout  mPresenceInfo;
	private    TextView    mPresenceText;
	private    TextView    mCompany;
	private    ImageView   mPresenceImage;
	private    TextView     mSendEMail;
	private    TextView     mSendIM;
	private    LinearLayout mPhoneContainer;
	private    TextView     mPresenceNote;
	private    ImageView    mSendEMailDivider;
	private    ImageView    mSendIMDivider;
	private    Button       mSendIMButton;
	private    Button       mSendEmailButton;
	private    Button       mEditContactButton;
	private    Button       mAddAsFriendButton;
	private    Button       mAddToNativeButton;
	
	/**
	 * Does no lookup and no null check, so a null root only fails at the first getter call.
	 */
	public ContactScreenWrapper( View aBaseView )
	{
		mBaseView = aBaseView;
	}
	
	public ImageView getContactImage()
	{
		// The null test is the cache check. Once a view is found it is never looked up again, even
		// if views under the root are later replaced.
		if( mContactImage == null )
		{
			// The cast throws ClassCastException if the id names a view of another type. A missing
			// id yields null, which casts without error.
			mContactImage = (ImageView)mBaseView.findViewById( R.id.contacts_view_ivContactImage );
		}
		return mContactImage;
	}
	
	public TextView getContactName()
	{
		if( mContactName == null )
		{
			mContactName = (TextView)mBaseView.findViewById( R.id.contacts_view_tvContactName );
		}
		return mContactName;
	}

	public TextView getCompany()
	{
		if( mCompany == null )
		{
			mCompany = (TextView)mBaseView.findViewById( R.id.contacts_view_tvContactCompany );
		}
		return mCompany;
	}

	public LinearLayout getPresenceInfo()
	{
		if( mPresenceInfo == null )
		{
			mPresenceInfo = (LinearLayout)mBaseView.findViewById( R.id.contact_view_llPresenceInfo );
		}
		return mPresenceInfo;
	}

	public ImageView getPresenceImage()
	{
		if( mPresenceImage == null )
		{
			mPresenceImage = (ImageView)mBaseView.findViewById( R.id.contacts_view_ivPresenceImage );
		}
		return mPresenceImage;
	}

	public TextView getPresenceText()
	{
		if( mPresenceText == null )
		{
			mPresenceText = (TextView)mBaseView.findViewById( R.id.contacts_view_tvContactPresence );
		}
		return mPresenceText;
	}

	public TextView getPresenceNote()
	{
		if( mPresenceNote == null )
		{
			mPresenceNote = (TextView)mBaseView.findViewById( R.id.contacts_view_tvContactPresenceNote );
		}
		return mPresenceNote;
	}
	
	public ImageView getEMailDivider()
	{
		if( mSendEMailDivider == null )
		{
			mSendEMailDivider = (ImageView)mBaseView.findViewById( R.id.contacts_view_ivSendEmailDivider );
		}
		return mSendEMailDivider;
	}
	
	public ImageView getIMDivider()
	{
		if( mSendIMDivider == null )
		{
			mSendIMDivider = (ImageView)mBaseView.findViewById( R.id.contacts_view_ivSendIMDivider );
		}
		return mSendIMDivider;
	}

	public TextView getSendEMail()
	{
		if( mSendEMail == null )
		{
			mSendEMail = (TextView)mBaseView.findViewById( R.id.contacts_view_tvSendEmail );
		}
		return mSendEMail;
	}

	public TextView getSendIM()
	{
		if( mSendIM == null )
		{
			mSendIM = (TextView)mBaseView.findViewById( R.id.contacts_view_tvSendIM );
		}
		return mSendIM;
	}

	public Button getSendIMButton()
	{
		if( mSendIMButton == null )
		{
			// Views with the ib ids are cast to Button, so they must be a Button or a subclass of
			// it.
			mSendIMButton = (Button)mBaseView.findViewById( R.id.contacts_view_ibSendIM );
		}
		return mSendIMButton;
	}

	public Button getSendEmailButton()
	{
		if( mSendEmailButton == null )
		{
			mSendEmailButton = (Button)mBaseView.findViewById( R.id.contacts_view_ibSendEmail );
		}
		return mSendEmailButton;
	}

	public Button getEditContactButton()
	{
		if( mEditContactButton == null )
		{
			mEditContactButton = (Button)mBaseView.findViewById( R.id.contacts_view_ibEditContacts );
		}
		return mEditContactButton;
	}
	public Button getAddAsFriendButton()
	{
		if( mAddAsFriendButton == null )
		{
			mAddAsFriendButton = (Button)mBaseView.findViewById( R.id.contacts_view_ibAddAsFriend );
		}
		return mAddAsFriendButton;
	}

	public Button getAddToNativeButton()
	{
		if( mAddToNativeButton == null )
		{
			mAddToNativeButton = (Button)mBaseView.findViewById( R.id.contacts_view_ibAddToNative );
		}
		return mAddToNativeButton;
	}

	public LinearLayout getPhoneContainer()
	{
		if( mPhoneContainer == null )
		{
			mPhoneContainer = (LinearLayout)mBaseView.findViewById( R.id.contacts_view_llPhoneContainer_parent );
		}
		return mPhoneContainer;
	}
	
	/**
	 * Not cached, so findViewById runs on every call.
	 */
	public TextView getContactNameInfo()
	{
		// Delegates to getContactName, so both calls return the same view object and share its one
		// cached lookup.
		return getContactName();
	}

	public View getPhoneDivider()
	{
		if( mPhoneDivider == null )
		{
			// With no cast, this getter cannot throw ClassCastException, whatever type the view
			// has.
			mPhoneDivider = mBaseView.findViewById( R.id.contacts_view_llPhoneContainer_tvPhone_divider );
		}
		return mPhoneDivider;
	}

	public LinearLayout gettopElementLayoutlayout() 
	{
	  // No field keeps this result, so each call searches the tree again and returns whatever view
	  // has the id at that moment.
	  return (LinearLayout)mBaseView.findViewById(R.id.contacts_view_topElementLayout);
	}	

}
