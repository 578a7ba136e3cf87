/*
 * Events ContactsUICtrl passes on: contact list changed, contact deleted.
 */
package com.lanvino.voip.uicontroller.contact.local;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface IContactsUICtrlObserver extends IUICtrlObserver {

	void onContactListChanged();

	void onContactDeleted();
}
