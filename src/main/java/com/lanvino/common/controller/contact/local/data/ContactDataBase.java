package com.lanvino.common.controller.contact.local.data;

import android.graphics.Bitmap;

/**
 * The basic data of a contact: its id, display name and photo.
 */
public interface ContactDataBase {
	int getId();

	String getDisplayName();

	/** The contact's photo, or null. */
	Bitmap getPhoto();
}
