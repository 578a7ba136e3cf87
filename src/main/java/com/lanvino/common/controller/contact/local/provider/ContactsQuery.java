package com.lanvino.common.controller.contact.local.provider;

import android.net.Uri;
import android.provider.ContactsContract.Contacts;

/**
 * The device-contacts query of the contact lists. ContactListAdapter reads the columns by
 * position: 0 id, 1 lookup key, 2 display name, 3 thumbnail URI, 4 photo id (the image cache key).
 */
public final class ContactsQuery {

	public static final Uri CONTENT_URI = Contacts.CONTENT_URI;
	public static final Uri FILTER_URI = Contacts.CONTENT_FILTER_URI;

	public static final String SELECTION = Contacts.DISPLAY_NAME_PRIMARY + "<>'' AND " + Contacts.IN_VISIBLE_GROUP + "=1";

	public static final String[] PROJECTION = {
			Contacts._ID,
			Contacts.LOOKUP_KEY,
			Contacts.DISPLAY_NAME_PRIMARY,
			Contacts.PHOTO_THUMBNAIL_URI,
			Contacts.PHOTO_ID
	};

	private ContactsQuery() {
	}
}
