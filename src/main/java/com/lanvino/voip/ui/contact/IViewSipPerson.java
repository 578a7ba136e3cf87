package com.lanvino.voip.ui.contact;

import android.view.View;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;

public interface IViewSipPerson
	extends IViewPerson {

	/**
	 * Called when editing a contact is requested for the given account, contact id, raw key and contact type.
	 */
	public void onEditContactClicked(View aView, String aAccountId, int aContactId, String aRawKey, ContactFullInfo.ContactFullInfoType aContactType);

}
