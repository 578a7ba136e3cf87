/*
 * Callbacks for a finished contact sync and a newly added contact.
 */
package com.lanvino.voip.contacts;

import java.util.List;

public interface OnContactsSynchronizerListener
{
	public void OnContactsSynchronized(List<ContactData> items);
	public void onNewContactAdded(ContactData newContact);
}
