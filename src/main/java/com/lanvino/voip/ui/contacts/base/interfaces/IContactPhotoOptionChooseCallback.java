/*
 * Receives the photo option the user picked for a contact's picture.
 */
package com.lanvino.voip.ui.contacts.base.interfaces;

import com.lanvino.voip.ui.contacts.helpers.PhotoChooseType;

public interface IContactPhotoOptionChooseCallback {

	void onContactPhotoOptionChoosen(PhotoChooseType photoOptionType);
}
