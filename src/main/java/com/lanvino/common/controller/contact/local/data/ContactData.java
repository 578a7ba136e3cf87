package com.lanvino.common.controller.contact.local.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.InputStream;

/**
 * A device contact as the lists show it: id, names and photo. The photo is read from the contacts
 * provider when first asked for; an id of -1 marks a contact not stored yet.
 */
public class ContactData implements ContactDataBase {

	private static final String LOG_TAG = "ContactData";

	private int mId = -1;
	private String mDisplayName;
	private String mFirstName;
	private String mLastName;
	private Uri mPhotoURI;
	private boolean mHasPhoto;
	private Bitmap mPhoto;
	private Bitmap mLargePhoto;
	private boolean mFacebookMerged;
	private String mFacebookLink;
	private String mFacebookUid;

	public ContactData() {
	}

	public ContactData(int id, String displayName) {
		mId = id;
		mDisplayName = displayName;
	}

	public ContactData(ContactData other) {
		if (other != null) {
			mId = other.mId;
			mDisplayName = other.mDisplayName;
			mFirstName = other.mFirstName;
			mLastName = other.mLastName;
			mPhotoURI = other.mPhotoURI;
			mHasPhoto = other.mHasPhoto;
			mPhoto = other.mPhoto;
			mLargePhoto = other.mLargePhoto;
			mFacebookMerged = other.mFacebookMerged;
			mFacebookLink = other.mFacebookLink;
			mFacebookUid = other.mFacebookUid;
		}
	}

	public int getId() { return mId; }
	public void setId(int id) { mId = id; }

	public String getDisplayName() { return mDisplayName; }
	public void setDisplayName(String displayName) { mDisplayName = displayName; }

	/** Whether the contact carries a social-network friend's link and user id. */
	public boolean isFacebookMerged() { return mFacebookMerged; }
	public void setIsFacebookMerged(boolean merged) { mFacebookMerged = merged; }

	public String getFacebookLink() { return mFacebookLink; }
	public void setFacebookLink(String link) { mFacebookLink = link; }

	public String getFacebookUid() { return mFacebookUid; }
	public void setFacebookUid(String uid) { mFacebookUid = uid; }

	public String getFirstName() { return mFirstName; }
	public void setFirstName(String firstName) { mFirstName = firstName; }

	public String getLastName() { return mLastName; }
	public void setLastName(String lastName) { mLastName = lastName; }

	/** The name a recipient chip shows: the display name, else "first last". */
	public String getDisplayNameForAutocomplete() {
		if (mDisplayName != null && mDisplayName.trim().length() > 0)
			return mDisplayName;
		return ((mFirstName == null ? "" : mFirstName) + " " + (mLastName == null ? "" : mLastName)).trim();
	}

	/** Where that name comes from, as a ContactsContract.DisplayNameSources value. */
	public int getDisplayNameForAutocompleteSource() {
		return getDisplayNameForAutocomplete().length() > 0
				? ContactsContract.DisplayNameSources.STRUCTURED_NAME : ContactsContract.DisplayNameSources.UNDEFINED;
	}

	/** The provider's thumbnail URI of the contact, else the contact's photo directory URI. */
	public Uri getPhotoURI() {
		if (mPhotoURI != null)
			return mPhotoURI;
		return Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mId),
				ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	}
	public void setPhotoURI(Uri photoURI) { mPhotoURI = photoURI; }

	public boolean getHasPhoto() { return mHasPhoto; }
	public void setHasPhoto(boolean hasPhoto) { mHasPhoto = hasPhoto; }

	/** The small photo if it is already in memory, without reading the provider. */
	public Bitmap getCachedPhoto() { return mPhoto; }

	public void setPhoto(Bitmap photo) {
		mPhoto = photo;
		mLargePhoto = null;
	}

	/** The small photo, read from the provider the first time. */
	public Bitmap getPhoto() {
		if (mPhoto == null && mHasPhoto && mId > 0)
			mPhoto = readPhoto(false);
		return mPhoto;
	}

	/** Reads the small photo on a worker thread and shows it in the view when it is read. */
	public void getPhotoAsync(final ImageView view) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap photo = getPhoto();
				if (photo != null) {
					view.post(new Runnable() {
						@Override
						public void run() {
							view.setImageBitmap(photo);
						}
					});
				}
			}
		}, "ContactPhoto").start();
	}

	/** The full-size photo, read from the provider the first time; null if there is none. */
	public Bitmap getLargePhoto() {
		if (mLargePhoto == null && mHasPhoto && mId > 0)
			mLargePhoto = readPhoto(true);
		return mLargePhoto;
	}

	private Bitmap readPhoto(boolean large) {
		Context ctx = Utils.getContext();
		if (ctx == null)
			return null;
		ContentResolver cr = ctx.getContentResolver();
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mId);
		InputStream in = null;
		try {
			in = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri, large);
			return in == null ? null : BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			Log.w(LOG_TAG, "Cannot read photo of contact " + mId + ": " + e);
			return null;
		} finally {
			if (in != null) {
				try { in.close(); } catch (Exception e) { }
			}
		}
	}
}
