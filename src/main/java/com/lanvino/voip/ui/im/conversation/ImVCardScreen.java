package com.lanvino.voip.ui.im.conversation;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.buddies.BuddyVCardScreen;

/**
 * The vCard of the conversation's XMPP buddy (EScreen.ImVCardScreen): the buddy vCard screen,
 * kept in the IM tab.
 */
public class ImVCardScreen extends BuddyVCardScreen {

	public ImVCardScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	@Override
	public EScreen getScreen() {
		return EScreen.ImVCardScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Im;
	}
}
