package com.lanvino.voip.ui.contact;

/**
 * The all contacts screen of Genband builds; it lists the address book contacts like
 * ContactListScreen.
 */
class GBAllContactListScreen extends ContactListScreen
{
	GBAllContactListScreen(ContactBuddyTab aBuddyListTab)
	{
		super(aBuddyListTab);
	}
}
