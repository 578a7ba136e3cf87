/*
 * Builds its rows in refreshData, which reads the buddy controller's list, filters and sorts it,
 * and rebuilds the section map in one pass. getSections and getListPositionForSection read that
 * map, and getView and the click handlers index into the same sorted list. A context menu stores
 * its buddy in mSelectedBuddy, and the menu item handler reads that field later, so the two calls
 * must run in that order.
 */
package com.lanvino.voip.ui.contacts.buddies;

import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents.EBuddyFilterType;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.im.misc.BuddyListItemWrapper;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The buddies of the buddies screen: all of them or the online ones, filtered by name, with a
 * section index by first letter. A click opens the buddy (its vCard or its contact); the context
 * menu sends an IM or removes the buddy.
 */
public class BuddiesListScreenAdapter extends BaseAdapter
		implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {

	/**
	 * Item ids added in onCreateContextMenu and matched in onMenuItemClick.
	 */
	private static final int MENU_ITEM_SEND_IM = 1;
	private static final int MENU_ITEM_REMOVE_BUDDY = 2;

	private final MainActivity mMainActivity;
	private final IBuddyUICtrlEvents mBuddyUICtrl;
	/**
	 * Replaced as a whole by refreshData, never changed in place.
	 */
	private List<Buddy> mBuddies = new ArrayList<Buddy>();
	/**
	 * Maps a section key to the position of its first buddy in mBuddies.
	 */
	private Map<String, Integer> mIndexer = new HashMap<String, Integer>();
	private String[] mSections = new String[0];
	/**
	 * Set when a context menu opens and read when one of its items is clicked.
	 */
	private Buddy mSelectedBuddy;

	public BuddiesListScreenAdapter(MainActivity aMainActivity, BuddiesListScreen aScreen) {
		mMainActivity = aMainActivity;
		mBuddyUICtrl = aMainActivity.getUIController().getBuddyUICBase().getUICtrlEvents();
	}

	/**
	 * Falls back to the IM address when the display name is empty; String.valueOf turns a null
	 * address into "null" rather than throwing.
	 */
	private static String name(Buddy b) {
		return !TextUtils.isEmpty(b.getDisplayName()) ? b.getDisplayName() : String.valueOf(b.getImAddress());
	}

	/** ONLINE keeps the buddies whose presence is not offline; the filter matches name starts. */
	public void refreshData(EBuddyFilterType filterType, String filter) {
		// A null filter becomes "", which keeps every buddy that passes the ONLINE check.
		String text = filter == null ? "" : filter.trim().toLowerCase(Locale.getDefault());
		List<Buddy> list = new ArrayList<Buddy>();
		for (Buddy b : mBuddyUICtrl.getListOfBuddies()) {
			if (filterType == EBuddyFilterType.ONLINE && !b.isOnline())
				continue;
			String n = name(b).toLowerCase(Locale.getDefault());
			// Matches the start of the name, the start of any later word in it (the " " prefix),
			// or the start of the IM address; for example, "sm" matches "Ann Smith".
			if (text.isEmpty() || n.startsWith(text) || n.contains(" " + text) || String.valueOf(b.getImAddress()).startsWith(text))
				list.add(b);
		}
		// Sorted by shown name, ignoring case, so the first buddy of each letter comes before the
		// rest of that letter.
		Collections.sort(list, new Comparator<Buddy>() {
			@Override
			public int compare(Buddy a, Buddy b) {
				return name(a).compareToIgnoreCase(name(b));
			}
		});
		mBuddies = list;
		mIndexer = new HashMap<String, Integer>();
		for (int i = 0; i < list.size(); i++) {
			char ch = name(list.get(i)).charAt(0);
			// A letter gives its upper-case form as the key and anything else gives "#"; for
			// example, "alice", "Bob" and "42 Club" give A, B and #.
			String key = Character.isLetter(ch) ? String.valueOf(ch).toUpperCase(Locale.getDefault()) : "#";
			// Only the first position seen for a key is kept, which is the top of that letter's
			// run because the list is already sorted.
			if (!mIndexer.containsKey(key))
				mIndexer.put(key, i);
		}
		List<String> sections = new ArrayList<String>(mIndexer.keySet());
		// "#" sorts before the upper-case letters, so non-letter names come first in the section
		// list.
		Collections.sort(sections);
		mSections = sections.toArray(new String[sections.size()]);
		notifyDataSetChanged();
	}

	public Object[] getSections() {
		return mSections;
	}

	public int getListPositionForSection(String section) {
		Integer pos = mIndexer.get(section);
		// Returns -1 for a section that has no buddies.
		return pos == null ? -1 : pos;
	}

	@Override
	public int getCount() {
		return mBuddies.size();
	}

	@Override
	public Object getItem(int position) {
		return mBuddies.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, since buddies carry no numeric id here.
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		BuddyListItemWrapper wrapper;
		// A recycled row reuses the wrapper kept in its tag, so views are looked up only when a
		// row is inflated.
		if (v == null) {
			v = View.inflate(mMainActivity, R.layout.buddy_list_item_simple, null);
			wrapper = new BuddyListItemWrapper(v);
			v.setTag(wrapper);
		} else {
			wrapper = (BuddyListItemWrapper) v.getTag();
		}
		Buddy b = mBuddies.get(position);
		wrapper.getBuddyFirstName().setText(name(b));
		// The second line shows the address only when the first line shows a display name, so the
		// address never appears twice.
		wrapper.getBuddyLastName().setText(TextUtils.isEmpty(b.getDisplayName()) ? "" : b.getImAddress());
		// The presence icon is shown only when a status exists; INVISIBLE keeps its space so rows
		// stay aligned.
		if (b.getPresence() != null && b.getPresence().getStatus() != null) {
			wrapper.getPresenceImage().setImageDrawable(b.getPresence().getStatus().getIcon());
			wrapper.getPresenceImage().setVisibility(View.VISIBLE);
		} else {
			wrapper.getPresenceImage().setVisibility(View.INVISIBLE);
		}
		wrapper.getRcsImage().setVisibility(View.INVISIBLE);
		return v;
	}

	/** An XMPP buddy opens its vCard, a SIP buddy the contact it was made from. */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Buddy b = mBuddies.get(position);
		if (b instanceof XmppBuddy) {
			mBuddyUICtrl.setBuddyForDisplay(b);
			mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eViewVCard);
		} else if (b.getContactId() > 0) {
			ContactFullInfo contact = mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().getFullContactData(b.getContactId());
			if (contact != null) {
				mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().setContactForScreens(contact);
				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ViewContacts);
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		// No menu is built for a position outside the current list.
		if (position < 0 || position >= mBuddies.size())
			return;
		mSelectedBuddy = mBuddies.get(position);
		menu.setHeaderTitle(name(mSelectedBuddy));
		menu.add(0, MENU_ITEM_SEND_IM, 0, com.google.android.gms.R.string.tBuddySendIM).setOnMenuItemClickListener(this);
		menu.add(0, MENU_ITEM_REMOVE_BUDDY, 0, com.google.android.gms.R.string.tBuddyRemove).setOnMenuItemClickListener(this);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Returns false when no buddy was stored by a context menu.
		if (mSelectedBuddy == null)
			return false;
		switch (item.getItemId()) {
			case MENU_ITEM_SEND_IM:
				ImSession session = mMainActivity.getUIController().getImUICBase().getUICtrlEvents()
						.startImSession(mSelectedBuddy.getAccount(), mSelectedBuddy.getImAddress(), ImSession.ESessionType.eIM);
				// If no session starts, no screen opens, but the click still counts as handled.
				if (session != null) {
					session.setNickname(name(mSelectedBuddy));
					mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(session);
					mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
				}
				return true;
			case MENU_ITEM_REMOVE_BUDDY:
				mBuddyUICtrl.removeBuddy(mSelectedBuddy.getAccount(), mSelectedBuddy.getImAddress());
				return true;
			default:
				return false;
		}
	}
}
