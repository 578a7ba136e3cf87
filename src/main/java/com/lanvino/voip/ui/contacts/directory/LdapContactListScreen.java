package com.lanvino.voip.ui.contacts.directory;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.contacts.base.ContactBaseScreen;

/**
 * Base of a separate LDAP directory list screen. ContactBaseScreen picks the search bar of such a screen
 * by this type; the main version shows these lists as tabs of the unified contacts screen.
 */
public abstract class LdapContactListScreen extends ContactBaseScreen {

	public LdapContactListScreen(MainActivity mainActivity) {
		super(mainActivity);
	}
}
