/*
 * Shows one tabbed list of device contacts, buddies, friends, or a directory tab that is backed by
 * a Genband directory, LDAP or Broadworks, depending on settings. Tab clicks, restores and
 * presenter events all switch tabs through setCurrentFilterType, which saves the scroll position,
 * detaches the adapter and hands the new filter to the presenter. The FILTER_TYPE_CHANGED branch
 * of onPresenterEvent then rebuilds the adapter, spinner, listeners and loading or empty views
 * through initialize(). The shared mutable state is mAdapter, the per-tab scroll snapshots, the
 * search text and the deferred-presence flag. onCreate builds the presenter and views, onStart
 * subscribes and reapplies the filter, and onStop undoes the subscriptions.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents.EBuddyFilterType;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents.EFriendFilterType;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.provider.ContactListAdapter;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.customelements.internal.AnimationUtils;
import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.customelements.internal.views.indexer.DragListener;
import com.lanvino.common.customelements.internal.views.indexer.IndexLettersView;
import com.lanvino.common.customelements.internal.views.indexer.SectioningFinishedListener;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.uiframework.helpers.BiMap;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.presenters.IPresenterObserver;
import com.lanvino.common.uireusable.IFilterableSimpleDataProvider;
import com.lanvino.common.uireusable.PatchedLinearLayoutManager;
import com.lanvino.common.uireusable.adapters.BroadworksListAdapter;
import com.lanvino.common.uireusable.adapters.BuddyListAdapter;
import com.lanvino.common.uireusable.adapters.BuddyRequestsListAdapter;
import com.lanvino.common.uireusable.adapters.GbDirectoryListAdapter;
import com.lanvino.common.uireusable.adapters.GbFriendsListAdapter;
import com.lanvino.common.uireusable.adapters.LdapListAdapter;
import com.lanvino.common.uireusable.busevents.SearchHandlerEvent;
import com.lanvino.common.util.EventBus;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.all.ContactEditScreen;
import com.lanvino.voip.ui.contacts.unified.UnifiedContactsScreenPresenter.EContactsFilterType;
import com.lanvino.voip.ui.contacts.unified.UnifiedContactsScreenPresenter.Events;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.solmetro.gd.R;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Receives presenter events through onPresenterEvent and search open and close events from the
 * EventBus. It also handles tab clicks, the end of index sectioning and permission results itself.
 */
public class UnifiedContactsScreen extends BaseScreen implements
	android.view.View.OnClickListener,
	SectioningFinishedListener,
	IPermissionCallback,
	IPresenterObserver<UnifiedContactsScreenPresenter>
{
	private final static String TAG = UnifiedContactsScreen.class.getSimpleName();
	
	/**
	 * Spinner positions. Positions 0 and 1 always exist after setupSpinner, but position 2 is
	 * added only when the presenter reports that buddy requests are available, so selecting it is
	 * guarded by an item count above 2.
	 */
	private static final int SPINNER_POSITION_ALL_BUDDIES = 0;
	private static final int SPINNER_POSITION_ONLINE_BUDDIES = 1;
	private static final int SPINNER_POSITION_REQUESTS = 2;
	
	/**
	 * Created in onCreate and set to null in onDestroy. Every getPresenter() call in this screen
	 * depends on it being set.
	 */
	private UnifiedContactsScreenPresenter mContactsScreenPresenter;
	/**
	 * Adapter for the current tab. It is null on CONTACTS while the cursor is still loading and on
	 * an UNKNOWN filter, so code that reads it outside a known tab must check for null.
	 */
	private AbstractRecyclerAdapter mAdapter;
	
	/**
	 * A single layout manager serves every tab, which is why scroll positions are saved per tab
	 * instead of per list.
	 */
	private PatchedLinearLayoutManager mLinearLayoutManager;
	/**
	 * Scroll snapshots per tab, captured by saveCurrentLayoutState and restored when setupAdapter
	 * or a list-update event rebuilds that tab. The directory-style tabs have no snapshot and
	 * reopen at the top.
	 */
	private Parcelable mContactsState;
	private Parcelable mBuddiesState;
	private Parcelable mFriendsState;
	
	private ElevatedSearchHandler mElevatedSearchHandler;
	/**
	 * Last text typed on the Genband directory or LDAP tab. onClick reopens the search box with it
	 * when the directory tab is chosen, and mLdapSearch reads it when the delayed search runs.
	 */
	private String mLdapSearchText = "";
	/**
	 * Posts mLdapSearch with a delay so that LDAP queries wait for a pause in typing. onDestroy
	 * removes any pending post.
	 */
	private Handler mLdapSearchHandler = new Handler();
	
	private final static String CURRENT_FILTER = "CURRENT_FILTER"; //For onRestoreScreenState/onSaveScreenState
	
	@Inject(id=R.id.screen_toolbar_left)
	private Toolbar mToolbar;
	
	@Inject(back=ESetting.ColorNavBar, tag=5, id=R.id.unified_contacts_screen_tabs_layout)
	private ViewGroup mFilterBar;
	
	@Inject(col=false, id=R.id.unified_contacts_screen_contacts_tab)
	private TextView mContactsTab;
	@Inject(col=false, id=R.id.unified_contacts_screen_buddies_tab)
	private TextView mBuddiesTab;
	@Inject(col=false, id=R.id.unified_contacts_screen_friends_tab)
	private TextView mFriendsTab;
	@Inject(col=false, id=R.id.unified_contacts_screen_directory_tab)
	private TextView mDirectoryTab;
	/**
	 * The four tab views, filled in the constructor. colorActiveTab briefly removes the active
	 * one, and getNoOfVisibleTabs counts the visible ones.
	 */
	private final List<TextView> mAllTabs = new LinkedList<TextView>();
	
	
	@Inject(id=R.id.unified_contacts_screen_list_container)
	private ViewGroup mListContainer;
	@Inject(col=false, id=R.id.unified_contacts_screen_buttons_layout)
	private ViewGroup mButtonsLayout;
	@Inject(col=false, id=R.id.unified_contacts_screen_empty)
	private ViewGroup mEmptyContainer;
	
	/**
	 * The bulk accept and decline buttons live inside mButtonsLayout. They get click listeners
	 * only when a requests adapter is built in setupListeners.
	 */
	@Inject(back=ESetting.ColorBrandTint, tag=8, fade=true, inv=true, id=R.id.unified_contacts_screen_accept_all)
	private TextView mAcceptAll;
	@Inject(back=ESetting.ColorBrandTint, tag=8, fade=true, inv=true, id=R.id.unified_contacts_screen_decline_all)
	private TextView mDeclineAll;
	
	@Inject(col=false, id=R.id.unified_contacts_screen_recycler_view)
	private RecyclerView mRecyclerView;
	
	@Inject(col=false, id=R.id.unified_contacts_screen_empty_progress)
	private ProgressBar mEmptyProgress;
	@Inject(col=false, id=R.id.unified_contacts_screen_empty_text)
	private TextView mEmptyText;
	
	@Inject(id=R.id.unified_contacts_screen_letter_scroller)
	private IndexLettersView mIndexLetterScroller;
	@Inject(back=ESetting.ColorBrandTint, tag=8, fade=true, inv=true, id=R.id.unified_contacts_screen_touchedLetter)
	private TextView mTouchedIndexLetter;
	/**
	 * Pixel sizes read once in onCreate and used to position the floating letter shown while
	 * dragging on the index scroller.
	 */
	private int mTouchedIndexLetterPaddingInPixels;
	private int mTouchedIndexLetterSizeInPixels;
	
	/**
	 * Item listeners are kept in fields so that onStop can dismiss their dialogs. The request and
	 * Broadworks listeners are created as locals and are not dismissed there.
	 */
	private ContactListListeners mContactClickListener;
	private BuddyListListeners mBuddyClickListener;
	private GbFriendsListListeners mGbFriendsClickListener;
	private GbDirectoryListListeners mGbDirectoryClickListener;
	private LdapListListeners mLdapClickListener;
	/**
	 * The friends scroll listener that is currently attached, if any. setupListeners removes it
	 * before it might add a new one.
	 */
	private RecyclerView.OnScrollListener mFriendsScrollListener;
	/**
	 * Fills mAllTabs in a fixed order: contacts, buddies, friends, directory.
	 */
	public UnifiedContactsScreen(MainActivity mainActivity)
	{
		super(mainActivity);
		
		mAllTabs.add(mContactsTab);
		mAllTabs.add(mBuddiesTab);
		mAllTabs.add(mFriendsTab);
		mAllTabs.add(mDirectoryTab);
	}
	
	protected int getLayoutResourceId()
	{
		return R.layout.unified_contacts_screen;
	}
	
	/**
	 * Attaches a scroll listener for the friends list that applies presence changes deferred by
	 * FRIENDS_LIST_PRESENCE_CHANGED while the list was dragging or settling. The listener is
	 * assigned inline so that setupListeners can remove it later.
	 */
	private void addFriendsScrollListener()
	{
		mRecyclerView.addOnScrollListener(mFriendsScrollListener = new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				super.onScrolled(recyclerView, dx, dy);

				//Apply a presence change that arrived while the list was scrolling
				if(friendsListPresenceChanged)
				{
					if(mAdapter != null)
					{
						mAdapter.notifyDataChanged();
					}
					// Clearing the flag means one refresh covers all changes deferred so far, not
					// a refresh on every scroll step.
					friendsListPresenceChanged = false;
				}
			}
		});
	}
	
	/**
	 * Hands an empty ContactFullInfo to the contacts UI controller in NORMAL mode and opens the
	 * edit screen. It is called directly when WRITE_CONTACTS is already granted, or from the
	 * permission result with request code 111.
	 */
	private void addNewContact()
	{		
		ContactFullInfo fullContact = new ContactFullInfo();
		IContactsUICtrlEvents events = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
		events.setContactForScreens(fullContact);
		events.setContactType(ContactEditScreen.ContactEditScreenType.NORMAL);
		
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ContactEditScreen);
	}
	/**
	 * Same as addNewContact but in SIP_BUDDY mode. It is reached from the FRIENDS add action
	 * without the personal address book, either directly or after request code 124 is granted.
	 */
	private void addNewSipBuddy()
	{
		ContactFullInfo fullContact = new ContactFullInfo();
		
		IContactsUICtrlEvents events = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
		events.setContactType(ContactEditScreen.ContactEditScreenType.SIP_BUDDY);
		events.setContactForScreens(fullContact);
		
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ContactEditScreen);
	}
	
	/**
	 * Takes the active tab out of the list so recolorFilters receives it separately from the
	 * others, then appends it back. The list order therefore changes: with buddies active it
	 * becomes contacts, friends, directory, buddies. Only getNoOfVisibleTabs iterates the list
	 * afterwards, and its count does not depend on order.
	 */
	private void colorActiveTab(TextView textview)
	{
		mAllTabs.remove(textview);
		ColoringHelper.recolorFilters(textview, mAllTabs, R.drawable.btn_filter_normal);
		mAllTabs.add(textview);
	}
	
	/**
	 * Wraps the presenter's cursor in a contacts adapter that uses the presenter's image loader
	 * for pictures.
	 */
	private ContactListAdapter createContactsAdapter(Cursor cursor)
	{
		ContactListAdapter adapter = new ContactListAdapter(mRecyclerView, getPresenter().getImageLoader());
		adapter.setCursor(cursor, true);
		return adapter;
	}
	
	/**
	 * Picks the loading text for the current tab. CONTACTS and every filter not listed keep the
	 * contacts text, so LDAP and Broadworks also show it.
	 */
	private int getLoadingString()
	{
		int id = com.google.android.gms.R.string.tContactsLoading;
		
		switch (getPresenter().getCurrentFilterType())
		{
		case BUDDIES:
			id = com.google.android.gms.R.string.tBuddiesLoading;
			break;
		case FRIENDS:
			id = com.google.android.gms.R.string.tFriendsLoading;
			break;
		case DIRECTORY:
			id = com.google.android.gms.R.string.tDirectoryLoading;
			break;
		default:
			break;
		}
		
		return id;
	}
	/**
	 * A non-empty search query takes precedence over the tab. For example, BUDDIES with the query
	 * "an" and no matches shows the no-results text rather than the empty-buddies text, while a
	 * null or empty query falls through to the per-tab texts.
	 */
	private int getNoDataString()
	{
		int id = com.google.android.gms.R.string.tContactsEmpty;
		
		if(getPresenter().getSearchQuery() != null && !getPresenter().getSearchQuery().isEmpty())
		{
			id = com.google.android.gms.R.string.tNoResults;
		}
		else
		{
			switch (getPresenter().getCurrentFilterType())
			{
			case BUDDIES:
				id = com.google.android.gms.R.string.tBuddiesEmpty;
				break;
			case FRIENDS:
				id = com.google.android.gms.R.string.tFriendsEmpty;
				break;
			case DIRECTORY:
				id = com.google.android.gms.R.string.emptyString;
				break;
			default:
				break;
			}
		}
		
		return id;
	}
	
	/**
	 * Counts the tabs currently VISIBLE. A count of 1 or less hides the filter bar and skips the
	 * search slide animations, for example when only contacts is available because Genband, IMPS
	 * and every directory backend are off.
	 */
	private int getNoOfVisibleTabs()
	{
		int ret = 0;
		for (TextView filterTab : mAllTabs)
		{
			if(filterTab.getVisibility() == View.VISIBLE)
			{
				ret++;
			}
		}
		return ret;
	}
	
	private UnifiedContactsScreenPresenter getPresenter()
	{
		return mContactsScreenPresenter;
	}
	
	/**
	 * Switches the controller filter to REQUESTS and moves to the tab that shows requests: friends
	 * when Genband is enabled, buddies otherwise. If that tab is already current, only the
	 * controller filter changes.
	 */
	private void handleNewRequests()
	{
		if(Controllers.get().settings.genbandEnabled())
		{
			Controllers.get().genbandContact.setFriendFilterType(EFriendFilterType.REQUESTS);
			
			if(getPresenter().getCurrentFilterType() != EContactsFilterType.FRIENDS)
			{
				setCurrentFilterType(EContactsFilterType.FRIENDS);
			}
		}
		else
		{
			Log.d("LOG_TAG", "setBuddyFilterType REQUESTS");
			
			Controllers.get().buddy.setBuddyFilterType(EBuddyFilterType.REQUESTS);
			if(getPresenter().getCurrentFilterType() != EContactsFilterType.BUDDIES)
			{
				setCurrentFilterType(EContactsFilterType.BUDDIES);
			}
		}
	}
	
	/**
	 * The order matters. setupAdapter sets mAdapter, which setupListeners and setupVisibilities
	 * both read. setupSpinner rebuilds the toolbar spinner, and setupVisibilities then shows or
	 * hides it for the tab.
	 */
	private void initialize()
	{
		setupAdapter();
		setupSpinner();
		setupListeners();
		setupVisibilities();
	}
	
	/**
	 * Registers this screen as the finish listener and schedules sectioning over the presenter's
	 * index data. onSectionsReady makes the scroller visible once sectioning completes.
	 */
	private void resetIndexes()
	{
		Log.d(LOG_TAG, "resetIndexes");
		
		mIndexLetterScroller.setFinishedListener(this);
		mIndexLetterScroller.scheduleIndexing(getPresenter().getIndexerDataProvider());
		

	}
	
	/**
	 * Stores the shared layout manager's state under the current filter. This must run before the
	 * presenter's filter changes, as setCurrentFilterType does, or the snapshot would be stored
	 * under the new tab. DIRECTORY, LDAP, BROADWORKS and UNKNOWN are not saved.
	 */
	private void saveCurrentLayoutState()
	{
		switch (getPresenter().getCurrentFilterType())
		{
		case BUDDIES:
			mBuddiesState = mLinearLayoutManager.onSaveInstanceState();
			break;
		case FRIENDS:
			mFriendsState = mLinearLayoutManager.onSaveInstanceState();
			break;
		case CONTACTS:
			mContactsState = mLinearLayoutManager.onSaveInstanceState();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The buddies tab is shown only when Genband is off and both IMPS checks pass. Otherwise it is
	 * hidden, and a screen currently on BUDDIES is moved to CONTACTS first.
	 */
	private void setBuddiesTabVisibility()
	{
		ISettingsCtrlActions settings = Controllers.get().settings;
		if (!settings.genbandEnabled() && ImpsUtils.isImpsEnabled() && ImpsUtils.isImpsFeatureEnabled())
		{
			mBuddiesTab.setVisibility(View.VISIBLE);
		}
		else
		{
			//If buddy tab is no longer available
			if(getPresenter().getCurrentFilterType() == EContactsFilterType.BUDDIES)
			{
				//Move to contacts
				setCurrentFilterType(EContactsFilterType.CONTACTS);
			}
			mBuddiesTab.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Every tab switch goes through here. The search watcher is removed and re-added around the
	 * switch, so text changes made while the filter is changing do not reach mSearchWatcher, and
	 * the keyboard lock set during scrolling is released.
	 */
	private void setCurrentFilterType(EContactsFilterType filterType)
	{
		//Detach the search watcher while the filter is being switched
		mElevatedSearchHandler.removeTextChangedListener(mSearchWatcher);
		mElevatedSearchHandler.unlockKeyboard();
		
		// Saves the position of the outgoing tab while the presenter still reports it as current.
		saveCurrentLayoutState();
		
		//Detach the current adapter before switching filters
		mRecyclerView.setAdapter(null);
		
		// The list is rebuilt only later, in the FILTER_TYPE_CHANGED branch of onPresenterEvent,
		// when the presenter reports the change.
		getPresenter().setCurrentFilterType(filterType);
		
		// UNKNOWN is set only while saving screen state, so the menu is not rebuilt for it.
		if(filterType != EContactsFilterType.UNKNOWN)
        {
        	getMainActivity().invalidateOptionsMenu();
        }
		
		mElevatedSearchHandler.addTextChangedListener(mSearchWatcher);
	}
	
	/**
	 * Backends are checked in order: Genband, then LDAP, then Broadworks. Under Genband the given
	 * account, or the primary account when none is given, must be registered and have global
	 * directory search enabled. When that fails the tab is hidden only if it is currently visible,
	 * and a user on DIRECTORY is sent back to contacts.
	 */
	private void setDirTabVisibility(Account acc)
	{
		if(Controllers.get().settings.genbandEnabled())
		{
			
			if(acc == null)
			{
				acc = Controllers.get().accounts.getPrimaryAccount();
			}
			
			if (acc != null && acc.isRegistered() && acc.getBool(EAccSetting.GenbandAccEnableGlobalDirectorySearch))
			{
				mDirectoryTab.setVisibility(View.VISIBLE);
			}
			else if (mDirectoryTab.getVisibility() == View.VISIBLE)//If we were supposed to hide the directory tab but it was already visible
			{
				mDirectoryTab.setVisibility(View.GONE);
				if(getPresenter().getCurrentFilterType() == EContactsFilterType.DIRECTORY)
				{
					// callOnClick runs this screen's onClick, so the switch takes the same path as
					// a user tapping the contacts tab.
					mContactsTab.callOnClick();
				}
			}
		}
		else if(Controllers.get().settings.getBool(ESetting.FeatureLdap) && Controllers.get().settings.ldapEnabled())
		{
			mDirectoryTab.setVisibility(View.VISIBLE);
		}
		else if(Controllers.get().settings.isBroadworksEnabled())
		{
			mDirectoryTab.setVisibility(View.VISIBLE);
		}
		else
		{
			//If directory tab is no longer available
			if(getPresenter().getCurrentFilterType() == EContactsFilterType.LDAP)
			{
				//Move to contacts
				setCurrentFilterType(EContactsFilterType.CONTACTS);
			}
			mDirectoryTab.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Must run after the tab visibility setters, as it does in onStart, because it counts the tabs
	 * that are visible at that moment.
	 */
	private void setFilterBarVisibility()
	{
		mFilterBar.setVisibility(getNoOfVisibleTabs() > 1? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Builds the adapter and data provider for the current filter and attaches them to the
	 * RecyclerView. For BUDDIES and FRIENDS, the presenter chooses between the normal list and the
	 * requests list. Directory-style tabs hide the spinner and restore no scroll position.
	 */
	private void setupAdapter()
	{
		switch (getPresenter().getCurrentFilterType())
		{
		case BUDDIES:
			if(getPresenter().useBuddyAdapter())
			{
				mAdapter = new BuddyListAdapter(mRecyclerView, R.layout.buddy_list_item_new);
				mAdapter.setDataProvider(Controllers.get().buddy.getDataProvider());
			}
			else if(getPresenter().useRequestsAdapter())
			{
				mAdapter = new BuddyRequestsListAdapter(mRecyclerView, R.layout.buddy_request_list_item_new);
				mAdapter.setDataProvider(Controllers.get().presence.getDataProvider());
			}
			
			mRecyclerView.setAdapter(mAdapter);
			
			if(mBuddiesState != null)
			{
				mLinearLayoutManager.onRestoreInstanceState(mBuddiesState);
			}
			
			break;
		case FRIENDS:
			if(getPresenter().useBuddyAdapter())
			{
				mAdapter = new GbFriendsListAdapter(mRecyclerView, mContactsScreenPresenter.getImageLoader());
				mAdapter.setDataProvider(Controllers.get().genbandContact.getFriendsDataProvider());
			}
			else if(getPresenter().useRequestsAdapter())
			{
				mAdapter = new BuddyRequestsListAdapter(mRecyclerView, R.layout.buddy_request_list_item_new);
				mAdapter.setDataProvider(Controllers.get().presence.getDataProvider());
			}
			
			if(mFriendsState != null)
			{
				mLinearLayoutManager.onRestoreInstanceState(mFriendsState);
			}
			
			mRecyclerView.setAdapter(mAdapter);
			break;
		case DIRECTORY:
			mAdapter = new GbDirectoryListAdapter(mRecyclerView);
			mAdapter.setDataProvider(Controllers.get().genbandContact.getDirectoryDataProvider());
			
			mToolbar.hideSpinner();
			mRecyclerView.setAdapter(mAdapter);
			break;
		case LDAP:
			mAdapter = new LdapListAdapter(mRecyclerView);
			mAdapter.setDataProvider(Controllers.get().ldapContact.getDataProvider());
			
			mToolbar.hideSpinner();
			mRecyclerView.setAdapter(mAdapter);
			break;
		case BROADWORKS:
			mAdapter = new BroadworksListAdapter(mRecyclerView);
			mAdapter.setDataProvider(Controllers.get().broadworksContacts.getDataProvider());
			
			mToolbar.hideSpinner();
			mRecyclerView.setAdapter(mAdapter);
			break;
		// Without a cursor the list is left empty and a cursor is requested. When CURSOR_LOADED
		// arrives on CONTACTS, initialize runs again and this branch receives the cursor.
		case CONTACTS:
			if(getPresenter().getCursor() != null)
			{
				mAdapter = createContactsAdapter(getPresenter().getCursor());
			}
			else
			{
				mAdapter = null;
				getPresenter().requestCursor();
			}
			
			mRecyclerView.setAdapter(mAdapter);
			
			if(mContactsState != null)
			{
				mLinearLayoutManager.onRestoreInstanceState(mContactsState);
			}
			
			break;
		// Reached for UNKNOWN. The list is cleared so nothing from the previous tab stays
		// attached.
		default:
			mToolbar.hideSpinner();
			
			mAdapter = null;
			mRecyclerView.setAdapter(null);
			break;
		}
	}
	
	/**
	 * Recreates item listeners for the newly built adapter. Nothing is attached while mAdapter is
	 * null, for example while contacts are loading. The friends scroll listener is removed first
	 * and re-added only for the friends list, so at most one is attached at any time.
	 */
	private void setupListeners()
	{
		if (mAdapter != null)
		{
			//Remove the friends scroll listener if it is attached
			mRecyclerView.removeOnScrollListener(mFriendsScrollListener);
			
			switch (getPresenter().getCurrentFilterType())
			{
			case BUDDIES:
				if(getPresenter().useBuddyAdapter())
				{
					mBuddyClickListener = new BuddyListListeners(getMainActivity(), mAdapter);
					
					mAdapter.setOnItemClickListener(mBuddyClickListener);
					mAdapter.setOnItemLongClickListener(mBuddyClickListener);
				}
				else if(getPresenter().useRequestsAdapter())
				{
					// One listener object handles both row clicks and the accept-all and
					// decline-all buttons for the requests list.
					BuddyRequestListListeners buddyRequestListListeners = new BuddyRequestListListeners(getMainActivity(), mAdapter);
					
					mAdapter.setOnItemClickListener(buddyRequestListListeners);
					
					mAcceptAll.setOnClickListener(buddyRequestListListeners);
					mDeclineAll.setOnClickListener(buddyRequestListListeners);
				}
				break;
			case FRIENDS:
				if(getPresenter().useBuddyAdapter())
				{
					mGbFriendsClickListener = new GbFriendsListListeners(getMainActivity(), mAdapter);
					
					mAdapter.setOnItemClickListener(mGbFriendsClickListener);
					mAdapter.setOnItemLongClickListener(mGbFriendsClickListener);
					addFriendsScrollListener();
					
				}
				else if(getPresenter().useRequestsAdapter())
				{
					BuddyRequestListListeners buddyRequestListListeners = new BuddyRequestListListeners(getMainActivity(), mAdapter);
					
					mAdapter.setOnItemClickListener(buddyRequestListListeners);
					
					mAcceptAll.setOnClickListener(buddyRequestListListeners);
					mDeclineAll.setOnClickListener(buddyRequestListListeners);
				}
				break;
			case DIRECTORY:
				mGbDirectoryClickListener = new GbDirectoryListListeners(getMainActivity(), mAdapter);
				mAdapter.setOnItemClickListener(mGbDirectoryClickListener);
				mAdapter.setOnItemLongClickListener(mGbDirectoryClickListener);
				
				break;
			case LDAP:
				mLdapClickListener = new LdapListListeners(getMainActivity(), mAdapter);
				
				mAdapter.setOnItemClickListener(mLdapClickListener);
				
				break;
			case BROADWORKS:
				// The cast holds because setupAdapter builds a BroadworksListAdapter for
				// BROADWORKS.
				BroadworksListListeners broadworksListListeners = new BroadworksListListeners(getMainActivity(), (BroadworksListAdapter) mAdapter);
				
				mAdapter.setOnItemClickListener(broadworksListListeners);
				break;
			case CONTACTS:
				mContactClickListener = new ContactListListeners(getMainActivity(), mAdapter);
				mAdapter.setOnItemClickListener(mContactClickListener);
				mAdapter.setOnItemLongClickListener(mContactClickListener);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Builds the spinner items "all" and "online", plus "requests" when the presenter has
	 * requests. Selections are routed to the buddy controller on BUDDIES and to the Genband
	 * controller on FRIENDS. After that it selects the item matching the controller's current
	 * filter.
	 */
	private void setupSpinner()
	{
		List<String> dropdownItems = new ArrayList<String>();
		dropdownItems.add(getMainActivity().getString(com.google.android.gms.R.string.tDisplayAllBuddies));
		dropdownItems.add(getMainActivity().getString(com.google.android.gms.R.string.tDisplayOnlyOnlineBuddies));
		if(getPresenter().isBuddyRequestAvailable())
		{
			dropdownItems.add(getMainActivity().getString(com.google.android.gms.R.string.tDisplayOnlyBuddyRequests));
		}
		
		mToolbar.setSpinner(getMainActivity(), dropdownItems, new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				if(getPresenter().getCurrentFilterType() == EContactsFilterType.BUDDIES)
				{
					if (position == SPINNER_POSITION_ALL_BUDDIES)
					{
						Controllers.get().buddy.setBuddyFilterType(EBuddyFilterType.ALL);
					}
					else if (position == SPINNER_POSITION_ONLINE_BUDDIES)
					{
						Controllers.get().buddy.setBuddyFilterType(EBuddyFilterType.ONLINE);
					}
					else if (position == SPINNER_POSITION_REQUESTS)
					{
						Controllers.get().buddy.setBuddyFilterType(EBuddyFilterType.REQUESTS);
					}
				}
				else if(getPresenter().getCurrentFilterType() == EContactsFilterType.FRIENDS)
				{
					if (position == SPINNER_POSITION_ALL_BUDDIES)
					{
						Controllers.get().genbandContact.setFriendFilterType(EFriendFilterType.ALL);
					}
					else if (position == SPINNER_POSITION_ONLINE_BUDDIES)
					{
						Controllers.get().genbandContact.setFriendFilterType(EFriendFilterType.ONLINE);
					}
					else if (position == SPINNER_POSITION_REQUESTS)
					{
						Controllers.get().genbandContact.setFriendFilterType(EFriendFilterType.REQUESTS);
					}
				}
				
				// The menu is rebuilt because onPrepareOptionsMenu drops the search and add items
				// while the requests list is in use.
				getMainActivity().invalidateOptionsMenu();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				//Nothing required here
			}
		});
		
		if (mToolbar.getSpinner() != null)
		{
			// Number of spinner items, 2 or 3. For example, with a REQUESTS filter but only 2
			// items, no selection is made and the spinner keeps its default.
			int requestPresence = mToolbar.getSpinner().getAdapter().getCount();
			if(getPresenter().getCurrentFilterType() == EContactsFilterType.BUDDIES)
			{
				EBuddyFilterType presType = Controllers.get().buddy.getBuddyFilterType();
				if (presType == EBuddyFilterType.ALL)
				{
					mToolbar.getSpinner().setSelection(SPINNER_POSITION_ALL_BUDDIES);
				}
				else if (presType == EBuddyFilterType.ONLINE)
				{
					mToolbar.getSpinner().setSelection(SPINNER_POSITION_ONLINE_BUDDIES);
				}
				else if (presType == EBuddyFilterType.REQUESTS && requestPresence > 2)
				{
					mToolbar.getSpinner().setSelection(SPINNER_POSITION_REQUESTS);
				}
			}
			else if(getPresenter().getCurrentFilterType() == EContactsFilterType.FRIENDS)
			{
				EFriendFilterType presType = Controllers.get().genbandContact.getFriendFilterType();
				if (presType == EFriendFilterType.ALL)
				{
					mToolbar.getSpinner().setSelection(SPINNER_POSITION_ALL_BUDDIES);
				}
				else if (presType == EFriendFilterType.ONLINE)
				{
					mToolbar.getSpinner().setSelection(SPINNER_POSITION_ONLINE_BUDDIES);
				}
				else if (presType == EFriendFilterType.REQUESTS && requestPresence > 2)
				{
					mToolbar.getSpinner().setSelection(SPINNER_POSITION_REQUESTS);
				}
			}
		}
	}
	
	/**
	 * Set only when a friends presence change arrives while the list is dragging or settling, and
	 * cleared by the friends scroll listener after it refreshes.
	 */
	boolean friendsListPresenceChanged = false;
	/**
	 * Works out per tab whether the list is loading, empty or blocked by a missing permission,
	 * colors the active tab and shows the spinner only on BUDDIES and FRIENDS. The states then
	 * take precedence in this order: missing permission, loading, empty, list. For example,
	 * CONTACTS with a null cursor is loading, and listEmpty stays false.
	 */
	private void setupVisibilities()
	{
		boolean listEmpty = false;
		boolean loading = false;
		
		boolean permissionAllowed = true;
		
		mButtonsLayout.setVisibility(View.GONE);
		
		switch (getPresenter().getCurrentFilterType())
		{
		case BUDDIES:
			
			colorActiveTab(mBuddiesTab);
			
			// Loading is reported only with no search query, so filtered results are not replaced
			// by the loading text.
			loading = Controllers.get().buddy.isBuddyLoadingInProgress() && (getPresenter().getSearchQuery() == null || getPresenter().getSearchQuery().isEmpty());
			listEmpty = (mAdapter.getItemCount() == 0);
			
			// The bulk buttons appear only for more than one request: 1 item keeps them hidden, 2
			// items show them and also clear the loading state.
			if(getPresenter().useRequestsAdapter() && mAdapter.getItemCount() > 1)
			{
				mButtonsLayout.setVisibility(View.VISIBLE);
				loading = false;//If we have requests, we do not need to show "loading"
			}
			
			mToolbar.showSpinner();
			
			break;
		case FRIENDS:
			
			colorActiveTab(mFriendsTab);
			
			if(getPresenter().useBuddyAdapter())
			{
				Account primaryAcc = Controllers.get().accounts.getPrimaryAccount();
				
				// Loading is shown only during the first friends load while the primary account is
				// registered. Otherwise loading stays false and the empty or list state decides
				// what is shown.
				loading = Controllers.get().genbandContact.isFirstLoadingFriends() && primaryAcc != null && primaryAcc.isRegistered();
				listEmpty = !loading && (Controllers.get().genbandContact.getFriendsDataProvider() != null && Controllers.get().genbandContact.getFriendsDataProvider().getItemsCount() == 0);
			}
			else
			{
				if(mAdapter.getItemCount() > 1)
				{
					mButtonsLayout.setVisibility(View.VISIBLE);
				}
				
				listEmpty = (mAdapter.getItemCount() == 0);
			}
			
			mToolbar.showSpinner();
			break;
		case CONTACTS:
			colorActiveTab(mContactsTab);
			
			loading = (getPresenter().getCursor() == null);
			permissionAllowed = getPresenter().checkPermission();
			// The !loading test short-circuits, so getCount is never called on a null cursor.
			listEmpty = !loading && (getPresenter().getCursor().getCount() == 0);
			
			mToolbar.hideSpinner();
			break;
		case DIRECTORY:
			colorActiveTab(mDirectoryTab);
			
			loading = Controllers.get().genbandContact.isDirectorySearchInProgress();
			listEmpty = (Controllers.get().genbandContact.getDirectoryDataProvider().getItemsCount() == 0);
			
			mToolbar.hideSpinner();
			break;
		case LDAP:
			// LDAP and Broadworks have no tab of their own and highlight the directory tab.
			colorActiveTab(mDirectoryTab);
			
			loading = getPresenter().isLdapLoading();
			listEmpty = (Controllers.get().ldapContact.getDataProvider().getItemsCount() == 0);
			
			mToolbar.hideSpinner();
			break;
		case BROADWORKS:
			colorActiveTab(mDirectoryTab);
			
			loading = false;
			listEmpty = (Controllers.get().broadworksContacts.getDataProvider().getItemsCount() == 0);
			
			mToolbar.hideSpinner();
			break;
		// Reached for UNKNOWN after the screen state is saved, which shows the empty view.
		default:
			Log.d(TAG, "Unknown filter type encountered while trying to setup visibilities.");
			listEmpty = true;
			break;
		}
		
		if(!permissionAllowed)
		{
			mListContainer.setVisibility(View.GONE);
			mEmptyContainer.setVisibility(View.VISIBLE);
			mEmptyProgress.setVisibility(View.GONE);
			mEmptyText.setText(com.google.android.gms.R.string.tContactsNoPermission);
		}
		else if(loading)
		{
			mListContainer.setVisibility(View.GONE);
			mEmptyContainer.setVisibility(View.VISIBLE);
			mEmptyProgress.setVisibility(View.VISIBLE);
			mEmptyText.setText(getLoadingString());
		}
		else if(listEmpty)
		{
			mListContainer.setVisibility(View.GONE);
			mEmptyContainer.setVisibility(View.VISIBLE);
			mEmptyProgress.setVisibility(View.GONE);
			mEmptyText.setText(getNoDataString());
		}
		else
		{
			mListContainer.setVisibility(View.VISIBLE);
			mEmptyContainer.setVisibility(View.GONE);
			
			// Keeps the index scroller drawn above the list once sectioning has made it visible.
			if(mIndexLetterScroller.getVisibility() == View.VISIBLE)
			{
				mIndexLetterScroller.bringToFront();
			}
		}
	}
	
	@Override
	public Class<? extends UnifiedContactsScreenPresenter> getPresenterClass()
	{
		return UnifiedContactsScreenPresenter.class;
	}

	@Override
	public String getPresenterName()
	{
		return getPresenterClass().getName();
	}
	
	@Override
	public EScreen getScreen()
	{
		return EScreen.UnifiedContactsScreen;
	}
	
	@Override
	public EScreenGroup getScreenGroup()
	{
		return EScreenGroup.Contact;
	}
	
	/**
	 * The directory tab maps to a backend in this order: Genband, then Broadworks, then LDAP. If
	 * none is enabled, the click does nothing. For Genband and LDAP the search box is reopened
	 * with the last directory text.
	 */
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.unified_contacts_screen_contacts_tab:
			setCurrentFilterType(EContactsFilterType.CONTACTS);
			break;
		case R.id.unified_contacts_screen_buddies_tab:
			setCurrentFilterType(EContactsFilterType.BUDDIES);
			break;
		case R.id.unified_contacts_screen_friends_tab:
			setCurrentFilterType(EContactsFilterType.FRIENDS);
			break;
		case R.id.unified_contacts_screen_directory_tab:
			
			if(Controllers.get().settings.genbandEnabled())
			{
				setCurrentFilterType(EContactsFilterType.DIRECTORY);
				
				mElevatedSearchHandler.open(mLdapSearchText, false);
			}
			else if (Controllers.get().settings.isBroadworksEnabled())
			{
				setCurrentFilterType(EContactsFilterType.BROADWORKS);
			}
			else if(Controllers.get().settings.getBool(ESetting.FeatureLdap) && Controllers.get().settings.ldapEnabled())
			{
				setCurrentFilterType(EContactsFilterType.LDAP);
				
				mElevatedSearchHandler.open(mLdapSearchText, false);
			}
			
			break;
		}
	}

	@Override
	protected void onCreate()
	{
		super.onCreate();
		
		mToolbar.setTitle(getMainActivity().getString(com.google.android.gms.R.string.tContacts));
		
		// Friends and directory start hidden. Genband swaps buddies for friends here, while the
		// directory tab is decided later by setDirTabVisibility in onStart.
		mFriendsTab.setVisibility(View.GONE);
		mDirectoryTab.setVisibility(View.GONE);
		
		if(Controllers.get().settings.genbandEnabled())
		{
			mBuddiesTab.setVisibility(View.GONE);
			mFriendsTab.setVisibility(View.VISIBLE);
		}
		
		mContactsTab.setOnClickListener(this);
		mBuddiesTab.setOnClickListener(this);
		mFriendsTab.setOnClickListener(this);
		mDirectoryTab.setOnClickListener(this);
	
		mRecyclerView.setHasFixedSize(true);
		
		mLinearLayoutManager = new PatchedLinearLayoutManager(getMainActivity());
		mRecyclerView.setLayoutManager(mLinearLayoutManager);
		
		mTouchedIndexLetterPaddingInPixels = getMainActivity().getResources().getDimensionPixelSize(R.dimen.spacing_normal);
		mTouchedIndexLetterSizeInPixels = getMainActivity().getResources().getDimensionPixelSize(R.dimen.icon_size_normal);
		// Maps the drag fraction, from 0 at the top of the scroller to 1 at the bottom, onto a
		// letter index. For example, with a 26-letter alphabet, a fraction of 0.5 gives floor(13)
		// = 13, and 1.0 gives 26, which is clamped to 25 so charAt stays in range.
		mIndexLetterScroller.setDragListener(new DragListener()
		{
			@Override
			public void onFingerDrag(float fraction)
			{
				if(mAdapter != null)
				{
					int pos = (int) Math.floor(mIndexLetterScroller.getAlphabet().length() * fraction);
					if (pos >= mIndexLetterScroller.getAlphabet().length())
					{
						pos = mIndexLetterScroller.getAlphabet().length() - 1;
					}
					
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mTouchedIndexLetterSizeInPixels,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					
					// Centers the floating letter on the finger and clamps it inside the list. For
					// example, a scroller height of 1000, a fraction of 0.2 and a letter height of
					// 60 give 200 - 30 = 170. Horizontally the letter sits to the left of the
					// scroller with the normal spacing in between.
					int alignWithY = (int) Math.floor(mIndexLetterScroller.getHeight() * fraction) - mTouchedIndexLetter.getHeight() / 2;
					int alignWithX = mRecyclerView.getWidth() - mTouchedIndexLetter.getWidth() - mIndexLetterScroller.getWidth() - mTouchedIndexLetterPaddingInPixels;
					
					if(alignWithY < 0)
					{
						alignWithY = 0;
					}
					else if(alignWithY > mRecyclerView.getHeight() - mTouchedIndexLetter.getHeight())
					{
						alignWithY = mRecyclerView.getHeight() - mTouchedIndexLetter.getHeight();
					}
					
					params.setMargins(alignWithX, alignWithY, 0, 0);
					
					mTouchedIndexLetter.setLayoutParams(params);
					
					char symbol = mIndexLetterScroller.getAlphabet().charAt(pos);
					mTouchedIndexLetter.setText(Character.toString(symbol));
					
					// The list scrolls to the position the scroller computes for the fraction, not
					// to the letter index.
					mLinearLayoutManager.scrollToPosition(mIndexLetterScroller.getPositionForHeight(fraction));
				}
			}
		});
		
		mIndexLetterScroller.setOnTouchListener(new View.OnTouchListener()//Shows the touched letter on touch, without waiting for a drag
		{
			public boolean onTouch(View v, MotionEvent ev)
			{
				if(ev.getAction() == MotionEvent.ACTION_DOWN)
				{
					Log.d("LOG_TAG", "Down: " + mTouchedIndexLetter.getText().toString());
					
					mTouchedIndexLetter.setVisibility(View.VISIBLE);
					mTouchedIndexLetter.bringToFront();
				}
				else if(ev.getAction() == MotionEvent.ACTION_UP)
				{
					Log.d("LOG_TAG", "Up: " + mTouchedIndexLetter.getText().toString());
					
					mTouchedIndexLetter.setVisibility(View.GONE);
				}
				
				// Returning false leaves the event unconsumed, so the scroller's own touch
				// handling, which drives the drag listener, still runs.
				return false;
			};
		});
		

		AnimationUtils.clear();
		mElevatedSearchHandler = new ElevatedSearchHandler(this);

		//Will create presenter here, but in onStart we initialize it to the saved filter type
		mContactsScreenPresenter = new UnifiedContactsScreenPresenter(getMainActivity());
		// A filter type as the screen key's instance id (FRIENDS after a friend is saved) is the page it opens on;
		// onStart applies it, and a state saved under the same key overrides it.
		ArrayList<Object> ids = getScreenKey().getScreenInstanceId();
		// Only the first instance id is considered, and only when it is a filter type.
		if(!ids.isEmpty() && ids.get(0) instanceof EContactsFilterType)
			getPresenter().setCurrentFilterType((EContactsFilterType) ids.get(0));
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState)
			{
				switch (newState)
				{
					case RecyclerView.SCROLL_STATE_DRAGGING:
					case RecyclerView.SCROLL_STATE_SETTLING:
						//Keep the keyboard hidden while the list is scrolling
						Utils.hideKeyboardFromActivity(getMainActivity());
						mElevatedSearchHandler.lockKeyboard();
						break;
					// Idle and any other state release the keyboard lock set while scrolling.
					case RecyclerView.SCROLL_STATE_IDLE:
					default:
						mElevatedSearchHandler.unlockKeyboard();
						break;
				}
			}
		});

		// With the permission already granted, the device contact order is set up now. Otherwise
		// the 103 branch of onRequestPermissionsResult does it after the grant.
		if (PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.READ_CONTACTS)) {
			Controllers.get().contacts.initDeviceContactOrder(true);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A pending delayed LDAP search is removed, because its run calls getPresenter(), which is
		// null after the next two lines.
		mLdapSearchHandler.removeCallbacks(mLdapSearch);
		mContactsScreenPresenter.onDestroy();
		mContactsScreenPresenter = null;
	}
	
	@Override
	public void onExplanationDialogResult(int requestCode, boolean isUnlocked)
	{
		//Do nothing
	}
	
	/**
	 * Back first closes an open search box and consumes the key. Only otherwise does it reach the
	 * base screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ev)
	{
		boolean ret = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK &&
			mElevatedSearchHandler != null && 
			mElevatedSearchHandler.isOpen())
		{
			mElevatedSearchHandler.close();
			ret = true;
		}
		else
		{
			ret = super.onKeyDown(keyCode, ev);
		}
		
		return ret;
	}
	/**
	 * Search opens with the current query on the directory tab and with empty text elsewhere,
	 * passing the negated directory flag as the second argument. The add action depends on the
	 * tab, and the permission request codes used here, 111 and 124, are the ones
	 * onRequestPermissionsResult handles. Other tabs and other items go to the base class.
	 */
	@Override
	protected boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;
		
		if (item.getItemId() == R.id.miSearch)
		{
			mElevatedSearchHandler.open(getPresenter().isDirectoryTabActive()?getPresenter().getSearchQuery() : "", !getPresenter().isDirectoryTabActive());
		}
		else if (item.getItemId() == R.id.miAddContact)
		{
			if(getPresenter().getCurrentFilterType() == EContactsFilterType.BUDDIES)
			{
				new BuddyCreationHandler(getMainActivity()).handleAddBuddy();
			}
			else if(getPresenter().getCurrentFilterType() == EContactsFilterType.CONTACTS)
			{
				if (PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS))
				{
					addNewContact();
				}
				else
				{						
					PermissionHandler.requestPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS, 111, getMainActivity().getString(com.google.android.gms.R.string.tPermissionContacts), this);
				}
				
				// On CONTACTS the return value comes from the base class even after the add is
				// handled here.
				ret = super.onOptionsItemSelected(item);
			}
			else if(getPresenter().getCurrentFilterType() == EContactsFilterType.FRIENDS)
			{
				Presence presence = Controllers.get().presence.getPresence();
				Account acc = Controllers.get().accounts.getPrimaryAccount();
				
				// Friends can be added only while the user's presence is not offline. Otherwise a
				// toast is shown and nothing opens.
				if (presence != null && !presence.isStatusOffline())
				{
					if(acc != null && acc.getBool(EAccSetting.GenbandAccEnablePersonalAddressBook))
					{
						ContactFullInfo fullContact = new ContactFullInfo();
						
						getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents().setContactForScreens(fullContact);
						getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditGBFriendScreen);
					}
					else
					{
						if (PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS))
						{
							addNewSipBuddy();
						}
						else
						{
							PermissionHandler.requestPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS, 124, getMainActivity().getString(com.google.android.gms.R.string.tPermissionContacts), this);
						}
					}
					
				}
				else
				{
					CustomToast.makeCustText(getMainActivity(), com.google.android.gms.R.string.tCantAddFriendWhileOfflineMsg, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				ret = super.onOptionsItemSelected(item);
			}
		}
		else
		{
			ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}
	/**
	 * On the requests list of BUDDIES or FRIENDS no items are added. Otherwise search is always
	 * shown, and add is shown on every tab except DIRECTORY, labelled "add buddy" only on BUDDIES.
	 * On LDAP and Broadworks, choosing add goes to the base class in onOptionsItemSelected.
	 */
	@Override
	protected boolean onPrepareOptionsMenu(Menu menu)
	{
		EContactsFilterType currentPage = getPresenter().getCurrentFilterType();
		if(!((currentPage == EContactsFilterType.BUDDIES || currentPage == EContactsFilterType.FRIENDS) && getPresenter().useRequestsAdapter()))
		{
			MenuItem mi = menu.add(Menu.NONE, R.id.miSearch, 0, com.google.android.gms.R.string.tSearch);
			mi.setIcon(recolorForToolbar(R.drawable.search_icon)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			if (currentPage != EContactsFilterType.DIRECTORY)
			{
				mi = menu.add(Menu.NONE, R.id.miAddContact, 0, currentPage == EContactsFilterType.BUDDIES ? com.google.android.gms.R.string.tAddBuddy : com.google.android.gms.R.string.tAddContact);
				mi.setIcon(recolorForToolbar(R.drawable.icon_add)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);		
	}
	
	/**
	 * Central handler for presenter events. Most branches act only when the event concerns the
	 * current tab, and they rebuild or refresh the list accordingly.
	 */
	public void onPresenterEvent(IPresenterEvent event)
	{
		Events type = (Events) event.getType();
		Log.d(LOG_TAG, "OnPresenterEvent: " + event.getType());
		switch (type)
		{
		case CURSOR_LOADED:
			if(getPresenter().getCurrentFilterType() == EContactsFilterType.CONTACTS)
			{
				// Saves the position, rebuilds with the new cursor and then restores the position,
				// so a reload keeps the user's place in the contacts list.
				saveCurrentLayoutState();
				initialize();
				
				mLinearLayoutManager.onRestoreInstanceState(mContactsState);
				
				if(ClientConfig.get().isDebugMode())
				{
					Toast.makeText(getMainActivity(), "Cursor loaded", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case CURSOR_INDEXES_LOADED:
			resetIndexes();
			break;
		case CURSOR_RESET:
			if(getPresenter().getCurrentFilterType() == EContactsFilterType.CONTACTS)
			{
				// The old adapter is detached before rebuilding. If the presenter's cursor is now
				// null, setupAdapter requests a new one.
				mRecyclerView.setAdapter(null);
				initialize();
				
				if(ClientConfig.get().isDebugMode())
				{
					Toast.makeText(getMainActivity(), "Cursor reset", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case CURSOR_INDEX_RESET:
			// The scroller stays hidden until a new sectioning pass ends in onSectionsReady.
			mIndexLetterScroller.stopIndexing();
			mIndexLetterScroller.setVisibility(View.GONE);
			break;
		case BUDDY_REQUESTS_CHANGE://Spinner change
			// New requests switch to the requests view and rebuild the spinner with its third
			// item. When no requests remain at all, the filter returns to ALL and the spinner
			// drops that item. Otherwise nothing changes.
			if(getPresenter().isNewBuddyRequestsAvailable())
			{
				handleNewRequests();
				setupSpinner();
			}
			else if(!getPresenter().isBuddyRequestAvailable())
			{
				if(Controllers.get().settings.genbandEnabled())
				{
					Controllers.get().genbandContact.setFriendFilterType(EFriendFilterType.ALL);setupSpinner();
				}
				else
				{
					Controllers.get().buddy.setBuddyFilterType(EBuddyFilterType.ALL);
					setupSpinner();
				}
			}
			break;
		case BUDDY_FILTER_UPDATED:
			// Opening the requests filter while new requests exist marks them as seen.
			if(getPresenter().getCurrentBuddyFilterType() == EBuddyFilterType.REQUESTS && getPresenter().isNewBuddyRequestsAvailable())
			{
				getPresenter().markRequestsSeen();
			}
			
			if(getPresenter().getCurrentFilterType() == EContactsFilterType.BUDDIES)
			{
				setupAdapter();
				setupListeners();
				setupVisibilities();
				
				mAdapter.notifyDataChanged();
				
				if(ClientConfig.get().isDebugMode())
				{
					Toast.makeText(getMainActivity(), "Buddy filter updated", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case BUDDY_LIST_UPDATED:
			if(getPresenter().getCurrentFilterType() == EContactsFilterType.BUDDIES)
			{
				if(getPresenter().useRequestsAdapter())
				{
					getPresenter().markRequestsSeen();
				}
				
				mAdapter.notifyDataChanged();
				setupVisibilities();
				
				if(ClientConfig.get().isDebugMode())
				{
					Toast.makeText(getMainActivity(), "Buddy list updated", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case CONTACT_DELETED:
			if(getPresenter().getCurrentFilterType() == EContactsFilterType.CONTACTS)
			{
				mAdapter.notifyDataChanged();
				
				if(ClientConfig.get().isDebugMode())
				{
					Toast.makeText(getMainActivity(), "Contact deleted", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		// The scroller is hidden and indexing restarts for the new tab. onSectionsReady shows it
		// again when indexing finishes.
		case FILTER_TYPE_CHANGED:
			//An unknown filter type means the screen state is being saved, so nothing is loaded
			if(getPresenter().getCurrentFilterType() != EContactsFilterType.UNKNOWN)
			{
				initialize();
			}
			mIndexLetterScroller.setVisibility(View.GONE);
			resetIndexes();
			break;
		case FRIENDS_LIST_PRESENCE_CHANGED:
			if(getPresenter().getCurrentFilterType() == EContactsFilterType.FRIENDS)
			{
				// Refreshing while the list is being dragged or is settling is deferred through
				// friendsListPresenceChanged to the friends scroll listener's next onScrolled.
				if(mRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_DRAGGING && mRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_SETTLING)
				{
					mAdapter.notifyDataChanged();
				}
				else
				{
					friendsListPresenceChanged = true;
				}
			}
			break;
		case FRIENDS_LIST_UPDATED:
			if(getPresenter().getCurrentFilterType() == EContactsFilterType.FRIENDS)
			{
				if(getPresenter().useRequestsAdapter() && getPresenter().isNewBuddyRequestsAvailable())
				{
					getPresenter().markRequestsSeen();
				}
				
				// A full rebuild, wrapped in a save and restore of mFriendsState, so the user's
				// position survives the update.
				saveCurrentLayoutState();
				
				setupAdapter();
				setupListeners();
				setupVisibilities();
				
				mAdapter.notifyDataChanged();
				
				mLinearLayoutManager.onRestoreInstanceState(mFriendsState);
				
				if(ClientConfig.get().isDebugMode())
				{
					Toast.makeText(getMainActivity(), "Friends list updated", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case DIRECTORY_LIST_UPDATED:
			if(getPresenter().getCurrentFilterType() == EContactsFilterType.DIRECTORY)
			{
				mAdapter.notifyDataChanged();
			}
			
			// Runs even when another tab is current, as does the reindexing below.
			setupVisibilities();
			
			if(ClientConfig.get().isDebugMode())
			{
				Toast.makeText(getMainActivity(), "Directory list updated", Toast.LENGTH_SHORT).show();
			}
			
			resetIndexes();
			
			break;
		case LDAP_LIST_UPDATED:
			if(getPresenter().getCurrentFilterType() == EContactsFilterType.LDAP)
			{
				mAdapter.notifyDataChanged();
				
				setupVisibilities();
			}
			
			resetIndexes();
			
			break;
		case ACC_STATUS_CHANGED:
			// Only events carrying an Account update the directory tab.
			if(event.getData() != null && event.getData() instanceof Account)
			{
				setDirTabVisibility((Account) event.getData());
			}
			break;
		case NEW_SIP_BUDDY_PRESENCE:
			if(getPresenter().getCurrentFilterType() == EContactsFilterType.CONTACTS && mAdapter != null)
			{
				// Refreshes contact rows when a SIP buddy's presence changes, keeping the scroll
				// position.
				saveCurrentLayoutState();
				mAdapter.notifyDataChanged();
				mLinearLayoutManager.onRestoreInstanceState(mContactsState);
			}
			break;
		case BROADWORKS_LIST_UPDATED:
			if(getPresenter().getCurrentFilterType() == EContactsFilterType.BROADWORKS)
			{
				mAdapter.notifyDataChanged();
				setupVisibilities();
			}
			break;
		default:
			Log.w(TAG, "Unhandled event: " + event.getType());
			break;
		}
	}
	
	/**
	 * The request codes match those passed to requestPermission: 103 from onStart, and 111 and 124
	 * from onOptionsItemSelected. An empty result array, as on a cancelled request, counts as
	 * denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case 103://Read contacts
			
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				Controllers.get().contacts.initDeviceContactOrder(true);
				getPresenter().requestCursor();
			}
			
			break;
		case 111://Write contacts for a new contact
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				addNewContact();
			}
			break;
		case 124://Write contacts for a new SIP buddy
			 
		   if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		   {
			   addNewSipBuddy();
		   } 
			break;
		}
	}
	
	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState state)
	{
		// A null state leaves the current filter unchanged.
		if(state != null)
		{
			setCurrentFilterType((EContactsFilterType) state.getData(CURRENT_FILTER));
		}
	}
	
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state)
	{
		// The filter is stored first and then set to UNKNOWN. As a result the adapter is detached,
		// the FILTER_TYPE_CHANGED branch skips initialize, and onStart later maps UNKNOWN to
		// CONTACTS unless the state is restored.
		state.setData(CURRENT_FILTER, getPresenter().getCurrentFilterType());
		
		setCurrentFilterType(EContactsFilterType.UNKNOWN);
	}
	
	/**
	 * When more than one tab is visible, opening search animates the filter bar and both
	 * containers by the bar's negative height, and closing reverses it, with the bar made
	 * invisible after its animation. Visibilities are recomputed either way.
	 */
	@Subscribe
	@SuppressWarnings("unused")
	public void onSearchHandlerEvent(final SearchHandlerEvent event)
	{
		if(event.getEventType() == SearchHandlerEvent.SEARCH_OPENED)//Search opened
		{
			if(getNoOfVisibleTabs() > 1)
			{
				AnimationUtils.animateViewDown(mFilterBar, -mFilterBar.getHeight());
				AnimationUtils.animateViewDown(mListContainer, -mFilterBar.getHeight());
				AnimationUtils.animateViewDown(mEmptyContainer, -mFilterBar.getHeight());
			}
		}
		else if(event.getEventType() == SearchHandlerEvent.SEARCH_CLOSED)//Search closed
		{
			Bundle animParameters = new Bundle();
			animParameters.putBoolean(AnimationUtils.FLAG_MAKE_INVISIBLE_AFTER_ANIMATION, true);

			if(getNoOfVisibleTabs() > 1)
			{
				AnimationUtils.animateViewUp(mFilterBar, -mFilterBar.getHeight(), animParameters);
				AnimationUtils.animateViewUp(mListContainer, -mFilterBar.getHeight());
				AnimationUtils.animateViewUp(mEmptyContainer, -mFilterBar.getHeight());
			}
		}
		
		setupVisibilities();
	}
	
	@Override
	public void onSectionsReady(BiMap<Character, Integer> lettersPositionMap)
	{
		Log.d(LOG_TAG, "onSectionsReady");
		// Only makes the scroller visible. The letter map itself is not used here.
		mIndexLetterScroller.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Contacts access is requested when opening on contacts or with no filter yet. The grant
		// is handled in branch 103 of onRequestPermissionsResult.
		if((getPresenter().getCurrentFilterType() == EContactsFilterType.UNKNOWN || getPresenter().getCurrentFilterType() == EContactsFilterType.CONTACTS)
			&& !PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.READ_CONTACTS))
		{
			PermissionHandler.requestPermission(getMainActivity(), Manifest.permission.READ_CONTACTS, 103, Utils.getResourceString("tPermissionContacts"), this);
		}
		
		// Pending new requests can switch to the requests tab before the subscription below
		// exists. The switch further down then reapplies that filter.
		if(getPresenter().isNewBuddyRequestsAvailable())
		{
			handleNewRequests();
		}
		
		// Removing the watcher before adding it keeps it attached exactly once.
		mElevatedSearchHandler.removeTextChangedListener(mSearchWatcher);
		mElevatedSearchHandler.addTextChangedListener(mSearchWatcher);
		mContactsScreenPresenter.subscribe(this);
		EventBus.get().register(this);
		
		//Reapply the current filter type, falling back to contacts
		switch (getPresenter().getCurrentFilterType())
		{
		case BUDDIES:
			setCurrentFilterType(EContactsFilterType.BUDDIES);
			break;
		case FRIENDS:
			setCurrentFilterType(EContactsFilterType.FRIENDS);
			break;
		case DIRECTORY:
			setCurrentFilterType(EContactsFilterType.DIRECTORY);
			break;
		case LDAP:
			setCurrentFilterType(EContactsFilterType.LDAP);
			break;
		case BROADWORKS:
			setCurrentFilterType(EContactsFilterType.BROADWORKS);
			break;
		default:
			setCurrentFilterType(EContactsFilterType.CONTACTS);
			break;
		}
		
		// Runs after the filter is applied, since both setters can move a user on a vanished tab
		// back to contacts. The filter bar comes last because it counts the visible tabs.
		setDirTabVisibility(null);
		setBuddiesTabVisibility();
		setFilterBarVisibility();
		
		// Pan mode is used while this screen is shown. onStop restores the unspecified mode.
		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	
	/**
	 * Reverses onStart, saves the current position and dismisses dialogs held by the stored item
	 * listeners, then calls the base class last.
	 */
	@Override
	protected void onStop()
	{
		mContactsScreenPresenter.unsubscribe();
		EventBus.get().unregister(this);
		mElevatedSearchHandler.removeTextChangedListener(mSearchWatcher);
		
		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
		
		saveCurrentLayoutState();
		
		if(mContactClickListener != null)
		{
			mContactClickListener.dismissDialogs();
		}
		if(mBuddyClickListener != null)
		{
			mBuddyClickListener.dismissDialogs();
		}
		if(mGbFriendsClickListener != null)
		{
			mGbFriendsClickListener.dismissDialogs();
		}
		if(mGbDirectoryClickListener != null)
		{
			mGbDirectoryClickListener.dismissDialogs();
		}
		if(mLdapClickListener != null)
		{
			mLdapClickListener.dismissDialogs();
		}
		
		super.onStop();
	}
	
	/**
	 * Every change stores the query, with empty text stored as null so the per-tab empty texts
	 * return. The rest depends on the adapter: filterable in-memory providers filter directly,
	 * contacts reload the cursor, Genband directory searches at once, and LDAP waits for typing to
	 * pause.
	 */
	private final TextWatcher mSearchWatcher = new TextWatcher()
	{	
		public void afterTextChanged(Editable arg0) {}
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

		public void onTextChanged(CharSequence s, int start,int before, int count)//User types in text
		{
			mElevatedSearchHandler.updateClearButtonVisibility(s);

			getPresenter().setSearchQuery(s.length() == 0 ? null : s.toString());

			if(mAdapter instanceof BuddyListAdapter || mAdapter instanceof GbFriendsListAdapter || mAdapter instanceof BroadworksListAdapter)
			{
				IFilterableSimpleDataProvider dataProvider = (IFilterableSimpleDataProvider) mAdapter.getDataProvider();
				dataProvider.getFilter().filter(s);
			}
			else if (mAdapter instanceof ContactListAdapter)
			{
				// Detaching the list while a new cursor is requested means setupVisibilities sees
				// no cursor and shows loading until CURSOR_LOADED.
				mRecyclerView.setAdapter(null);
				getPresenter().requestCursor();                // contacts cursor needs reloading
				setupVisibilities();
			}
			else if (mAdapter instanceof GbDirectoryListAdapter)
			{
				mLdapSearchText = s.toString();
				Controllers.get().genbandContact.setDirectorySearchString(s.toString());
				setupVisibilities();
			}
			else if (mAdapter instanceof LdapListAdapter)
			{
				//Delay the LDAP search until typing pauses
				mLdapSearchText = s.toString();
				mLdapSearchHandler.removeCallbacks(mLdapSearch);
				// Each keystroke cancels the pending search. For example, typing "abc" quickly
				// runs one search for "abc" 1500 ms after the last key.
				mLdapSearchHandler.postDelayed(mLdapSearch, 1500L);
				Log.d(LOG_TAG, "LDAP Search string: " + mLdapSearchText);
			}
		}
	};
	
	/**
	 * Sends the stored text to the LDAP controller and refreshes the views. Loading is set only
	 * for non-empty text, so clearing the box does not show the loading state.
	 */
	Runnable mLdapSearch = new Runnable( )
	{
     public void run () 
     {
    	 Log.d("LOG_TAG", "Ldap Search: " + mLdapSearchText);
		 
    	 Controllers.get().ldapContact.setDirectorySearchString(mLdapSearchText);
    	 if (!TextUtils.isEmpty(mLdapSearchText.toString()))
    		 getPresenter().setLdapLoading(true);

		 setupVisibilities();
     }
	};
}
