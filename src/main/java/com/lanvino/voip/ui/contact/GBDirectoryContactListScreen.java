/*
 * Shows the results of a Genband directory search in a ListView that is added to the tab's frame
 * layout. The adapter supplies the rows and also takes item clicks and context-menu requests. The
 * constructor registers the screen as an observer of the Genband contact controller, and
 * onDestroyUI removes it. Each update callback, whether for friends, presence or the directory,
 * posts refreshList to the main thread, which tells the adapter to redraw.
 */
package com.lanvino.voip.ui.contact;

import android.widget.ListView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlObserver;
import com.lanvino.common.util.Threading;

/**
 * Screen listing the result of the Genband directory search. The adapter also handles item clicks and context menus.
 */
public class GBDirectoryContactListScreen extends BuddyBaseScreen implements IGenbandContactCtrlObserver
{
	private final ListView mListView;
	private final GBDirectoryContactListScreenListAdapter mAdapter;

	public GBDirectoryContactListScreen(final ContactBuddyTab aBuddyListTab)
	{
		super(aBuddyListTab);
		mAdapter = new GBDirectoryContactListScreenListAdapter(aBuddyListTab, true);
		mListView = new ListView(aBuddyListTab.getMainAct());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mAdapter);
		mListView.setOnCreateContextMenuListener(mAdapter);
		// Detached in onDestroyUI.
		Controllers.get().genbandContact.getObservable().attachObserver(this);
	}

	@Override
	protected void showScreen()
	{
		mBuddyListTab.getFrameLayout().addView(mListView);
	}

	@Override
	public void onDestroyUI()
	{
		// Without this the controller keeps the screen as an observer and keeps refreshing a list
		// that is no longer shown.
		Controllers.get().genbandContact.getObservable().detachObserver(this);
	}

	@Override
	public EBuddyScreen getScreenType()
	{
		return EBuddyScreen.eGBDirectoryContactListScreen;
	}

	@Override
	public void refreshList()
	{
		mAdapter.notifyDataSetChanged();
	}

	/** The search text is kept by the controller, which the adapter reads its rows from. */
	public void initSearch(String aToSearch)
	{
		mAdapter.initSearch(aToSearch);
	}

	private void refreshOnMainThread()
	{
		// Controller callbacks may arrive on another thread, and Android adapters must be notified
		// of data changes on the UI thread.
		Threading.executeOnMainThread(new Runnable() {
			@Override
			public void run() {
				refreshList();
			}
		});
	}

	public void onFriendsContactListUpdated()
	{
		refreshOnMainThread();
	}

	public void onFriendsContactListPresenceChanged()
	{
		refreshOnMainThread();
	}

	public void onDirectoryContactListUpdated()
	{
		refreshOnMainThread();
	}

	/**
	 * Messages from the controller are not shown on this screen.
	 */
	public void onDisplayMessage(String title, String message)
	{
	}
}
