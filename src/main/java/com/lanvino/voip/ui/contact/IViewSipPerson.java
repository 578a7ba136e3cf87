package com.lanvino.voip.ui.contact;

import android.view.View;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;

public interface IViewSipPerson
	extends IViewPerson {

	/**
	 * Called when editing a contact is requested for the given URI, account and contact type.
	 */
	public void onEditContactClicked(View aView, String aUri, int aAccountID, String aFirstName, ContactFullInfo.ContactFullInfoType aContactType);

}
