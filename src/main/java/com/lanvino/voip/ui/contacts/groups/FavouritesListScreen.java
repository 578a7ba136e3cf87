/*
 * Shows the user's favourite contacts in a list with a one-item spacer header, an alphabetical
 * index strip, a search bar, an empty-state text and an add-favourite button, plus a filter bar
 * that switches to the contacts, buddies, LDAP or BroadWorks screens. onStart resets the list with
 * no filter, search text arrives through searchContacts, and contact-list and buddy-list events
 * refresh the adapter again with the stored mFilterText. After each refresh, refreshEmptyView
 * decides which of the empty text, search bar and add button is visible. Contact-list changes also
 * build the index strip from the adapter's sections after a delay. The observers attached in
 * onCreate are detached in onDestroy.
 */
package com.lanvino.voip.ui.contacts.groups;

import android.graphics.Typeface;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.ObservableListView;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.base.ContactBaseScreen;
import com.lanvino.voip.ui.contacts.helpers.SearchControlHandler;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.solmetro.gd.R;

import java.util.Set;

public class FavouritesListScreen extends ContactBaseScreen
	implements View.OnClickListener, AdapterView.OnItemClickListener, IBuddyUICtrlObserver, IContactsUICtrlObserver, ISettingsUiObserver
{
	protected static final String LOG_TAG = FavouritesListScreen.class.getSimpleName();

	/**
	 * Each of the five filter labels is wired to onClick in the constructor; updateFilterButtons
	 * sets the visibility of the buddies, LDAP and BroadWorks labels from the settings.
	 */
	@Inject(col=false, id=R.id.favourites_screen_filter_contacts) 		private TextView 			mContactsFilter;
	@Inject(col=false, id=R.id.favourites_screen_filter_buddies) 		private TextView 			mBuddiesFilter;
	@Inject(col=false, id=R.id.favourites_screen_filter_ldap) 			private TextView 			mLdapFilter;
	@Inject(col=false, id=R.id.favourites_screen_filter_broadworks) 	private TextView 			mBroadworksFilter;
	@Inject(col=false, id=R.id.favourites_screen_filter_fav) 			private TextView 			mFavouritesFilter;
	@Inject(back=ESetting.ColorNavBar, id=R.id.favourites_screen_filter_bar, tag=5)
	private ViewGroup 			mFilterBar;

	@Inject(col=false, id=R.id.favourites_screen_empty_view, thin=true) 			private TextView 			mListEmptyView;
	@Inject(back=ESetting.ColorSelection, id=R.id.favourites_screen_list) 			private ObservableListView 	mFavouriteListView;
	@Inject(back=ESetting.ColorBrandDefault, fore=ESetting.ColorBlack, fade=true, id=R.id.favourites_screen_add_fav, tag=1)
	private Button	mAddFavourite;

	/**
	 * Supplies the rows, the section letters for the index strip, and the list position for each
	 * letter; it also handles item clicks and the context menu.
	 */
	private FavouritesListScreenAdapter mFavouriteListAdapter;

	/**
	 * Looked up from the screen layout in the constructor rather than injected; filled by
	 * setupIndexLetters and cleared when the list becomes empty.
	 */
	private ViewGroup mFavouriteListIndex;

	private ISettingsUiCtrlActions mSettingsUiCtrl;
	/**
	 * Created lazily, only the first time a contact-list change leaves the adapter non-empty.
	 */
	private SearchControlHandler mSearchHandler;
	/**
	 * Last filter text passed to refreshEmptyView, which turns null into "" so this is never null;
	 * onContactListChanged and onBuddyListUpdated reuse it.
	 */
	private String mFilterText = "";

	public FavouritesListScreen( MainActivity aActivity )
	{
		super(aActivity);

		mSettingsUiCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		mFavouriteListIndex = (ViewGroup)getScreenLayout().findViewById( R.id.favourite_list_index );

		mFavouriteListAdapter = new FavouritesListScreenAdapter( aActivity, this );

		// set list view data
		// a non-selectable header one list item high keeps the sections drawn at the correct position
		View header = new View(getMainActivity());
		// The spacer header is exactly one list item tall.
		int padding = getMainActivity().getResources().getDimensionPixelSize(R.dimen.listItemHeight);

		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				padding);
		header.setLayoutParams(lp);
		mFavouriteListView.addHeaderView( header, null, false );

		// AdapterView shows this view and hides the list while the adapter is empty;
		// refreshEmptyView then sets its visibility and text itself.
		mFavouriteListView.setEmptyView( mListEmptyView );
		mFavouriteListView.setAdapter( mFavouriteListAdapter );

		// what to do when an item is clicked
		mFavouriteListView.setOnItemClickListener( mFavouriteListAdapter );

		// register the context menu for this screen
		mFavouriteListView.setOnCreateContextMenuListener( mFavouriteListAdapter );

		// Register Contacts Screen buttons and their listeners
		mContactsFilter.setOnClickListener(this);
		mBuddiesFilter.setOnClickListener(this);
		mLdapFilter.setOnClickListener(this);
		mBroadworksFilter.setOnClickListener(this);
		mFavouritesFilter.setOnClickListener(this);
		mAddFavourite.setOnClickListener(this);

		// mUiHandler is bound to the thread that builds the screen; it is used only to delay
		// building the index letters.
		mUiHandler = new Handler();

		((TextView)mToolbar.findViewById(R.id.screen_toolbar_title)).setText(com.google.android.gms.R.string.tContacts);
	}

	/**
	 * LDAP counts as on only when the controller reports it enabled and the FeatureLdap setting is
	 * also true.
	 */
	private boolean isLdapOn() {
		return mSettingsUiCtrl.ldapEnabled()
			&& mSettingsUiCtrl.getBool(ESetting.FeatureLdap);
	}

	@Override
	protected void searchContacts(CharSequence filterText) {
		refreshFavouritesAdapter(filterText.toString());
	}

	/**
	 * When the buddy filter is REQUESTS the whole refresh is skipped, so the adapter, the empty
	 * view and mFilterText all keep their previous state.
	 */
	private void refreshFavouritesAdapter(String filterText) {
		// Do not refresh while the buddy filter shows requests
		if (getBuddyUICtrl().getBuddyFilterType() == IBuddyCtrlEvents.EBuddyFilterType.REQUESTS) {
			return;
		}
		mFavouriteListAdapter.refreshData(filterText);
		refreshEmptyView(filterText);
	}

	/**
	 * Rebuilds the index strip from scratch; each letter gets height 0 and weight 1, so the
	 * letters share the strip's height equally.
	 */
	private void setupIndexLetters()
	{
			try {
				mFavouriteListIndex.removeAllViews();
				int height = ((ViewGroup)mFavouriteListView.getParent()).getHeight();

				String[] indexes = (String[])mFavouriteListAdapter.getSections();

				float letterSize = 0;
				// add letters
				if (indexes.length != 0)
					letterSize = (height/indexes.length) * (float)0.7;

				// The size is capped at mMaxLetterSize, which comes from the base class.
				if (letterSize > mMaxLetterSize)
					letterSize = mMaxLetterSize;

				ISettingsUiCtrlActions settingsUi = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
				// The old letters were already removed, so a missing settings controller leaves
				// the strip empty.
				if (settingsUi == null){
					return;
				}
				for (int i=0;i<indexes.length;i++){

					TextView letterTxt = new TextView(getMainActivity());
					letterTxt.setText(indexes[i]);
					letterTxt.setTextColor(ColoringHelper.convertToColorInt(settingsUi.getStr(ESetting.ColorBrandTint)));
					letterTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, letterSize);
					letterTxt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
					letterTxt.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							0,
							1.0f);

					letterTxt.setLayoutParams(lp);
					Utils.applyFontToTextView(letterTxt, false);

					mFavouriteListIndex.addView(letterTxt);
					letterTxt.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							TextView txtView = (TextView) v;
							// The tapped letter's own text is used to look up the list position;
							// -1 means no match, and the selection is left unchanged.
							int position = mFavouriteListAdapter.getListPositionForSection(txtView.getText().toString());
							if (position > -1){
								mFavouriteListView.setSelection(position);
							}
						}
					});
				}
			} catch (Exception e){
				e.printStackTrace();
			}
	}

	/**
	 * This does nothing; item clicks go to the adapter, which is registered as the list's click
	 * listener.
	 */
	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id)
	{
	}

	/**
	 * With count 0 and filter "", the empty view becomes visible and the search bar hidden, and
	 * then the empty view is swapped for the add button. With count 0 and filter "ab", the
	 * no-matches text and the search bar show and the add button stays hidden. With any rows, only
	 * the search bar shows.
	 */
	protected void refreshEmptyView(String filterText) {
		Log.d(LOG_TAG, "refreshEmptyView(" + filterText + ") called");
		if (filterText == null) {
			filterText = "";
		}

		mFilterText = filterText;

		if (filterText.isEmpty()){
			mListEmptyView.setText("");
		} else {
			mListEmptyView.setText(com.google.android.gms.R.string.cl_warning_no_matches);
		}

		if (mFavouriteListAdapter.getCount() > 0) {
			mListEmptyView.setVisibility(View.GONE);
			getSearchLayout().setVisibility(View.VISIBLE);
		} else{
			mListEmptyView.setVisibility(View.VISIBLE);
			// if we got no favourites we hide the searchbar
			getSearchLayout().setVisibility((filterText.isEmpty() ? View.GONE : View.VISIBLE));
		}
		// The add button is hidden by default and shown only by the branch below.
		mAddFavourite.setVisibility(View.GONE);
		// with no filter and an empty list, show the add favourite button instead of the empty view
		if (filterText.isEmpty() && mListEmptyView.getVisibility() == View.VISIBLE){
			mListEmptyView.setVisibility(View.GONE);
			mAddFavourite.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The contacts label is always shown. The buddies label needs both the IMPS app feature and
	 * the presence setting. The favourites label is not touched here.
	 */
	private void updateFilterButtons()
	{
		mContactsFilter.setVisibility(View.VISIBLE);

		if (mSettingsUiCtrl.checkAppFeature(ESetting.FeatureImps)
		&& mSettingsUiCtrl.getBool(ESetting.ImPresence))
			mBuddiesFilter.setVisibility(View.VISIBLE);
		else
			mBuddiesFilter.setVisibility(View.GONE);

		if (isLdapOn()) {
			mLdapFilter.setVisibility(View.VISIBLE);
		} else {
			mLdapFilter.setVisibility(View.GONE);
		}

		if (mSettingsUiCtrl.broadWorksEnabled())
			mBroadworksFilter.setVisibility(View.VISIBLE);
		else
			mBroadworksFilter.setVisibility(View.GONE);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Pan mode applies while this screen is started; onStop puts the window back to
		// unspecified.
		getMainActivity().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );

		updateFilterButtons();
		// Refreshing with null makes refreshEmptyView store "" as mFilterText, so any earlier
		// filter is dropped when the screen starts.
		mFavouriteListAdapter.refreshData(null);
		refreshEmptyView(null);

		recolorFilters(mFavouritesFilter,
				new TextView[] {mContactsFilter, mBuddiesFilter, mLdapFilter, mBroadworksFilter});
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		getMainActivity().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED );
	}

	@Override
	public void onClick( View aV )
	{
		// Every filter tap hides the keyboard and opens its screen in the details container with
		// false as the third argument. The BroadWorks tap sets no contact filter type. The add
		// button neither hides the keyboard nor passes that flag.
		if( aV.getId() == R.id.favourites_screen_filter_contacts )
		{
			hideSoftKeyboard();
			getBuddyUICtrl().setContactFilterType( IBuddyUICtrlEvents.EContactFilterType.eContacts );
			getMainActivity().getScreenManager().showScreen( EScreenContainer.DetailsScreen, EScreen.UnifiedContactsScreen, false );
		}
		else if( aV.getId() == R.id.favourites_screen_filter_buddies )
		{
			hideSoftKeyboard();
			getBuddyUICtrl().setContactFilterType( IBuddyUICtrlEvents.EContactFilterType.eBuddies );
			getMainActivity().getScreenManager().showScreen( EScreenContainer.DetailsScreen, EScreen.BuddyListScreen, false );
		}
		else if( aV.getId() == R.id.favourites_screen_filter_broadworks )
		{
			hideSoftKeyboard();
			getMainActivity().getScreenManager().showScreen( EScreenContainer.DetailsScreen, EScreen.BroadworksContactsScreen, false );
		}
		else if( aV.getId() == R.id.favourites_screen_filter_ldap )
		{
			hideSoftKeyboard();
			getBuddyUICtrl().setContactFilterType( IBuddyUICtrlEvents.EContactFilterType.eLdap );
			getMainActivity().getScreenManager().showScreen( EScreenContainer.DetailsScreen, EScreen.LdapContactsScreen, false );
		}
		else if( aV.getId() == R.id.favourites_screen_add_fav )
		{
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AddFavouritesScreen);
		}
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.favourites_screen;
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {
	}

	/**
	 * Buddy filter changes are not handled here; refreshFavouritesAdapter reads the filter type
	 * each time it runs.
	 */
	@Override
	public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType) {

	}

	@Override
	public void onContactFilterChanged(IBuddyUICtrlEvents.EContactFilterType aContactFilterType) {
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		// This must stay paired with the detach calls in onDestroy so the controllers stop calling
		// into this screen.
		getMainActivity().getUIController().getContactsUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController().getBuddyUICBase().getObservable().attachObserver(this);
	}

	@Override
	protected void onDestroy() {
		// Detaching is skipped when there is no activity.
		if (getMainActivity() != null) {
			getMainActivity().getUIController().getContactsUICBase().getObservable().detachObserver(this);
			getMainActivity().getUIController().getBuddyUICBase().getObservable().detachObserver(this);
		}
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Contact;
	}

	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();
		// The search bar takes its colour from the ColorSearchBar setting, in addition to the base
		// mappings.
		addColorViewMapping(R.id.search_box_search_bar, null, ESetting.ColorSearchBar);
	}

	/**
	 * Account and deletion callbacks are no-ops; the list is refreshed by onContactListChanged and
	 * onBuddyListUpdated.
	 */
	@Override
	public void onAccountsChanged(AccountsChangeInfo aInfo) {

	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aVM) {

	}

	@Override
	public void onAccountStatusChanged(Account aAcc) {

	}

	@Override
	public void onPrimaryAccountChanged(Account aAcc) {

	}

	@Override
	public void onContactDeleted() {

	}

	private Handler mUiHandler;
	@Override
	public void onContactListChanged() {
		// The work is posted to a new Handler on the calling thread's Looper, so it runs after the
		// current callback returns.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				Log.d(LOG_TAG, "onContactListChanged");
				mFavouriteListAdapter.refreshData(mFilterText);
				refreshEmptyView(mFilterText);
				if (mFavouriteListAdapter.getCount() > 0){
					if (mSearchHandler == null)
						mSearchHandler = new SearchControlHandler(getSearchLayout(), mFavouriteListView, getMainActivity());
					// The index strip is used only above API level 10. The letters are built 500
					// ms later on mUiHandler, and their size comes from the list parent's height
					// at that moment.
					if (Utils.getApiLevel() > 10) {
						mFavouriteListIndex.setVisibility(View.VISIBLE);
						mUiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								setupIndexLetters();
							}
						}, 500);
					}
				} else {
					// An empty list clears and hides the strip, so no stale letters remain.
					mFavouriteListIndex.removeAllViews();
					mFavouriteListIndex.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onSettingsChanged(Set<ESetting> aChanged) {
	}

	@Override
	public void onBuddyListUpdated() {
		// Uses the stored filter, so a buddy update keeps the current search; it does nothing
		// while the buddy filter is REQUESTS.
		refreshFavouritesAdapter(mFilterText);
	}

	@Override
	protected BaseAdapter getCurrentAdapter() {
		return mFavouriteListAdapter;
	}

	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Opens the same add-favourites screen as the add button, using the two-argument
		// showScreen.
		if (item.getItemId() == R.id.miAddFavourite){
			getMainActivity().getScreenManager().showScreen(
					EScreenContainer.DetailsScreen, EScreen.AddFavouritesScreen);
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The add item is added each time the menu is prepared, and the method returns true
		// whatever super returned.
		menu.add(0, R.id.miAddFavourite, 0, com.google.android.gms.R.string.tAddFavourite)
				.setIcon(recolorForToolbar(R.drawable.icon_add))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.FavouritesScreen;
	}
}
