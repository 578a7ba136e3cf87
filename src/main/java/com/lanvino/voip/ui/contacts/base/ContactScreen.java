/*
 * Contact list screen base that shows contacts in a list, filters them from a search box, and
 * opens contact details, edit screens, SMS and IM sessions from row clicks and a long-press
 * context menu. The constructor attaches the screen as an observer to the settings, contacts,
 * accounts and buddy controllers, and to the NAB sync controller when that feature is on.
 * onDestroy detaches the same set. onCreate installs the placeholder header and then the adapter,
 * and onContactListChanged refreshes and refilters the adapter as data arrives. Subclasses supply
 * the filter-bar visibility, the delete dialog, the row view holders, presence handling and the
 * log tag.
 */
package com.lanvino.voip.ui.contacts.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.internal.views.ObservableListView;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.all.BriaContactsListAdapter;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen;
import com.lanvino.voip.ui.contacts.helpers.SearchControlHandler;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class ContactScreen extends ContactBaseScreen implements MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnCreateContextMenuListener, AdapterView.OnItemClickListener, IAccountsUiCtrlObserver, IBuddyUICtrlObserver, IContactsUICtrlObserver, INabSyncUICtrlObserver, ISettingsUiObserver {
	
	/**
	 * Item ids for the context menu. onCreateContextMenu adds view, edit and delete every time,
	 * and adds SMS and IM only when their conditions hold. onMenuItemClick dispatches on these
	 * same values.
	 */
	protected static final int CONTEXT_VIEW_ID = 1;
	protected static final int CONTEXT_CALL_ID = 2;
	protected static final int CONTEXT_EDIT_ID = 3;
	protected static final int CONTEXT_DELETE_ID = 4;
	protected static final int CONTEXT_TRANSFER_ID = 5;
	protected static final int CONTEXT_SEND_SMS_ID = 6;
	protected static final int CONTEXT_ADD_BUDDY_ID = 7;
	protected static final int CONTEXT_SEND_IM_ID = 8;
	private static final String LOG_TAG = ContactScreen.class.getSimpleName();

	@Inject(back = ESetting.ColorNavBar, tag = 5, id = R.id.contacts_screen_filter_bar)
	private ViewGroup mFilterBar;
	@Inject(col = false, id = R.id.contacts_screen_empty_view)
	protected TextView mListEmptyView;
	@Inject(back = ESetting.ColorSelection, id = R.id.contacts_screen_list)
	protected ObservableListView mContactList;
	@Inject(back = ESetting.ColorBrandDefault, fore = ESetting.ColorBlack, tag = 1, id=R.id.contact_screen_add_contact, fade=true)
	protected Button mListEmptyAddContact;
	protected ISettingsUiCtrlActions mSettingsUICtrl;
	protected ProgressBar mProgress;

	/**
	 * Adapter position of the last clicked or menu-selected row. onCreate scrolls back to it and
	 * then resets it to -1, so a fresh screen starts at the top.
	 */
	protected int mItemIndexSelected = -1;
	/**
	 * Contact id captured for the SMS action, which reads it back when naming the session peer.
	 */
	protected int mContactIdSelected = -1;
	protected ViewGroup mContactListIndex;

	
	
	/**
	 * Views of the elevated search bar. They are handed to the base search machinery only when
	 * initElevatedSearch runs.
	 */
	@Inject(id = R.id.search_elevated_box, col = false)
	private EditText mSearchBox;
	@Inject(id = R.id.search_elevated_layout, col = false)
	private ViewGroup mSearchLayout;
	@Inject(id = R.id.search_elevated_back, back = ESetting.ColorBrandDefault, fade = true)
	private ImageView mSearchBack;
	@Inject(id = R.id.search_elevated_clear, back = ESetting.ColorBrandDefault, fade = true)
	private ImageView mSearchClear;
	protected SearchControlHandler mSearchHandler;
	/**
	 * True only between a sync this screen started and its completion. onSyncComplete uses it so
	 * the failure dialog is shown only for syncs requested here.
	 */
	private boolean mContactSyncStarted = false;

	/**
	 * Empty header that offsets the list below the overlaid filter or search bar. onCreate adds it
	 * only when elevated search is off, and initElevatedSearch removes it.
	 */
	private View mPlaceholderView;
	
	/**
	 * Handler created on the thread that builds the screen. It carries the delayed index-letter
	 * builds, and onStop cancels all of them.
	 */
	protected Handler mUiThread;
	
	/**
	 * Holder for the views of one list row. Subclasses create it through createItemViews and fill
	 * presence through managePresence.
	 */
	public class ContactsListItemViews {
		public TextView name;
		public ImageView presence;
		public ImageView community;
		public TextView buddyNote;
		public ImageView rcsPhoto;
		public ImageView photo;
	}

	// resource IDs
	public enum ERscIDs {
		ENone,
		EDefaultPhoto,
		EListLayout,
		EContactImage,
		EContactListIndex,
		EContactFirstName,
		EContactLastName,
		EListView,
		EContactPresenceImage,
		EBuddyNote,
		EProgressBar_ID,
		ERCSImageIcon,
	}
	
	/**
	 * Keys resolved to string resources by getStringId. Keys that have no case there resolve to
	 * -1.
	 */
	public enum EStringIDs {
		ENone,
		EMENU_FILTER,
		ESUBMENU_BUTTON_CANCEL,
		ESUBMENU_FILTER_BRIA,
		ESUBMENU_FILTER_ALL,
		EMENU_NEW,
		EMENU_SEARCH,
		EMENU_GROUP_CALL,
		EMENU_CLEAR_CALL_GROUP,
		EMENU_AUTO_PRESENCE,
		EMENU_CTX_EDIT,
		EMENU_CTX_VIEW,
		EMENU_CTX_CALL,
		EMENU_CTX_HEADER,
		EMENU_CTX_DEL,
		EMENU_CTX_SEND_SMS,
		EMENU_CTX_SEND_IM,
		EMENU_CTX_ADD_BUDDY,
		EMENU_YES,
		EMENU_NO,
		E_ARE_YOU_SURE,
		EPHONE_TYPE_MOBILE,
        EPHONE_TYPE_HOME,
        EPHONE_TYPE_WORK,
        EPHONE_TYPE_MAIN,
        EPHONE_TYPE_OTHER,
        EPHONE_TYPE_CALL,
        EPHONE_TYPE_TRANSFER,
        EMPTY,
	}

	/**
	 * Adapter behind the list. createAdapter builds it in the constructor, and it serves the rows,
	 * the index sections and the text filter.
	 */
	public BriaContactsListAdapter mCurAdapter;

	public ContactScreen(MainActivity activity) {
		super(activity);
		// The settings controller is taken before anything else because the constructor reads
		// feature flags from it right away.
		mSettingsUICtrl = activity.getUIController().getSettingsUICBase().getUICtrlEvents();
		activity.getUIController().getSettingsUICBase().getObservable().attachObserver(this);
		
		// With NAB sync enabled, the sync button is shown and wired here. If a sync is already
		// running when the screen is built, onSyncStarted puts the button straight into its busy
		// animation.
		if(mSettingsUICtrl.getBool(ESetting.FeatureRogersNabSync)) {
			activity.getUIController().getNabSyncUICBase().getObservable().attachObserver(this);
			mSyncContactsBtn.setVisibility(View.VISIBLE);
			mSyncContactsBtn.setOnClickListener(this);
			
			boolean isSyncInProgress = activity.getUIController().getNabSyncUICBase().getUICtrlEvents().isSyncInProgress();
			if(isSyncInProgress) {
				onSyncStarted();
			}
		}
		
		mContactListIndex  = (ViewGroup) getScreenLayout().findViewById(getResourceID(ERscIDs.EContactListIndex));
		mProgress = (ProgressBar)getScreenLayout().findViewById(getResourceID(ERscIDs.EProgressBar_ID));
		mContactList.setFocusable(true);
		// createAdapter is overridable, so a subclass can supply its own adapter before the list
		// is bound in onCreate.
		mCurAdapter = createAdapter();
		if(mGroupsButton != null){
			mGroupsButton.setOnClickListener(this);
		}
		
		showHideBuddyList();
	
		activity.getUIController().getContactsUICBase().getObservable().attachObserver(this);
		activity.getUIController().getAccountsUICBase().getObservable().attachObserver(this);
		activity.getUIController().getBuddyUICBase().getObservable().attachObserver(this);
		// The Handler binds to the looper of the constructing thread, which is the thread the
		// index-letter runnables will later run on.
		mUiThread = new Handler();
	}

	/**
	 * Resolves a list position to full contact data by taking the ContactData item's id and asking
	 * the contacts controller. It returns null and logs when the adapter is empty or the item is
	 * null. With the placeholder header present, the list adapter wraps it and position 0 is that
	 * header, which was added with null data. That row therefore yields null too.
	 */
	private ContactFullInfo getContactData(int position) {
		ContactFullInfo result = null;
		
		if (mContactList.getAdapter().isEmpty()) {
			Log.e(LOG_TAG, "There is no contact for position: " + position + ", list is empty!");
		} else {
			ContactData data = (ContactData)mContactList.getAdapter().getItem(position);
			if (data != null) {
				int id = data.getId();
				result =  getContactUICtrl().getFullContactData(id);
			} else {
				Log.e(LOG_TAG, "There is no contact for position: " + position + ", adapter.count: " + mContactList.getAdapter().getCount());
			}
		}
		return result;
	}
	
	/**
	 * Maps a resource key to its layout, drawable or view id. ENone and any key without a case
	 * give -1. EListView resolves to the whole screen layout, which getLayoutResourceId returns.
	 */
	public static int getResourceID(ERscIDs contactResourceID) {
		int result = -1;
		switch (contactResourceID) {
			case EDefaultPhoto: 			result = R.drawable.default_avatar; break;
			case EListLayout: 				result = R.layout.contacts_list_item; break;
			case EContactFirstName: 		result = R.id.cl_contact_first_name; break;
			case EContactLastName: 			result = R.id.cl_contact_last_name; break;
			case EContactImage: 			result = R.id.contact_image; break;
			case ERCSImageIcon: 			result = R.id.contact_image_rcs; break;
			case EContactListIndex: 		result = R.id.contact_list_index; break;
			case EContactPresenceImage: 	result = R.id.cl_presence_status_iv; break;
			case EBuddyNote: 				result = R.id.cl_buddy_note; break;
			case EProgressBar_ID: 			result = R.id.contacts_screen_progress; break;
			case EListView:					result = R.layout.contacts_screen; break;
			case ENone:
			default:						result = -1;
		}
		return result;
	}
	
	/**
	 * Maps a string key to its string resource id. ENone, EMENU_SEARCH, EMENU_GROUP_CALL,
	 * EMENU_CLEAR_CALL_GROUP, EMENU_AUTO_PRESENCE, EMENU_CTX_CALL and EMENU_CTX_ADD_BUDDY fall to
	 * the default case. For them it logs under the subclass's tag and returns -1.
	 */
	protected int getStringId(EStringIDs enumID) {
		int result = -1;
		switch (enumID) {
			case EMENU_FILTER: 						result = com.google.android.gms.R.string.cl_menu_filter; break;
			case EMENU_NEW: 						result = com.google.android.gms.R.string.cl_menu_new; break;
			case ESUBMENU_BUTTON_CANCEL: 			result = com.google.android.gms.R.string.cl_submenu_button_cancel; break;
			case ESUBMENU_FILTER_ALL: 				result = com.google.android.gms.R.string.cl_submenu_filter_all; break;
			case ESUBMENU_FILTER_BRIA:				result = com.google.android.gms.R.string.cl_submenu_filter_bria; break;
			case EMENU_CTX_EDIT: 					result = com.google.android.gms.R.string.cl_context_edit; break;
			case EMENU_CTX_VIEW: 					result = com.google.android.gms.R.string.cl_context_view; break;
			case EMENU_CTX_HEADER: 					result = com.google.android.gms.R.string.cl_context_header; break;
			case EMENU_CTX_DEL: 					result = com.google.android.gms.R.string.cl_context_delete; break;
			case EMENU_CTX_SEND_SMS: 				result = com.google.android.gms.R.string.cl_context_send_sms; break;
			case EMENU_CTX_SEND_IM: 				result = com.google.android.gms.R.string.tBuddySendIM; break;
			case EMENU_YES: 						result = com.google.android.gms.R.string.tYes; break;
			case EMENU_NO: 							result = com.google.android.gms.R.string.tNo; break;
			case E_ARE_YOU_SURE: 					result = com.google.android.gms.R.string.tAreYouSureDialog;break;
			case EPHONE_TYPE_CALL: 					result = com.google.android.gms.R.string.tPhoneTypeCall; break;
			case EPHONE_TYPE_TRANSFER: 				result = com.google.android.gms.R.string.tPhoneTypeTransfer; break;
			case EPHONE_TYPE_HOME: 					result = com.google.android.gms.R.string.tPhoneTypeHome; break;
			case EPHONE_TYPE_MAIN: 					result = com.google.android.gms.R.string.tPhoneTypeMain; break;
			case EPHONE_TYPE_MOBILE: 				result = com.google.android.gms.R.string.tPhoneTypeMobile; break;
			case EPHONE_TYPE_WORK: 					result = com.google.android.gms.R.string.tPhoneTypeWork; break;
			case EPHONE_TYPE_OTHER: 				result = com.google.android.gms.R.string.tPhoneTypeOther; break;
			case EMPTY: 							result = com.google.android.gms.R.string.tEmptyDisplayName; break;
			default:
				Log.e(getLogTag(), "getStringId() - unknown ID");
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private void setupIndexLetters() {		
		try {
			mContactListIndex.removeAllViews();
			
	        // The font size comes from the height of the list's parent, so this must run after
	        // layout. When the parent has not been measured the height is 0 and so is the letter
	        // size.
	        int screenHeight = ((ViewGroup)mContactList.getParent()).getHeight();
	        
	        String[] letters = (String[]) mCurAdapter.getSections();

	        final int numberOfLines = letters.length;
	        float letterSize = 0f;
	        
	        if (numberOfLines != 0) {
	        	// The division is integer division before scaling. For example, a height of 1000
	        	// px with 26 sections gives 1000 / 26 = 38, and 38 * 0.7 = 26.6 px, which is then
	        	// capped at mMaxLetterSize. With no sections the size stays 0 and the loop adds
	        	// nothing.
	        	letterSize = (screenHeight / numberOfLines) * 0.7f;
	        }
	
	        if (letterSize > mMaxLetterSize) {
	        	letterSize = mMaxLetterSize;
	        }
	        
	        ISettingsUiCtrlActions settingsUICtrlEvents = 
	        		getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();        

			TextView tv;
	        for( int idx = 0; idx < letters.length; idx++) {
	        	tv = new TextView(getMainActivity());
	        	tv.setText(letters[idx]);
	          	tv.setTextColor(ColoringHelper.convertToColorInt(settingsUICtrlEvents.getStr(ESetting.ColorBrandTint)));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, letterSize);
				tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP); 
				tv.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
				// A height of 0 with weight 1 shares the index column equally among all letters.
				tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
				
				Utils.applyFontToTextView(tv, false);
				
	        	mContactListIndex.addView(tv);
		        tv.setOnClickListener(new View.OnClickListener() {
		         
					@Override
					public void onClick(View v) {
			        	TextView tv = (TextView) v;
			        	int pos = mCurAdapter.getListPositionForSection(tv.getText().toString());
			        	
			          	// A negative position means the adapter found no row for that section, so
			          	// the list is left where it is. Photos are flagged for reload before the
			          	// jump because the visible rows change at once.
			          	if (pos > -1){
				        	setReloadPhotos(true);
				        	mContactList.setSelection(pos);
			          	}
					}
		        });
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows or hides the filter bar. The visibility comes from the subclass only when the billing
	 * controller's events are available. Any exception while asking leaves it GONE. The bar is
	 * always hidden when both the IMPS and LDAP features are off.
	 */
	private void showHideBuddyList() {
		int visibility = View.GONE;

		try {
			if(getMainActivity().getUIController().getBillingUICBase().getUICtrlEvents() != null) {
				visibility = updateFilterVisibilities();
			}
		} catch (Exception e) {
			// this and that controller could have been destroyed
			Log.w(LOG_TAG, "Something is null here. Bad controller!");
		}
		
		if (getScreenLayout() != null) {
			LinearLayout buddyLayout = (LinearLayout)getScreenLayout().findViewById(R.id.contacts_screen_filter_bar);
			
			if (!mSettingsUICtrl.getBool(ESetting.FeatureImps) &&
				!mSettingsUICtrl.getBool(ESetting.FeatureLdap)
				) {
				buddyLayout.setVisibility(View.GONE);
			} else {
				buddyLayout.setVisibility(visibility);
			}
		}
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
		ContactFullInfo contact = getContactData(menuInfo.position);
		
		menu.setHeaderTitle(getMainActivity().getString(getStringId(EStringIDs.EMENU_CTX_HEADER)));		
        menu.add(0, CONTEXT_VIEW_ID, 0, getMainActivity().getString(getStringId(EStringIDs.EMENU_CTX_VIEW))).setOnMenuItemClickListener(this);
        menu.add(0, CONTEXT_EDIT_ID, 0, getMainActivity().getString(getStringId(EStringIDs.EMENU_CTX_EDIT))).setOnMenuItemClickListener(this);
        menu.add(0, CONTEXT_DELETE_ID, 0, getMainActivity().getString(getStringId(EStringIDs.EMENU_CTX_DEL))).setOnMenuItemClickListener(this);

        if (mSettingsUICtrl.checkAppFeature(ESetting.FeatureImps)) {
        	boolean accountSmsActive = false;
	        // SMS
	        if(mSettingsUICtrl.getBool(ESetting.Sms)) {
	        	if (contact != null) {
		        	// The SMS item needs the SMS setting, a resolvable contact and at least one
		        	// active SIP account with SMS enabled.
		        	accountSmsActive = (!getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getActiveAccountsWithEnabledSMS(EAccountType.Sip).isEmpty());
		        	if (accountSmsActive) {
				        menu.add(0, CONTEXT_SEND_SMS_ID, 0, getMainActivity().getString(getStringId(EStringIDs.EMENU_CTX_SEND_SMS))).setOnMenuItemClickListener(this);	   
			        }
	        	}
	        }
	
	        // IM & Presence
	        if(mSettingsUICtrl.getBool(ESetting.ImPresence)) {
	            //IM
	            if (contact != null) {
	                // The IM item needs the IM & presence setting and a contact with a non-empty
	                // extension, since that extension becomes the IM peer.
	                if (!TextUtils.isEmpty(contact.getExtension())) {
						menu.add(0, CONTEXT_SEND_IM_ID, 0, getMainActivity().getString(getStringId(EStringIDs.EMENU_CTX_SEND_IM))).setOnMenuItemClickListener(this);
					}
	            }
	        }
        }        
	}

	/**
	 * Any failure while building the adapter is logged and rethrown unchecked, which aborts
	 * construction of the screen.
	 */
	protected BriaContactsListAdapter createAdapter() {
		try {
			return new BriaContactsListAdapter(getMainActivity(), this);
		} catch (Exception e) {
			Log.e(LOG_TAG, "caught exception #09");
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void onDestroy() {
		if (getMainActivity() != null) {
			// The cursor-loaded flag is cleared first, so a later refreshEmptyView on another
			// screen shows the loading state until data is reloaded.
			getContactUICtrl().setCursorLoaded(false);
			getMainActivity().getUIController().getSettingsUICBase().getObservable().detachObserver(this);
			getMainActivity().getUIController().getContactsUICBase().getObservable().detachObserver(this);
			getMainActivity().getUIController().getAccountsUICBase().getObservable().detachObserver(this);
			getMainActivity().getUIController().getBuddyUICBase().getObservable().detachObserver(this);
			// NAB sync is detached under the same feature check the constructor used to attach it,
			// which keeps the attach and detach sets matched.
			if(mSettingsUICtrl.getBool(ESetting.FeatureRogersNabSync)) {
				getMainActivity().getUIController().getNabSyncUICBase().getObservable().detachObserver(this);
			}
		}
		
		try {
			if(mCurAdapter != null){
				mCurAdapter.emptyList();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "caught exception #11");
			throw new RuntimeException(e);
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
		if(mSettingsUICtrl.genbandEnabled()) {
			// When Genband is enabled, each friend is logged as a line joined with ":" in the
			// order first name, last name, name, primary contact, type, then status. The status
			// becomes ":null" when the presence or its status is missing.
			String friendsList = ">>>>>>> Friend list state:";
			IGenbandContactUICtrlEvents genbandContactUICtrl = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
			List<GenbandContactDataObject> friends = genbandContactUICtrl.getFriendsList();
			for(GenbandContactDataObject friend : friends) {
				friendsList += "\n" + friend.getFirstName() + ":" + 
									  friend.getLastName() + ":" + 
									  friend.getName() + ":" + 
									  friend.getPrimaryContact() + ":" + 
									  friend.getType() + 
									  ((friend.getPresence() == null || friend.getPresence().getStatus() == null) ? ":null" : (":" + friend.getPresence().getStatus().getString()));
			}
			Log.d(LOG_TAG, friendsList);
		}
		
		ContactFullInfo contact = getContactData(position);
		if (contact != null) {

			// The chosen contact is handed to the contacts controller before the screen switch,
			// because the details screen reads it from there.
			getContactUICtrl().setContactForScreens(contact);
		
			// A Genband contacts screen opens details in the Genband view type, and every other
			// screen opens the regular one.
			if (getScreen() == EScreen.GBAllContacts){
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), ContactDetailsScreen.ContactViewScreenType.Genband));
			}
			else{
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), ContactDetailsScreen.ContactViewScreenType.Regular));
			}
		} else {
			Log.d(LOG_TAG, "Contact is null, likely deleted and the list has not updated do not show a blank contact screen");
		}
		if (getSearchBox() != null) {
			getSearchBox().setText("");
		}
		getMainActivity().forceHideKeyboard();
		mItemIndexSelected = position;
	}
	

	/**
	 * Returns the visibility of the filter bar for this contact list screen.
	 */
	protected abstract int updateFilterVisibilities();

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		final boolean result;
		boolean callKeyGroupCond = (keyCode == KeyEvent.KEYCODE_SEARCH || (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 1));
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!TextUtils.isEmpty(getContactUICtrl().getSearchString())) {
				getContactUICtrl().setSearchString("");
				if (getSearchBox() != null) {
					getSearchBox().setText("");
				}
				return true;
			}
		} else if (callKeyGroupCond) {
			if(getSearchBox() != null){
				getSearchBox().requestFocus();
			}
			return true;
		}
		result = super.onKeyDown(keyCode, event);
		return result;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		ContactFullInfo contact = null;
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = menuInfo.position;
		int contactId = -1;
		try {
			contact = getContactData(position);
			mItemIndexSelected = position;
			if (contact != null) {
				contactId = contact.getId();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "caught exception #19");
			throw new RuntimeException(e);
		}
		boolean ret = false;
		
		switch (item.getItemId()) {
			// Contact view/edit
			case CONTEXT_VIEW_ID: {
				getContactUICtrl().setContactForScreens(contact);
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ViewContacts);
				mItemIndexSelected = position;
				ret = true;
				break;
			}
			case CONTEXT_EDIT_ID: {			
				getContactUICtrl().setContactForScreens(contact);
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ContactEditScreen);
				mItemIndexSelected = position;
				ret = true;
				break;
			}
			case CONTEXT_DELETE_ID: {
				// without elevated search the placeholder header shifts adapter positions by one
				AlertDialog removeDlg = createDeleteContactDialog(contactId, getUseElevatedSearch() ? position : position - 1);
				
				getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(removeDlg);
				
				ret = true;
				break;
			}
			// SMS & IM
			case CONTEXT_SEND_SMS_ID: {
				mContactIdSelected = contactId;
				Account account = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
				 // SMS goes through the primary account, and only when it is registered. Otherwise
				 // a toast is shown. The session is started as an SMS type with a fixed peer
				 // string, then tagged with the contact id and display name and stored as the last
				 // IM session before the SMS screen opens.
				 if (account != null && account.isRegistered()) {				
					String sUser = account.getStr(EAccSetting.Nickname);
					
					final ImSession imSession;
				
					imSession = getMainActivity().getUIController().getImUICBase().getUICtrlEvents().startImSession(sUser, "#SMS_SESSION#", ImSession.ESessionType.eSMS);
				
					if (imSession != null) {
						String sPeer = getContactUICtrl().getDisplayName(mContactIdSelected);
						imSession.setContactId(mContactIdSelected);
						imSession.setNickname(sPeer);
						getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(imSession);
						getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSmsScreen);
					}
				} else {
					CustomToast.makeCustText(getMainActivity(), LocalString.getStr(com.google.android.gms.R.string.tNoBuddiesToastAccountsSMS), Toast.LENGTH_SHORT).show();
				}
				ret = true;
				break;
			}
			case CONTEXT_SEND_IM_ID: {
				if (contact != null) {
					final IAccountsUiCtrlActions accountUICtrl = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
					// The contact's own account is preferred. If it is missing, unregistered or
					// lacks IM & presence, the first active IM account for the contact's domain is
					// tried. The combined check below then decides between starting a session and
					// showing the no-account toast.
					Account account = accountUICtrl.getAccount(contact.getAccountId());
					if (account == null || !account.isRegistered() || !account.getBool(EAccSetting.IsIMPresence)) {
						if (contact.getDomain() != null) {
							List<Account> accounts = accountUICtrl.getActiveImAccountsForDomain(contact.getDomain());
							if (accounts.size() != 0) {
								account = accounts.get(0);
							}
						}
					}
					if ((account != null) && account.isRegistered() && account.getBool(EAccSetting.IsIMPresence)) {
						String extension = contact.getExtensionWithDomain();
						String contactName = contact.getDisplayNameForUI();
						
						// An empty extension-with-domain cannot address an IM peer, so a toast
						// replaces the session.
						if (!TextUtils.isEmpty(extension)) {
								
						final ImSession session = getMainActivity().getUIController().getImUICBase().getUICtrlEvents().startImSession(account.getStr(EAccSetting.Nickname), extension, ImSession.ESessionType.eIM);
						if (session != null) {
						session.setNickname(contactName);
						session.setContactId(contact.getId());
						getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(session);
						getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
						}
						} else {
							CustomToast.makeCustText(getMainActivity(), com.google.android.gms.R.string.tNoExtensionSelected, Toast.LENGTH_LONG).show();
						}
					} else {
						CustomToast.makeCustText(getMainActivity(), com.google.android.gms.R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
					}
				}
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Builds the delete confirmation. It receives the contact id, which is -1 if none resolved,
	 * and the position already corrected for the placeholder header.
	 */
	protected abstract AlertDialog createDeleteContactDialog(int contactId, final int adapterPosition);

	@Override
	public void onSettingsChanged(Set<ESetting> value) {
		showHideBuddyList();
		if(value.contains(ESetting.ImPresence)) {
			mCurAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onStart() {

		super.onStart();

		// Builds the groups label as the prefix followed by a comma-separated list, with a null
		// group shown as the all-contacts name. For groups [null, Work] the text grows to "prefix:
		// all, Work, " and then loses its last two characters. With no groups it loses the ": ",
		// leaving just the prefix.
		final String unknown = getMainActivity().getString(com.google.android.gms.R.string.tContactGroups) + ": ";
		String groups = unknown;

		showHideBuddyList();
		Utils.applyFontsToAllChildViews(mContactListIndex, false);
		mContactList.setEmptyView(mListEmptyView);
		if(getSearchBox() != null && getSearchBox().getText() != null){
			// The adapter's filter size is a static value set from the current search text length
			// before the list refreshes.
			BriaContactsListAdapter.setFilterSize(getSearchBox().getText().length());
		}
		
		for (String s : getMainActivity().getController().getContactsCtrl().getEvents().getGroupsForDisplay()) {
			if(s == null){
				groups += getMainActivity().getString(com.google.android.gms.R.string.tAllContactsGroup) + ", ";
			}
			else{
				groups += s + ", ";
			}
			
			mCurAdapter.refreshData();
		}
		
		mGroupsTextView.setText(groups.substring(0, groups.length() - 2));
        
	}

	@Override
	protected void onStop() {
		// Drops any pending index-letter build so it cannot run against a stopped screen.
		mUiThread.removeCallbacksAndMessages(null);
		super.onStop();
	}
	
	@Override
	public void searchContacts(CharSequence toSearch) {
	}
	
	/**
	 * Sets the box text and puts the cursor after it. The selection index is the text length, so
	 * it always lies inside the new text.
	 */
	public void searchContactsGlobal(CharSequence text){
		if (getSearchBox() != null) {
			getSearchBox().setText(text);
			getSearchBox().setSelection(text.length());
		}
	}

	@Override
	public void onContactListChanged() {
		new Handler().post(new Runnable() {		
			@Override
			public void run() {
				Log.d(LOG_TAG, "onContactListChanged() called");
				mCurAdapter.refreshData();
				mCurAdapter.refillList();
				mCurAdapter.getFilter().filter(getSearchBox().getText().toString().trim());
				if (getContactUICtrl().areAllContactSentToUi() && mCurAdapter.getCount() > 0) {
					if ((getSearchBox() != null && !TextUtils.isEmpty(getSearchBox().getText().toString())) || !TextUtils.isEmpty(getContactUICtrl().getSearchString())) {
						if (mSearchHandler == null && !getUseElevatedSearch()) {
							mSearchHandler = new SearchControlHandler(getSearchLayout(), mContactList, getMainActivity());
						}
					
						// Index letters are built only above API level 10. They are built 500 ms
						// later because setupIndexLetters sizes them from the measured parent
						// height.
						if (Utils.getApiLevel() > 10){
							mContactListIndex.setVisibility(View.VISIBLE);
							mUiThread.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									setupIndexLetters();
								}
							}, 500);
											
						}
						refreshEmptyView();
					}
				} else {
					mContactListIndex.removeAllViews();
					mContactListIndex.setVisibility(View.GONE);
				}
			}
		});
			
	}
	
	@Override
	public void onContactDeleted() {
		// Reloads adapter data and re-evaluates the empty, progress and add-contact views after a
		// deletion.
		Log.d(LOG_TAG, "onContactDeleted() Called");
		mCurAdapter.refreshData();
		refreshEmptyView();
	}
	
	/**
	 * Presence and note changes only need rows redrawn, not data reloaded. An exception is
	 * rethrown unchecked.
	 */
	@Override
	public void onBuddyListUpdated() {
		try {			
			mCurAdapter.notifyDataSetChanged();			
		} catch (Exception e) {
			Log.e(LOG_TAG, "caught exception #15");
			throw new RuntimeException(e);
		}
	}

	/**
	 * Shows and rebuilds the side index, using the same delayed build as onContactListChanged but
	 * without its data conditions. The search handler is created only once, and only without
	 * elevated search.
	 */
	public void refreshGUIIndexer() {
		if (mSearchHandler == null && getMainActivity() != null && !getUseElevatedSearch()) {
			mSearchHandler = new SearchControlHandler(getSearchLayout(), mContactList, getMainActivity());
		}
		if (Utils.getApiLevel() > 10) {
			mContactListIndex.setVisibility(View.VISIBLE);
			mUiThread.postDelayed(new Runnable() {
				@Override
				public void run() {
					setupIndexLetters();
				}
			}, 500);
		}
	}

	/**
	 * Moves the list to a position only when it lies within the adapter's count. This makes the -1
	 * default a no-op, as is any stale position from before the list shrank.
	 */
	public void repositionList(int position) {
		Log.d(LOG_TAG, "rePosition() - " + position);
		
		if ((mContactList != null) && (mContactList.getAdapter() != null)) { 
			if ((position > -1) && (position < mContactList.getAdapter().getCount())) {
				mContactList.setSelection(position);
			}
        }
	}

	public ListView getList() {
		return mContactList;
	}

	public void setReloadPhotos(boolean reloadPhotos) {
		Log.d(LOG_TAG, "reloadPhotos: " + reloadPhotos);
		mCurAdapter.setReloadPhotos(reloadPhotos);
	}
	
	/**
	 * Chooses between the loading state and the loaded state. Before the cursor loads, the empty
	 * text, add button and non-elevated search bar are hidden, and the spinner shows only if there
	 * are no rows yet. Once loaded, the spinner hides. An empty list shows "no matches" when a
	 * search or group selection exists. With no search and no group, the add-contact button
	 * replaces the empty text.
	 */
	public void refreshEmptyView() {
		Log.d(LOG_TAG, "refreshEmptyView() called");
		
		if((!getContactUICtrl().isCursorLoaded())){
			mListEmptyView.setText("");
			mListEmptyView.setVisibility(View.GONE);
			mListEmptyAddContact.setVisibility(View.GONE);
			
			if (!getUseElevatedSearch()){
				getSearchLayout().setVisibility(View.GONE);
			}
			
			if(mCurAdapter.getCount() < 1){
				mProgress.setVisibility(View.VISIBLE);
			}
		}
		else{
			String filterString = null;
			
			// A missing search box counts as an empty search, so filterString is never null below.
			if((getSearchBox() == null)){
				filterString = "";
			}
			else{
				filterString = getSearchBox().getText().toString().trim();
			}
			
			// with no search text and no group selected, assume no search was done
			ArrayList<String> groups = getContactUICtrl().getGroupsForDisplay();
			
			if(filterString.isEmpty() && (groups == null || groups.isEmpty())){
				mListEmptyView.setText("");
	 		}
			else{
				mListEmptyView.setText(com.google.android.gms.R.string.cl_warning_no_matches);
			}
			
			mProgress.setVisibility(View.GONE);
			
			// With rows present, the non-elevated search bar stays visible. With no rows, it stays
			// visible only while a search or group filter exists, so the user can still clear it.
			if(mCurAdapter.getCount() > 0){
				mListEmptyView.setVisibility(View.GONE);
				if (!getUseElevatedSearch()){
					getSearchLayout().setVisibility(View.VISIBLE);
				}
			}
			else{
				mListEmptyView.setVisibility(View.VISIBLE);
				if (!getUseElevatedSearch()){
					if(filterString.isEmpty() && (groups == null || groups.isEmpty())){
						getSearchLayout().setVisibility(View.GONE);
					}
					else{
						getSearchLayout().setVisibility(View.VISIBLE);
					}
				}
			}
			
			mListEmptyAddContact.setVisibility(View.GONE);

			if(filterString.isEmpty() && mListEmptyView.getVisibility() == View.VISIBLE && (groups == null || groups.isEmpty())){
				mListEmptyView.setVisibility(View.GONE);

				mListEmptyAddContact.setVisibility(View.VISIBLE);
				mListEmptyAddContact.setOnClickListener(this);
			}
		}
		
		
	}

	/**
	 * Subclasses return their row holder type, and the generic result lets callers use it without
	 * a cast.
	 */
	protected abstract <T extends ContactsListItemViews> T createItemViews();

	@Override
	protected int getLayoutResourceId() {
		return getResourceID(ERscIDs.EListView);
	}

	protected abstract void managePresence(ContactsListItemViews views, int contactId);
	
	@Override
	protected BaseAdapter getCurrentAdapter() {
		return mCurAdapter;
	}
	
	/**
	 * Tag used for this class's own error logging in getStringId.
	 */
	protected abstract String getLogTag();
	
	/*
	 * Switches the screen to the elevated search bar and drops the list's placeholder header.
	 */
	protected void initElevatedSearch(){
		// Switches the base class's search references to the elevated views and reconfigures them.
		// The placeholder header is removed because it only offsets the non-elevated bar, which
		// also drops the one-position shift the delete case corrects for.
		setUseElevatedSearch(true);
		setSearchLayout(mSearchLayout);
		setSearchBox(mSearchBox);
		setSearchClose(mSearchBack);
		setSearchClear(mSearchClear);
		configureSearchView();
				
		if (mContactList != null) {
			mContactList.removeHeaderView(mPlaceholderView);
		}
	}
	
	@Override
	protected void mapColoringViews() {
		// Adds colour mappings for the search, groups and sync views on top of the base class
		// mappings.
		super.mapColoringViews();

		addColorViewMapping(R.id.search_box_groups_layout, null, ESetting.ColorAuxNavBar);
		addColorViewMapping(R.id.search_box_groups_tv, null, ESetting.ColorAuxNavBar, ColoringHelper.EColoringMode.Inverse);
		addColorViewMapping(R.id.search_box_groups_tv, null, ESetting.ColorAuxNavBar);
		addColorViewMapping(R.id.search_box_arrow, null, ESetting.ColorAuxNavBar, ColoringHelper.EColoringMode.Inverse);
		addColorViewMapping(R.id.search_box_search_bar, null, ESetting.ColorSearchBar);
		addColorViewMapping(R.id.sync_contacts, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
	}

	/**
	 * Re-enables the sync button and stops its animation on every completion. The failure dialog
	 * includes the reason in parentheses and appears only when this screen started the sync. The
	 * flag is then reset.
	 */
	public void onSyncComplete(boolean success, String failReason) {
		mSyncContactsBtn.setEnabled(true);
		mSyncContactsBtn.clearAnimation();
		
		if(mContactSyncStarted && !success) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
			
			builder.setTitle(LocalString.getStr(com.google.android.gms.R.string.tNabSyncFailedDlgTitle))
			       .setMessage(LocalString.getStr(com.google.android.gms.R.string.tNabSyncFailedDlgDescr) + "\n" + "(" + failReason  + ")" )
			       .setCancelable(true)
			       .setPositiveButton(LocalString.getStr(com.google.android.gms.R.string.tOk), null);
			
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		mContactSyncStarted = false;
	}

	public void onSyncStarted() {
        // The button is disabled and combined with a fixed 0.5 alpha, kept by fillAfter, and an
        // endlessly repeating rotation. This lasts until onSyncComplete clears the animation.
        mSyncContactsBtn.setEnabled(false);
        
        AnimationSet animation = new AnimationSet(false);
        AlphaAnimation changeAlpha = new AlphaAnimation(0.5f, 0.5f);
        changeAlpha.setFillAfter(true);
        animation.addAnimation(changeAlpha);        
        Animation rotate = AnimationUtils.loadAnimation(getMainActivity(), R.anim.rotate);
        rotate.setRepeatCount(Animation.INFINITE);
        animation.addAnimation(rotate);
        mSyncContactsBtn.startAnimation(animation);        
	}
	
	protected void handleContactSyncRequest() {
		// Sync proceeds when Wi-Fi is connected or when the Wi-Fi-only setting is off. Otherwise
		// only an explanatory dialog is shown.
		if(Utils.isWifiConnected() || !mSettingsUICtrl.getBool(ESetting.NabSyncAllowWifiOnly)) {
			final SharedPreferences prefs = Factories.getIOFactory().getDefaultSharedPreferences(getMainActivity().getApplicationContext());
			boolean manualSyncDialogShown 
					= prefs.getBoolean("NabSync_ManualSyncDialogShown", false);
			
			// The first manual sync asks for confirmation. Answering yes stores the preference
			// flag and starts the sync, so later requests start directly. Answering no only
			// cancels the dialog, and the question is asked again next time.
			if(manualSyncDialogShown) {
				mContactSyncStarted = true;
				getMainActivity().getUIController().getNabSyncUICBase().getUICtrlEvents().syncContacts(NabSyncController.NabSyncTrigger.MANUAL);
			}
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
				
				builder.setMessage(LocalString.getStr(com.google.android.gms.R.string.tNabSyncManualDlgDescr))
				       .setCancelable(false)
				       .setPositiveButton(LocalString.getStr(com.google.android.gms.R.string.tYes), new DialogInterface.OnClickListener() {
					           @Override
					           public void onClick(DialogInterface dialog, int id) {
	
					        	   SharedPreferences.Editor editor = prefs.edit();
					        	   editor.putBoolean("NabSync_ManualSyncDialogShown", true);
					        	   editor.apply();
					        	   mContactSyncStarted = true;
					        	   getMainActivity().getUIController().getNabSyncUICBase().getUICtrlEvents().syncContacts(NabSyncController.NabSyncTrigger.MANUAL);
					           }
				       })
				       .setNegativeButton(LocalString.getStr(com.google.android.gms.R.string.tNo), new DialogInterface.OnClickListener() {
					           @Override
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.cancel();
					           }
				       });
				builder.setTitle(LocalString.getStr(com.google.android.gms.R.string.tNabSyncManualDlgTitle));
				builder.setIcon(R.drawable.icon);
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
			
			builder.setTitle(LocalString.getStr(com.google.android.gms.R.string.tNabSyncNoWifiDlgTitle))
			       .setMessage(LocalString.getStr(com.google.android.gms.R.string.tNabSyncNoWifiDlgDescr))
			       .setCancelable(true)
			       .setPositiveButton(LocalString.getStr(com.google.android.gms.R.string.tOk), null);
			
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	@Override
	protected void onCreate() {
		// The empty-view state is set before the adapter is bound, so the spinner or empty text is
		// correct from the first frame.
		super.onCreate();
		Log.d(LOG_TAG, "showScreen()");
		refreshEmptyView();
		try {
			mPlaceholderView = new View(getMainActivity());
			int headerHeight;
			
			// The header height matches the overlaid bar, which is the taller search area when
			// contact groups are enabled and the filter bar otherwise. The empty view gets the
			// same top margin so it is not hidden under that bar.
			if (mSettingsUICtrl.getBool(ESetting.FeatureContactGroups)) {
				headerHeight = getMainActivity().getResources().getDimensionPixelSize(R.dimen.searchAreaItemHeight);
			} else {
				headerHeight = getMainActivity().getResources().getDimensionPixelSize(R.dimen.filterBarHeight);
			}
			
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, headerHeight, 0, 0);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			
			mListEmptyView.setLayoutParams(layoutParams);
			mPlaceholderView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
			if(!getUseElevatedSearch()){
				// The header is added with null data and as not selectable, before setAdapter,
				// because ListView requires headers to be added before the adapter is set on older
				// platform versions.
				mContactList.addHeaderView(mPlaceholderView, null, false);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "caught exception #12");
		}
		
		try {
			mContactList.setAdapter(mCurAdapter);
			// force updating contact list
			if (mCurAdapter.getCount() == 0) {
				if (!getContactUICtrl().isUpdateInProgress()) {
					getContactUICtrl().updateContactsInBackground();
				}
			}
			
		} catch (Exception e) {
			Log.e(LOG_TAG, "caught exception #m12");
			throw new RuntimeException(e);
		}
		
		mContactList.setOnItemClickListener(this);
		// The saved position is restored once and then cleared, so the next open starts from the
		// top unless a row is clicked again.
		repositionList(mItemIndexSelected);
		mItemIndexSelected = -1;

		mContactList.setOnCreateContextMenuListener(this);
	}

}
