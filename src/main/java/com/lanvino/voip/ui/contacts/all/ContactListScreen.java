/*
 * Shows the device contact list with a bar of filter tabs that switch to the buddy, broadworks,
 * LDAP and favourites screens, plus search, add and delete. onCreate either asks for the contacts
 * permission or goes straight to initDeviceContactOrder. The same ordering step runs again from
 * onRequestPermissionsResult once the permission is granted. updateFilterVisibilities uses the
 * settings to pick which tabs appear, and its return value says whether the bar shows at all.
 * onClick then routes tab taps to the matching screen.
 */
package com.lanvino.voip.ui.contacts.all;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.AnimationUtils;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.base.ContactScreen;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlActions;
import com.solmetro.gd.R;

public class ContactListScreen extends ContactScreen implements IPermissionCallback 
{
	protected static final String LOG_TAG = ContactListScreen.class.getSimpleName();

	/**
	 * Filter tabs injected from the layout; updateFilterVisibilities decides which are shown and
	 * which get this screen as click listener.
	 */
	@Inject(id = R.id.contacts_screen_filter_contacts,col=false)
    private TextView mSwitchToAllContacts;

    @Inject(id = R.id.contacts_screen_filter_buddies,col=false)
    private TextView mSwitchToBuddies;

    @Inject(id = R.id.contacts_screen_filter_broadworks,col=false)
    private TextView mSwitchToBroadWorks;

    @Inject(id = R.id.contacts_screen_filter_ldap,col=false)
    private TextView mSwitchToLdap;
    
    @Inject(id = R.id.contacts_screen_filter_fav,col=false)
    private TextView mSwitchToFavourites;
    
    @Inject(id = R.id.contacts_screen_filter_gen_friends,col=false)
    private TextView mSwitchToGenFriends;

	public ContactListScreen(MainActivity aMainActivity) {
		super(aMainActivity);
	}
	
	@Override
	protected String getLogTag() {
		return LOG_TAG;
	}
	
	@Override
	public EScreen getScreen() {
		return EScreen.AllContacts;
	}
	
	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Contact; 
	}	
	
	@Override
	protected void onCreate() {
		super.onCreate();
        // Request code 103 must match the case in onRequestPermissionsResult, which repeats the
        // ordering step after a grant; without the permission the order is not read here.
        if (!PermissionHandler.checkPermission(getMainActivity(),Manifest.permission.READ_CONTACTS))
        	PermissionHandler.requestPermission(getMainActivity(),Manifest.permission.READ_CONTACTS, 
        			103,Utils.getResourceString("tPermissionContacts"),this);
        else
        	initDeviceContactOrder(true);

        mToolbarLeft.setTitle(com.google.android.gms.R.string.tContacts);
        AnimationUtils.clear();
        initElevatedSearch();
        // The plain search bar is hidden; searching goes through the reveal-animated search layout
        // opened from the menu.
        getScreenLayout().findViewById(R.id.search_box_search_bar).setVisibility(View.GONE);
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// Pan mode set here is reverted in onStop, so it only applies while this screen is
		// visible.
		getMainActivity().getWindow().setSoftInputMode(
		        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Clicking the close control collapses any open search before the screen goes away.
		getSearchClose().performClick(); 
		getMainActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
	}
	
	protected ContactsListItemViews createItemViews(){
		return new ContactsListItemViews();
	}
	
	@Override
	protected void managePresence(ContactsListItemViews itemViews, int contactId) {
        Presence presence = getContactUICtrl().getPresence(contactId);
        if (presence != null && presence.getStatus() != null)
        {
        	itemViews.presence.setImageDrawable(presence.getStatus().getIcon());
            itemViews.buddyNote.setText(presence.getPresenceNote());
                    
            itemViews.presence.setVisibility(View.VISIBLE);
            itemViews.buddyNote.setVisibility(View.VISIBLE);
        }
        else 
        {
        	itemViews.presence.setVisibility(View.GONE);
            itemViews.buddyNote.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Copies the system contact display and sort order into the app settings, then applies the
	 * stored values and re-sorts if forced or if either value differed from what was stored.
	 * Settings.System.getInt throws when the key is absent, so that path keeps the old stored
	 * values and enables the manual order buttons instead.
	 */
	private void initDeviceContactOrder(boolean aForceReorder) 
	{
        int displayOrder = 1;
        int sortOrder = 1;
        boolean orderChanged = false;
		try 
		{
			displayOrder = Settings.System.getInt(getMainActivity().getContentResolver(), "android.contacts.DISPLAY_ORDER");
			sortOrder = Settings.System.getInt(getMainActivity().getContentResolver(), "android.contacts.SORT_ORDER");
			
			// Compared before storing, so a value of 2 stored against 1 read from the system marks
			// the order as changed.
			orderChanged = (displayOrder != mSettingsUICtrl.getInt(ESetting.ContactDisplayOrder)) || 
					(sortOrder != mSettingsUICtrl.getInt(ESetting.ContactSortOrder));
			mSettingsUICtrl.set(ESetting.ContactDisplayOrder,displayOrder);
			mSettingsUICtrl.set(ESetting.ContactSortOrder,sortOrder);
	        
		} 
		catch (Exception e) 
		{
	        Log.d(LOG_TAG, "Failed to get contact order setting - " +e);
	        // If only the second read fails, the first value is still logged but nothing is
	        // stored, since both set calls come after the reads.
	        mSettingsUICtrl.set(ESetting.EnableContactOrderButtons, Boolean.valueOf(true));
		}
        
		Log.d(LOG_TAG, "Contact display order is " + displayOrder);
        Log.d(LOG_TAG, "Contact sort order is " + sortOrder);
        
        // Reads back from settings rather than using the locals, so after a failed read the
        // previously stored order is still applied.
        Utils.initContactOrder(mSettingsUICtrl.getInt(ESetting.ContactDisplayOrder),mSettingsUICtrl.getInt(ESetting.ContactSortOrder));
        if (aForceReorder || orderChanged)
        	getContactUICtrl().resortList();
	}
	
	@Override
	public void onClick(View v) {
 		// Contacts, buddies and LDAP taps also set the controller's filter type; broadworks and
 		// favourites taps only switch screens.
 		if (v.getId() == R.id.contacts_screen_filter_contacts) {
 			hideSoftKeyboard();
 			getBuddyUICtrl().setContactFilterType(IBuddyUICtrlEvents.EContactFilterType.eContacts);
 			// Tapping the contacts filter shows this screen's own AllContacts entry again.
 			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AllContacts, false);
 		} else if (v.getId() == R.id.contacts_screen_filter_buddies) {
 			hideSoftKeyboard();
 			getBuddyUICtrl().setContactFilterType(IBuddyUICtrlEvents.EContactFilterType.eBuddies);
 			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.BuddyListScreen, false);
 		} else if (v.getId() == R.id.contacts_screen_filter_broadworks) {
 			hideSoftKeyboard();
 			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.BroadworksContactsScreen,
 					false);
 		} else if (v.getId() == R.id.contacts_screen_filter_ldap) {
 			hideSoftKeyboard();
 			getBuddyUICtrl().setContactFilterType(IBuddyUICtrlEvents.EContactFilterType.eLdap);
 			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.LdapContactsScreen, false);
 		} else if (v.getId() == R.id.contact_screen_add_contact) {
			startNewContactProcess();
 		} else if (v.getId() == R.id.sync_contacts) {
 			handleContactSyncRequest();
 		} else if (v.getId() == R.id.search_box_groups_layout) {
 			showGroupSelectionDialog();
 		} else if (v.getId() == R.id.contacts_screen_filter_fav) {
			hideSoftKeyboard();
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.FavouritesScreen,
					false);
		}
 	}


	/**
	 * Account, voicemail, filter, explanation-dialog and primary-account callbacks are left empty,
	 * so those events do not update this screen.
	 */
	@Override
	public void onAccountStatusChanged(Account aAccount) {
		
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo aInfo) {
		
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aVMInfo) {
		
	}

	@Override
	public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aFilterType) {		
	}

	@Override
	public void onContactFilterChanged(IBuddyUICtrlEvents.EContactFilterType aFilterType) {
	}
	 
	@Override
	public void onExplanationDialogResult(int requestCode,boolean result){
		
	}
	
	/**
	 * LDAP counts as on only when both the runtime check and the feature setting are true.
	 */
	private boolean isLdapOn()
	{
		return mSettingsUICtrl.ldapEnabled() && mSettingsUICtrl.getBool(ESetting.FeatureLdap);	
	}
	
	@Override
	public void onPrimaryAccountChanged(Account aAccount) {
		
	}

	/**
	 * No screen state is saved or restored for this screen.
	 */
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aMap) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aMap) {
	}
	
	/**
	 * Returns the visibility for the whole filter bar. Example: IMPS off, LDAP off and favourites
	 * off leaves only the contacts tab, so it is hidden and GONE returned early, skipping the
	 * LDAP, broadworks and recolor steps.
	 */
	@Override
    protected int updateFilterVisibilities()
    {
    	// The gen-friends tab is only ever hidden here; it is never made visible or given a
    	// listener.
    	if (mSettingsUICtrl.genbandEnabled() && ! mSettingsUICtrl.getBool(ESetting.ImPresence))
    		mSwitchToGenFriends.setVisibility(View.GONE);
    	
    	mSwitchToAllContacts.setVisibility(View.VISIBLE);
 		mSwitchToAllContacts.setOnClickListener(this);

 		if (mSettingsUICtrl.getBool(ESetting.FeatureFavourites)) {
			mSwitchToFavourites.setVisibility(View.VISIBLE);
			mSwitchToFavourites.setOnClickListener(this);
		} else {
			mSwitchToFavourites.setVisibility(View.GONE);
		}

    	// The buddies tab needs both the IMPS app feature and IM presence.
    	if (!mSettingsUICtrl.checkAppFeature(ESetting.FeatureImps)
    			|| (!mSettingsUICtrl.getBool(ESetting.ImPresence))) {
    		mSwitchToBuddies.setVisibility(View.GONE);
			if(!isLdapOn() && !mSettingsUICtrl.getBool(ESetting.FeatureFavourites)) {
				// only the contacts filter would be left, so the filter bar is hidden
				mSwitchToAllContacts.setVisibility(View.GONE);
				return View.GONE;
			}
  		}
    	else 
    	{
    		mSwitchToBuddies.setVisibility(View.VISIBLE);
            mSwitchToBuddies.setOnClickListener(this);
        }

 		
 		if (isLdapOn())
 		{
 			mSwitchToLdap.setOnClickListener(this);
 			mSwitchToLdap.setVisibility(View.VISIBLE);
 		}
 		else 
 		{
 			mSwitchToLdap.setVisibility(View.GONE);
 		}
 		
 		
		// When broadworks is not enabled, this tab's visibility is left as it was.
		if (mSettingsUICtrl.broadWorksEnabled()) 
		{
			mSwitchToBroadWorks.setVisibility(View.VISIBLE);
			mSwitchToBroadWorks.setOnClickListener(this);
		}

		// The contacts tab is passed first as the one to highlight on this screen, with the other
		// tabs as the rest.
		recolorFilters(mSwitchToAllContacts, new TextView[]{mSwitchToBuddies,mSwitchToBroadWorks,mSwitchToLdap,mSwitchToFavourites,mSwitchToGenFriends});

    	return View.VISIBLE;
    }	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean processed = false;
		// Back first closes a visible search layout and is consumed; only otherwise does the base
		// class handle the key.
		if(keyCode == KeyEvent.KEYCODE_BACK
			&&	getSearchLayout().getVisibility() == View.VISIBLE) {
			getSearchClose().performClick();
			processed = true;
		}
		
		if(!processed) {
			processed = super.onKeyDown(keyCode, event);
		}
		return processed;
	}
	
    /**
     * Despite its name this opens the groups screen rather than a dialog.
     */
    private void showGroupSelectionDialog() 
    {
    	Log.d(LOG_TAG, "groups clicked");
    	getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,EScreen.eGroupsScreen);
    }

    /**
     * A fresh empty ContactFullInfo is handed to the controller before the edit screen opens, so
     * that screen edits a new contact.
     */
    private void startNewContactProcess() 
	{
		ContactFullInfo newContact = new ContactFullInfo();
		getContactUICtrl().setContactForScreens(newContact);			
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ContactEditScreen);
	}

	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;

		if (item.getItemId() == R.id.miAddContact) {
			startNewContactProcess();
		} else if(item.getItemId() ==R.id.miSearch){
			
			// The reveal starts at 70% of the width and half the height: a 1000×120 layout gives
			// hotspot (700, 60).
			int startX = (int) (getSearchLayout().getWidth() * 0.7f);
			int startY = getSearchLayout().getHeight() / 2;
			Point animationHotspot = new Point(startX, startY);

			AnimationUtils.revealShowView(getSearchLayout(), animationHotspot);
			showSoftKeyboard(getSearchBox());
		} else {
			processed = super.onOptionsItemSelected(item);
		}

		return processed;
	}

	
	@Override
	protected AlertDialog createDeleteContactDialog(final int conId, final int position) {
		final INabSyncUICtrlActions nabSyncUICtrl =
				(mSettingsUICtrl.getBool(ESetting.FeatureRogersNabSync)) ?
				(getMainActivity().getUIController().getNabSyncUICBase().getUICtrlEvents()) :
				(null);
		// Not cancelable, so the user must pick yes or no.
		return new AlertDialog.Builder(getMainActivity())
		.setMessage(getMainActivity().getString(getStringId(EStringIDs.E_ARE_YOU_SURE)))
		.setCancelable(false)
		.setPositiveButton(getMainActivity().getString(getStringId(EStringIDs.EMENU_YES)),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int id) {
						// Everything below runs only if the controller reports the delete
						// succeeded.
						if (getContactUICtrl().deleteContact(conId)) {
							if (getSearchBox().isShown())
								getSearchClose().performClick();
							
							// remove contact as a buddy
							String extWithDomain = ContactsDB.get().getExtensionWithDomainForUser(conId);
							String account = ContactsDB.get().getAccountForUser(conId);
							if(extWithDomain != null) {
								getBuddyUICtrl().removeBuddy(account, extWithDomain);
							}
							
							if (nabSyncUICtrl != null) {
								nabSyncUICtrl.syncContacts(NabSyncController.NabSyncTrigger.CONTACTCHANGEINTERNAL);
							}
							
							((BriaContactsListAdapter)getCurrentAdapter()).getSearchResults().remove((Integer)conId);
							((BriaContactsListAdapter)getCurrentAdapter()).removeFromSearchResults(position);
						}
					}
				})
		.setNegativeButton(getMainActivity().getString(getStringId(EStringIDs.EMENU_NO)),
				new DialogInterface.OnClickListener() 
				{
					public void onClick(final DialogInterface dialog,
							final int id) {
						dialog.cancel();
					}
				}).create();
	}
	
	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		// Search is always shown on the toolbar, add contact only if there is room; returning true
		// makes the menu display.
		menu.add(0, R.id.miSearch, 0, com.google.android.gms.R.string.tSearch)
				.setIcon(recolorForToolbar(R.drawable.search_icon)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, R.id.miAddContact, 0, com.google.android.gms.R.string.tAddContact)
				.setIcon(recolorForToolbar(R.drawable.icon_add)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[],
			int[] grantResults)
	{
		switch(requestCode)
		{
			case 103:
			{
		        // An empty result array means no grant, so the ordering step is skipped.
		        if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
		        	initDeviceContactOrder(true);
			}
			break;
		}
	}	
}
