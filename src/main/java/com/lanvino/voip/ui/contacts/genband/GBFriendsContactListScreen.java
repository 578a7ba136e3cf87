package com.lanvino.voip.ui.contacts.genband;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.contacts.base.ContactBaseScreen;

/**
 * Base of a separate network friends list screen. ContactBaseScreen picks the search bar of such a screen
 * by this type; the main version shows these lists as tabs of the unified contacts screen.
 */
public abstract class GBFriendsContactListScreen extends ContactBaseScreen {

	public GBFriendsContactListScreen(MainActivity mainActivity) {
		super(mainActivity);
	}
}
