package com.lanvino.voip.ui.contacts.directory;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.contacts.base.ContactBaseScreen;

/**
 * Base of a separate BroadWorks directory list screen. ContactBaseScreen picks the search bar of such a screen
 * by this type; the main version shows these lists as tabs of the unified contacts screen.
 */
public abstract class BroadworksContactsScreen extends ContactBaseScreen {

	public BroadworksContactsScreen(MainActivity mainActivity) {
		super(mainActivity);
	}
}
