/*
 * Backs the favourites contact list. refreshData pulls favourite contacts from the contacts
 * controller, optionally filters them by search text, builds an initial-letter section index,
 * reads the presence feature flags and notifies the list. getView draws each row with its name
 * order, photo and presence. A row tap opens the contact details. A long press builds a context
 * menu whose options depend on the settings and on whether full contact data exists.
 * onMenuItemClick then switches screens, starts an IM or SMS session, or shows a remove dialog
 * whose Yes button runs refreshData again. The click and menu handlers subtract one from the list
 * position to index mFavouriteList, but getView does not.
 */
package com.lanvino.voip.ui.contacts.groups;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen;
import com.lanvino.voip.ui.contacts.wrappers.FavouriteItemWrapper;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FavouritesListScreenAdapter extends BaseAdapter 
	implements MenuItem.OnMenuItemClickListener, View.OnCreateContextMenuListener, AdapterView.OnItemClickListener, SectionIndexer
{
	private static final String LOG_TAG = FavouritesListScreenAdapter.class.getSimpleName();
	/**
	 * Current rows, in display order; refreshData either replaces this list or clears and refills
	 * it, and the handlers index it with the list position minus one.
	 */
	private ArrayList<ContactData> mFavouriteList	 = new ArrayList<ContactData>();

	/**
	 * Raw list position of the last context-menu selection, before the minus-one offset is
	 * applied.
	 */
	protected int mItemIndexSelected = -1;
    /**
     * Set only by the SMS menu action, from the full contact data id, or -1 when that data was
     * missing.
     */
    protected int mContactIdSelected = -1;
    
    private ISettingsUiCtrlActions	mSettingsUIController;
    private IContactsUICtrlEvents 	mContactsUIController;
    private FavouritesListScreen 	mFavouriteListScreen;
	private MainActivity 			mMainActivity;
	private Drawable				mDefaultPhoto;
	/**
	 * Maps an uppercase initial, or '#' for a non-letter, to the first mFavouriteList index whose
	 * display name starts with it.
	 */
	private Map<String, Integer>  	mIndexer;
	/**
	 * Sorted keys of mIndexer, returned as the section labels; it stays empty until refreshData
	 * runs.
	 */
	private String[] 				mSections;
	/**
	 * Recomputed only in refreshData, so getView shows no presence until the first refresh.
	 */
	private boolean 				mImpsEnabled;

	/**
	 * Item ids that onMenuItemClick switches on; they must stay distinct from each other.
	 */
	private static final int MENU_ITEM_SEND_IM = 2;
	private static final int MENU_ITEM_REMOVE_FAVOURITE = 3;
	private static final int MENU_ITEM_EDIT_CONTACT = 4;
	private static final int MENU_ITEM_VIEW_CONTACT = 5;
	private static final int MENU_ITEM_SEND_SMS = 6;
	
	public FavouritesListScreenAdapter(MainActivity mainActivity, final FavouritesListScreen favouriteListScreen)
	{
		mMainActivity = mainActivity;
		mContactsUIController = mainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
		mSettingsUIController = mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		
		mFavouriteListScreen = favouriteListScreen;
		
		mFavouriteList = new ArrayList<ContactData>();
		
		mIndexer = new HashMap<String, Integer>();
		mSections = new String[0];
		
		mDefaultPhoto = mMainActivity.getResources().getDrawable(R.drawable.default_avatar);
	}
	
	/**
	 * Fills the two name views according to the display-order setting and hides any view whose
	 * name part is empty; nothing happens if any argument is null.
	 */
	private void changeGuiForFirstLastName(TextView firstName, TextView lastName, ContactData c){
		if ( (firstName != null) && (lastName != null) && (c!= null)){
			
			String fName = c.getFirstName();
			String lName = c.getLastName();
			
			// display order 1: first name before last name
			if (Utils.getContactDisplayOrder() == 1){
				if (!TextUtils.isEmpty(fName)){
					firstName.setText(fName);
					firstName.setVisibility(View.VISIBLE);
				}else{
					firstName.setVisibility(View.GONE);
				}
				
				if (!TextUtils.isEmpty(lName)){
					lastName.setText(lName);
					lastName.setVisibility(View.VISIBLE);
				}else{
					lastName.setVisibility(View.GONE);
				}
			}else{
				// In the other order the surname goes first with a comma. For first name "Anna"
				// and last name "Berg", the views read "Berg," and "Anna".
				if (!TextUtils.isEmpty(lName)){
					firstName.setText(lName + ",");
					firstName.setVisibility(View.VISIBLE);
				}else{
					firstName.setVisibility(View.GONE);
				}
				
				if (!TextUtils.isEmpty(fName)){
					lastName.setText(fName);
					lastName.setVisibility(View.VISIBLE);
				}else{
					lastName.setVisibility(View.GONE);
				}
			}
		}
	}
	@Override
	public int getCount() 
	{
		return mFavouriteList.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return mFavouriteList.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// Ids are one less than the position, the same offset the click and menu handlers
		// subtract, so position 0 gives -1.
		return position - 1;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent)
	{
		FavouriteItemWrapper wrapper;
		// A recycled row carries its FavouriteItemWrapper in the tag, so its child views are
		// looked up only when the row is first inflated.
		if (v == null) 
		{
			v = View.inflate(mMainActivity, R.layout.contacts_list_item, null);
			wrapper = new FavouriteItemWrapper(v);
			v.setTag(wrapper);
		}
		else
		{
			wrapper = (FavouriteItemWrapper) v.getTag();
		}

		ContactData c = mFavouriteList.get(position);
		
		changeGuiForFirstLastName(wrapper.getFavouriteFirstName(), wrapper.getFavouriteLastName(), c);
		
		// A cached bitmap is shown directly. With no cached bitmap but a stored photo, the default
		// avatar is shown and the photo is loaded asynchronously into the same image view.
		// Otherwise the default avatar stays.
		Bitmap contactImage = c.getCachedPhoto();
		boolean asyncImageRequested = false;
		if ( contactImage == null && c.getHasPhoto() ) {
			asyncImageRequested = true;
			wrapper.getFavouriteImage().setImageDrawable(mDefaultPhoto);
			c.getPhotoAsync( wrapper.getFavouriteImage());
		}
		// Retrieve image from cache
		if(contactImage != null) {
			wrapper.getFavouriteImage().setImageBitmap( contactImage );
			
		} else if( !asyncImageRequested ) {
			wrapper.getFavouriteImage().setImageDrawable(mDefaultPhoto);
		}
		
		// Presence is hidden first because a recycled row may still show the previous contact's
		// status.
		wrapper.getPresence().setVisibility(View.GONE);
		wrapper.getPresenceNote().setVisibility(View.GONE);
		
		if( mImpsEnabled )
		{
			
			// Presence is shown only when both the presence object and its status are present.
			Presence presence = mContactsUIController.getPresence(c.getId());
			
			if (presence != null && presence.getStatus() != null)
			{
				wrapper.getPresence().setImageDrawable(presence.getStatus().getIcon());
				wrapper.getPresenceNote().setText(presence.getPresenceNote());
				
				wrapper.getPresence().setVisibility(View.VISIBLE);
				wrapper.getPresenceNote().setVisibility(View.VISIBLE);
			}
		}
		return v;
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfoIn) {
		
        Log.d(LOG_TAG, "onCreateContextMenu!");
        AdapterView.AdapterContextMenuInfo menuInfo;
        try {
            menuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "bad menuInfoIn", e);
            return;
        }

        // Context menu positions are one ahead of mFavouriteList indices, so position 1 maps to
        // index 0.
        int selection = menuInfo.position-1;
        ContactFullInfo contactData = mContactsUIController.getFullContactData(mFavouriteList.get(selection).getId());
        // This is true whenever full contact data was found; without that data the extension is
        // empty and no Remove or IM item is added.
        boolean isFavouritesContact = (contactData != null);
        String extension = isFavouritesContact ? contactData.getExtension() : "";
        
        menu.setHeaderTitle(mMainActivity.getString(com.google.android.gms.R.string.cl_context_header));
        menu.add(0, MENU_ITEM_VIEW_CONTACT, 0, mMainActivity.getString(com.google.android.gms.R.string.cl_context_view)).setOnMenuItemClickListener(this);
        menu.add(0, MENU_ITEM_EDIT_CONTACT, 0, mMainActivity.getString(com.google.android.gms.R.string.cl_context_edit)).setOnMenuItemClickListener(this);
    
        if ( isFavouritesContact ) {
        	menu.add(0, MENU_ITEM_REMOVE_FAVOURITE, 0, mMainActivity.getString(com.google.android.gms.R.string.cl_context_remove)).setOnMenuItemClickListener(this);
        }
        // SMS and IM items appear only with the IMPS feature. SMS also needs the Sms setting, full
        // contact data and at least one active SIP account with SMS enabled. IM also needs the
        // ImPresence setting and a non-empty extension.
        if(mSettingsUIController.checkAppFeature(ESetting.FeatureImps))
        {
        	if ( mSettingsUIController.getBool(ESetting.Sms))	{	
        		if (contactData != null) {
        			IAccountsUiCtrlActions ctrl = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
        			List<Account> accList = ctrl.getActiveAccountsWithEnabledSMS(EAccountType.Sip);
        			if (!accList.isEmpty()) {
        		        menu.add(0, MENU_ITEM_SEND_SMS, 0, mMainActivity.getString(com.google.android.gms.R.string.cl_context_send_sms)).setOnMenuItemClickListener(this);        				
        			}
        		}
        	}
	       	
	       	if ( mSettingsUIController.getBool(ESetting.ImPresence))
	       	{
		    	if ( isFavouritesContact && !TextUtils.isEmpty(extension) ) {
					menu.add(0, MENU_ITEM_SEND_IM, 0, mMainActivity.getString(com.google.android.gms.R.string.tBuddySendIM)).setOnMenuItemClickListener(this);
			    }
	       	}
        }
    }
	
	@Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id)
    {
		// Uses the same minus-one offset as the context menu. Only contacts with a positive id
		// open the details screen, but the search box is cleared and the keyboard hidden on every
		// tap.
		ContactData c = mFavouriteList.get(position-1);
		
		//start contact view screen
		if (c.getId() > 0)
        {
			ContactFullInfo contact = mContactsUIController.getFullContactData(c.getId());

            mContactsUIController.setContactForScreens(contact);

            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, 
					new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), ContactDetailsScreen.ContactViewScreenType.Favourite));
        }
		
		if(mFavouriteListScreen.getSearchBox() != null) {
			mFavouriteListScreen.getSearchBox().setText("");
		}
		
		mMainActivity.forceHideKeyboard();
    }
	
	@Override
    public boolean onMenuItemClick(MenuItem item){
		
		// The menu info comes from the same AdapterContextMenuInfo that onCreateContextMenu
		// received, so the minus-one offset applies again.
		int selection = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        ContactFullInfo contactData;
		
		int id = -1;
		// The full contact data is looked up once for all actions; any failure here is logged and
		// rethrown unchecked. The id stays -1 when no data is found.
		try
		{
	        int globalSelection = selection - 1;
			contactData = mContactsUIController.getFullContactData(mFavouriteList.get(globalSelection).getId());
			mItemIndexSelected = selection;
			
			if (contactData != null)
			{
				id = contactData.getId();
			}
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG, "caught exception #19");
			throw new RuntimeException(ex);
		}
        
        switch (item.getItemId()) {
            case MENU_ITEM_SEND_SMS:
            	// Sends SMS through the primary account, not the contact's account, and only when
            	// that account is registered; otherwise a toast explains that no account is
            	// available.
            	mContactIdSelected = id;
            	
                IAccountsUiCtrlActions accountsUiCtr = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();                           
                Account account = accountsUiCtr.getPrimaryAccount();

                if (account != null && account.isRegistered())
				{
                	String nickName = account.getStr(EAccSetting.Nickname); 	
                    
            		// The session uses a fixed peer string and the SMS session type; when it comes
            		// back null, nothing further happens.
            		ImSession imSession = mMainActivity.getUIController().getImUICBase()
        				.getUICtrlEvents().startImSession(nickName, "#SMS_SESSION#", ImSession.ESessionType.eSMS);
					
            		if (imSession != null)
					{
            			String displayName = mContactsUIController.getDisplayName(mContactIdSelected);
                  	
            			imSession.setContactId(mContactIdSelected);
            			imSession.setNickname(displayName);
            			
                        // The session is stored as the last IM session before the SMS screen
                        // opens.
                        mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(imSession);
                    			
                		mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSmsScreen); 
					}
				}
                else
                {
                	CustomToast.makeCustText( mMainActivity, LocalString.getStr(com.google.android.gms.R.string.tNoBuddiesToastAccountsSMS), Toast.LENGTH_SHORT).show();
                }
                
                return true;
            case MENU_ITEM_EDIT_CONTACT:
                // Edit and View hand the looked-up contact, which may be null, to the shared
                // screen state before switching screens.
                mContactsUIController.setContactForScreens(contactData);
                mMainActivity.getScreenManager().showScreen( EScreenContainer.DetailsScreen, EScreen.ContactEditScreen );
                mItemIndexSelected = selection;
                return true;
            case MENU_ITEM_REMOVE_FAVOURITE:
                // Passes the contact id and the list index; the dialog looks the contact up again
                // when confirmed.
                createDeleteContactDialog(id, selection - 1).show();
                return true;
            case MENU_ITEM_SEND_IM:                	
            	if (contactData != null) {
            		IAccountsUiCtrlActions actions= mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
	                Account acc = actions.getAccount(contactData.getAccountId());
	                // If the contact's own account is missing, unregistered or lacks IM presence,
	                // the first active IM account for the contact's domain is used instead.
	                if( acc == null || !acc.isRegistered() || !acc.getBool(EAccSetting.IsIMPresence) ){
	                    if (contactData.getDomain()!=null){
	                        // try to use any acc with same domain
	                        List<Account> accList = actions.getActiveImAccountsForDomain(contactData.getDomain());
	                        if (accList.size()!=0){
	                            acc = accList.get(0);
	                        }
	                    }
	                }
	                if( acc != null && acc.isRegistered() && acc.getBool(EAccSetting.IsIMPresence) ) {
	                    String sipID = contactData.getExtensionWithDomain();
	                    String displayName = contactData.getDisplayNameForUI();
	                    // Without an extension and domain there is no IM address, so a toast is
	                    // shown instead of a session.
	                    if( TextUtils.isEmpty(sipID)) {
	                    	CustomToast.makeCustText(mMainActivity, com.google.android.gms.R.string.tNoExtensionSelected, Toast.LENGTH_LONG).show();
	                    } else {
		                    // start session
	                        ImSession imSession = mMainActivity.getUIController().getImUICBase()
	                        	.getUICtrlEvents().startImSession(acc.getStr(EAccSetting.Nickname), sipID, ImSession.ESessionType.eIM);
	                        if (imSession == null) {
	                        	return true;
	                        }
	                        imSession.setNickname(displayName);
		                    imSession.setContactId(contactData.getId());	                    
		                    mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(imSession);
		                    mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
	                    }
	                } else {
	                	CustomToast.makeCustText(mMainActivity, com.google.android.gms.R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
	                    
	                }
            	}
                return true;
            case MENU_ITEM_VIEW_CONTACT:
                mContactsUIController.setContactForScreens(contactData);
                mMainActivity.getScreenManager().showScreen( EScreenContainer.DetailsScreen, EScreen.ViewContacts );
                mItemIndexSelected = selection;
                return true;  
        }
        // Returning false for an unknown item id leaves the click to other handlers.
        return false;
    }
	
	public void refreshData(String searchString) {
		Collection<ContactData> contacts = mContactsUIController.getFavorites();
		
		ArrayList<ContactData> intermData = new ArrayList<ContactData>();
		
		if ( contacts != null )
		{
			Log.d(LOG_TAG, "contacts.size: " + contacts.size());
			
			intermData.addAll( contacts );
		}
		
		// An empty search keeps every favourite. Otherwise a name matches when its lowercase form
		// starts with the search text or contains it after a space; for example, "anna berg"
		// matches "ber".
		if (TextUtils.isEmpty(searchString)){
			mFavouriteList = intermData;
		}else{
			// The existing list is cleared and refilled in place. This differs from the unfiltered
			// branch, which swaps in a new list.
			mFavouriteList.clear();
			
			for(ContactData c : intermData){
				String displayName = c.getDisplayName().toLowerCase();
				if (displayName.startsWith(searchString) || displayName.contains(" "+searchString)){
					mFavouriteList.add(c);
				}
			}
		}
		
		// Only the first index of each initial is kept. For the names "alice", "Bob", "bart" and
		// "7up", the entries are A→0, B→1 and #→3.
		mIndexer = new HashMap<String, Integer>();
		for (int i = 0; i < mFavouriteList.size(); i++) 
		{
			ContactData c = mFavouriteList.get(i);
			if ( c != null && c.getDisplayName() != null && c.getDisplayName().length() != 0)
			{
		        // Store the first letter of the word in HashMap 
		        char ch = c.getDisplayName().charAt(0);
		        
		        if (!Character.isLetter(ch))
		        {
		        	ch = '#';
		        }
		        
		        String sectionKey = (""+ch).toUpperCase();
		        if (!mIndexer.containsKey(sectionKey))
		        {
		        	mIndexer.put(sectionKey, Integer.valueOf(i));
		        }
			}
		}
		    
		// HashMap keys have no order, so they are sorted. '#' sorts before letters, so the example
		// gives sections #, A, B.
		Set<String> sectionLetters = mIndexer.keySet();
		        
		// Create an ArrayList from this Set
		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
		        
		// Now sort this ArrayList, This is required as Set won't be sorted by default.
		Collections.sort(sectionList);
		        
		// We also need an array of the sections, so getSections() can return it
		mSections = new String[sectionList.size()];
		// Now simply convert the sectionList to Array of Strings. 
		mSections = sectionList.toArray(mSections);
		
		// Presence appears in rows only when the IMPS feature and the ImPresence setting are both
		// on.
		mImpsEnabled = ( mSettingsUIController.checkAppFeature(ESetting.FeatureImps) 
				&& mSettingsUIController.getBool(ESetting.ImPresence) );
		
		notifyDataSetChanged();
	}

	@Override
	public int getPositionForSection(int section) {
		
		// The section must be a valid index into mSections; the stored Integer is unboxed.
		return mIndexer.get(mSections[section]);
	}

	
	public int getListPositionForSection(String sections) {
		
		// Returns -1 when no entry starts with that initial; the key must already be uppercase or
		// '#'.
		if ( mIndexer.containsKey(""+sections) )
		{
			return mIndexer.get(sections);
		}
		
		return -1;
	}
	@Override
	public int getSectionForPosition(int position) {
		
		return 1;
	}

	@Override
	public Object[] getSections() {
		return mSections;
	}

	private AlertDialog createDeleteContactDialog(final int conId, final int pos)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
		builder.setMessage(mMainActivity.getString(com.google.android.gms.R.string.tAreYouSureDialogFavourites))
			.setCancelable(false)
			.setPositiveButton(mMainActivity.getString(com.google.android.gms.R.string.tYes), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// On Yes, the favourite flag is cleared and saved, then the list and its empty
					// view are refreshed with the current search text. This relies on the screen
					// having a search box.
					ContactFullInfo contact = mContactsUIController.getFullContactData(conId);
					if (contact != null){
						contact.setFavourite(false);
						mContactsUIController.saveFavorite(contact);
					}
					String searchString = mFavouriteListScreen.getSearchBox().getText().toString();
					refreshData(searchString);
					mFavouriteListScreen.refreshEmptyView(searchString);
				}
			})
			.setNegativeButton(mMainActivity.getString(com.google.android.gms.R.string.tNo), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

		return builder.create();
	}
}
