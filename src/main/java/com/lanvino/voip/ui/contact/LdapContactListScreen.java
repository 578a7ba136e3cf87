/*
 * Shows LDAP directory search results in the contacts tab. The constructor registers with
 * LdapContactUICtrl, inflates the layout and binds the list to LdapContactListScreenListAdapter,
 * which also handles item clicks and context menus. It sets up the filter buttons with LDAP marked
 * as the current one, and tints them when custom colors are enabled. A search runs in stages:
 * initSearch hides the list and shows progress, and onDirectoryContactListUpdated restores the
 * list and refreshes the adapter. The back key clears shown results and reopens the search input.
 * onDestroyUI detaches the observer registered in the constructor.
 */
package com.lanvino.voip.ui.contact;

import com.lanvino.voip.uicontroller.contact.ldap.LdapContactUICtrl;

import android.graphics.PorterDuff;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.ColorHelper;
import com.lanvino.voip.ui.ColorPickerPreference;
import com.lanvino.voip.ui.MainAct;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.ldap.ILdapContactUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;

import java.util.Set;

public class LdapContactListScreen extends BuddyBaseScreen implements ILdapContactUICtrlObserver, View.OnClickListener, ISettingsUiObserver {

	
	private static final String LOG_TAG = "LdapContactListScreen";
	private ListView mListView;//List
	private MainAct mainActivity;
	private LdapContactListScreenListAdapter mLdapContactListAdapter;
	private ViewGroup mInflatedLayout;
	private Button mSwitchToAllContacts, mSwitchToBuddies, mSwitchToLdapContacts;
	private ProgressBar mProgress;
	private TextView mEmptyView;
	private int mForegroundColor;
	private IGuiKey mCustomColorGuiKey;
	/**
	 * Visibility of the CustomColor key, read once at construction.
	 */
	private EGuiVisibility mGuiVis;
	
	
	public LdapContactListScreen(ContactBuddyTab buddyListTab) {
		super(buddyListTab);
		mainActivity = mBuddyListTab.getMainAct();
		ISettingsUiCtrlActions lSettingsUiActionsObserver = mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mBuddyListTab = buddyListTab;
		LdapContactUICtrl.get(mBuddyListTab.getMainAct().getUIController()).getObservable().attachObserver(this);
		
		mInflatedLayout = (ViewGroup) View.inflate(mBuddyListTab.getMainAct(), R.layout.ldap_contact_screen, null);
			
		mListView = (ListView) mInflatedLayout.findViewById(R.id.lv_ldap_contact_screen);	
		mEmptyView =  (TextView) mInflatedLayout.findViewById(R.id.tv_ldap_empty);
		mLdapContactListAdapter = new LdapContactListScreenListAdapter(mBuddyListTab);
		mListView.setAdapter(mLdapContactListAdapter);
		mListView.setOnItemClickListener(mLdapContactListAdapter);
		mListView.setOnCreateContextMenuListener(mLdapContactListAdapter);
		// The ListView shows mEmptyView by itself whenever the adapter has no rows.
		mListView.setEmptyView(mEmptyView);
		mSwitchToAllContacts = (Button) mInflatedLayout.findViewById(R.id.b_contacts_screen_switch_to_contacts);
		mSwitchToAllContacts.setOnClickListener(this);
		mSwitchToBuddies = (Button) mInflatedLayout.findViewById(R.id.b_contacts_screen_switch_to_buddies);
		mSwitchToBuddies.setVisibility(View.VISIBLE);
		// The dimmed buddies button with a normal left background, together with the LDAP button's
		// pressed right background, marks LDAP as the active filter.
		mSwitchToBuddies.setTextColor(mBuddyListTab.getMainAct().getResources().getColor(R.color.neutralDimmedTextColor));
		mSwitchToBuddies.setOnClickListener(this);
		mSwitchToBuddies.setBackgroundResource(R.drawable.btn_filter_left_normal);
		mSwitchToLdapContacts = (Button) mInflatedLayout.findViewById(R.id.b_contacts_screen_switch_to_ldap);
		mSwitchToLdapContacts.setVisibility(View.VISIBLE);
		mSwitchToLdapContacts.setBackgroundResource(R.drawable.btn_filter_right_pressed);
		mSwitchToLdapContacts.setOnClickListener(this);
		mProgress = (ProgressBar) mInflatedLayout.findViewById(R.id.pb_ldap_search_directory);
		mForegroundColor =ColorPickerPreference.convertToColorInt(lSettingsUiActionsObserver.getStr(ESetting.PhoneForegroundColor));
		mCustomColorGuiKey=lSettingsUiActionsObserver.getGuiKeyMap().getGuiKeyByName("CustomColor");
		mGuiVis = lSettingsUiActionsObserver.getGuiVisibility(mCustomColorGuiKey);
		if (mGuiVis != null && mGuiVis==EGuiVisibility.Enabled){
			applyColors();
		}
	}

	@Override
	protected void showScreen() {
		// While a search is running only the progress bar shows; otherwise the results are shown
		// and the search input is opened straight away.
		if(LdapContactUICtrl.get(mBuddyListTab.getMainAct().getUIController()).getUICtrlEvents().isOngoingSearch()){
			mProgress.setVisibility(View.VISIBLE);
			mProgress.setEnabled(true);
			mProgress.invalidate();
			mListView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.GONE);
		
		}else{
			mProgress.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.VISIBLE);
			mainActivity.onSearchRequested();
		}
		mBuddyListTab.getFrameLayout().addView(mInflatedLayout);
		
		
	}
	
	@Override
	public void onDestroyUI() {
		LdapContactUICtrl.get(mBuddyListTab.getMainAct().getUIController()).getObservable().detachObserver(this);
		
	}
	public void leaveScreen(boolean clearSearch){
		// Results are cleared unless the next screen is eViewLdapContact, so returning from a
		// contact's details still shows the same list.
		if(mBuddyListTab.getBuddyScreenToShow().ordinal() != EBuddyScreen.eViewLdapContact.ordinal()){
			mLdapContactListAdapter.initSearch(null);
		}
	}
	@Override
	public EBuddyScreen getScreenType(){
		return EBuddyScreen.eBuddyListScreen;
	}

	/** {@inheritDoc} */
	@Override
	public void onClick(View v) {
		// The contacts button switches screens directly; the buddies button first sets the
		// eBuddies filter, then shows the buddy list. Any other view id does nothing.
		if (v.getId() == R.id.b_contacts_screen_switch_to_contacts) {
    		mBuddyListTab.showScreen(EBuddyScreen.eAllContacts);
    	} else if (v.getId() == R.id.b_contacts_screen_switch_to_buddies) {
    		mBuddyListTab.getMainAct().getUIController().getBuddyUICBase().getUICtrlEvents().setContactFilterType( IBuddyUICtrlEvents.EContactFilterType.eBuddies );
    		mBuddyListTab.showScreen(EBuddyScreen.eBuddyListScreen);
    	}
	}

	@Override
	public void onFriendsContactListUpdated() {
		//Not needed here
	}

	@Override
	public void onDirectoryContactListUpdated() {
		Log.d(LOG_TAG, "onDirectoryContactListUpdated");
		// Ends the progress state started by initSearch; notifyDataSetInvalidated makes the
		// ListView re-query the adapter.
		mProgress.setVisibility(View.GONE);
	    mListView.setVisibility(View.VISIBLE);
	    mEmptyView.setVisibility(View.VISIBLE);
		mLdapContactListAdapter.notifyDataSetInvalidated();
	}

	/**
	 * Hides the list, shows the progress bar and starts a search in the adapter.
	 * @param query the text to search for
	 */
	public void initSearch(String query) {
		Log.d(LOG_TAG, "initSearch");
		mListView.setVisibility(View.GONE);
	    mEmptyView.setVisibility(View.GONE);
	    mProgress.setVisibility(View.VISIBLE);
		// The list and empty view stay hidden until onDirectoryContactListUpdated shows them
		// again.
		mLdapContactListAdapter.initSearch(query);
	}
	

	/** {@inheritDoc} */
	@Override
	public boolean onPrepareOptionMenu(Menu menu) {
		// Only the search item is added; returning true lets the menu be displayed.
		menu.add(0, R.id.miSearchContact, 0, R.string.cl_menu_search).setIcon(android.R.drawable.ic_menu_search);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelectedEx(MenuItem item) {
		boolean lHandled = false;
		// Only ESearchContact is handled; ENewContact and ENone return false, so the caller can
		// process them.
		ContactScreen.EMenuOptionIDs lMenuID = getMenu(item.getItemId());
		switch (lMenuID) {
			case ESearchContact:
				MainAct ac = mBuddyListTab.getMainAct();
				ac.onSearchRequested();
				lHandled = true;
				break;
				
			default:
				break;
		}
		return lHandled;
	}
	
	/**
	 * Maps miNewContact to ENewContact and miSearchContact to ESearchContact; any other id gives
	 * ENone.
	 */
	protected ContactScreen.EMenuOptionIDs getMenu(int resId){
		ContactScreen.EMenuOptionIDs lMenuID;
		if(resId ==  R.id.miNewContact ){
			lMenuID = ContactScreen.EMenuOptionIDs.ENewContact;
		} else if(resId ==  R.id.miSearchContact ){
			lMenuID = ContactScreen.EMenuOptionIDs.ESearchContact;
		} else {
			lMenuID = ContactScreen.EMenuOptionIDs.ENone;
		}
		
		return lMenuID;
	}

	
	/** {@inheritDoc} */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press counts, not auto-repeats, and only when results are shown.
		// initSearch(null) clears them, then its hiding is reversed at once and the search input
		// reopens. With no results, back returns false, so the caller handles it.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (mLdapContactListAdapter.getCount() > 0){
				initSearch(null);
			    mProgress.setVisibility(View.GONE);
			    mListView.setVisibility(View.VISIBLE);
			    mEmptyView.setVisibility(View.VISIBLE);
				mainActivity.onSearchRequested();
				return true;
			}
		}else if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {	
			mainActivity.onSearchRequested();
			return true;
		}
		return false;	
	}
	private void applyColors() {
		// Takes the color from ColorHelper; the LDAP button also gets the color as its text color,
		// while all three filter buttons get a SRC_ATOP background tint.
		int primaryColor = ColorHelper.getPrimaryColor();
		mSwitchToLdapContacts.setTextColor(primaryColor);
		mSwitchToLdapContacts.getBackground().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
		mSwitchToAllContacts.getBackground().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
		mSwitchToBuddies.getBackground().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
	}

	/** {@inheritDoc} */
	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings) {
		// Reapplies the colors on every reported change without rechecking CustomColor visibility.
		applyColors();
	}

	@Override
	public void onCommunitiesFound() {
		// not needed here
	}
	
}
