/*
 * Lets the user create or edit a local contact. onCreate fills the name, company, email, SIP
 * address, extension button and phone rows (through EditContactAdapter) from the contact the
 * contacts UI controller hands over, and collectScreenData reads them back into a ContactFullInfo
 * along with a validation result. Back or discard leads to handleSaveContact or cancelEdit. Saving
 * compares the form against the stored data, may ask about an existing buddy, then saves through
 * the contacts controller and adds or removes the matching buddy. Unsaved input survives a stop
 * and recreate: onStop stores it in a ScreenState, and loadSavedScreenState, which onCreate runs
 * first, hands it back as the contact for screens and keeps the dialog flags for
 * restoreSavedDialogs.
 */
package com.lanvino.voip.ui.contacts.all;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.phone.PhoneNumberUtils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.base.ScreenManager;
import com.lanvino.voip.ui.contacts.base.ContactBaseScreen;
import com.lanvino.voip.ui.contacts.base.EValidationResult;
import com.lanvino.voip.ui.contacts.base.interfaces.IAccountSelectedObserver;
import com.lanvino.voip.ui.contacts.base.interfaces.IContactPhotoOptionChooseCallback;
import com.lanvino.voip.ui.contacts.base.interfaces.IIMPresenceExtensionChooseCallback;
import com.lanvino.voip.ui.contacts.helpers.ExtensionDialogChooser;
import com.lanvino.voip.ui.contacts.helpers.PhotoChooseType;
import com.lanvino.voip.ui.contacts.helpers.PhotoDialogChooser;
import com.lanvino.voip.ui.contacts.helpers.SelectAccountDialog;
import com.lanvino.voip.ui.contacts.wrappers.EditContactWrapper;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.image.IImageUICtrlObserver;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own click listener for the photo and extension button, as the account selection
 * observer, as the photo option and extension choice callback, and as the image controller
 * observer. The softphone callbacks at the end keep the extension button in step with edits to
 * extension-typed phone rows.
 */
public class ContactEditScreen extends ContactBaseScreen 
									implements View.OnClickListener,
											   IAccountSelectedObserver,
											   IContactPhotoOptionChooseCallback,
											   IIMPresenceExtensionChooseCallback,
											   IImageUICtrlObserver
												{
	private final static String LOG_TAG = ContactEditScreen.class.getSimpleName();
	
	/**
	 * Decides whether the adapter treats the phone list as SIP buddy entries, through assignData's
	 * flag. It is taken from the contacts controller in onCreate and written into the saved state.
	 */
	private ContactEditScreenType mContactType = ContactEditScreenType.NORMAL;
	private EditContactAdapter mAdapter;
	private SelectAccountDialog mAccSelectDialog;
	private PhotoDialogChooser mPhotoChooser;
	
	/**
	 * Kind of contact being edited. In this class only SIP_BUDDY changes behaviour, through the
	 * adapter's assignData flag.
	 */
	public enum ContactEditScreenType{
		NORMAL,
		SIP_BUDDY,
		GENBAND
	}
	/**
	 * Codes carried by the PhotoChooseType entries offered in onClick and matched again in
	 * onContactPhotoOptionChoosen.
	 */
	private final static int GET_PHOTO_REMOVE_PHOTO = 1;
	private final static int GET_PHOTO_FROM_GALLERY = 2;
	private final static int GET_PHOTO_FROM_CAMERA = 3;

	// request codes for the photo permission and activity results
	private final static int REQUEST_PHOTO_FROM_GALLERY = 210;
	private final static int REQUEST_PHOTO_FROM_CAMERA = 211;

	// sub type marking softphone (extension) entries
	private final static int DIRECTED_BUDDY_SUBTYPE = -999;

	/**
	 * Bitmap of the default avatar. It is compared by equals against the image view's bitmap to
	 * tell whether a real photo is shown, which decides whether "remove" is offered and whether a
	 * photo is stored at all.
	 */
	private Bitmap mDefaultImageDrawable;

	/**
	 * Set when the user picks or removes a photo. It is persisted in the screen state and copied
	 * into the collected data, so a photo is written only when it changed.
	 */
	private boolean mPhotoChanged;
	/**
	 * Key under which the collected, unsaved contact is stored in the ScreenState.
	 */
	private final static String CONTACT_DATA = "ContactFulInfo_ContactEditScreen";
	/**
	 * Contact handed over by the contacts UI controller in onCreate; an id of -1 marks a new
	 * contact. Its id, raw key and type seed every collected copy.
	 */
	private ContactFullInfo mContact;
	
	/**
	 * Container the adapter fills with phone rows. It also supplies the window token used to hide
	 * the keyboard in onStop.
	 */
	private LinearLayout mFakeList;
	private EditContactWrapper mItem;
	/**
	 * Account chosen in the select dialog for buddy contacts, or looked up from the contact's
	 * account id. When set, it overrides the domain-based account choice in collectScreenData and
	 * getExtensionList.
	 */
	private Account mSelectedAccount = null;

	/**
	 * Cleared after a save or cancel, so the onStop that follows does not store the finished edit
	 * as screen state.
	 */
	private boolean mCollectData = true;
	
	private IAccountsUiCtrlActions mAccCtrl;
	private IContactsUICtrlEvents mContactsCtrl;
	private IImageUICtrlActions mImageUiCtrl;
	private ISettingsUiCtrlActions mSettingsCtrl;
	
	/**
	 * True while the duplicate buddy confirmation is open. It is saved in the screen state so that
	 * onCreate can rerun handleSaveContact, which shows the dialog again after recreation.
	 */
	private boolean mDuplicateBuddyDialogShown = false;
	/**
	 * State loaded before the adapter exists. It is kept until onCreate has assigned the phone
	 * list, then used to reopen the phone type dialogs and cleared.
	 */
	private ScreenStateStorage.ScreenState mDialogState;

	@Override
	protected int getLayoutResourceId() 
	{
		return R.layout.contact_edit_screen;
	}

	@Override
	protected void mapColoringViews() 
	{
		super.mapColoringViews();
		
		addColorViewMapping(R.id.contact_edit_phone_add,		null,	ESetting.ColorBrandDefault);
	}

	@Override
	public EScreenGroup getScreenGroup() 
	{
		return EScreenGroup.Contact;
	}
	
	@Override
	public EScreen getScreen() {
		return EScreen.ContactEditScreen;
	}
	
	private ISettingsUiCtrlActions getSettingsCtrl(){
		return mSettingsCtrl;
	}

	@Override
	protected void searchContacts(CharSequence charSequence) 
	{
		//Cannot search while editing the contact
	}
	
	@Override
	protected BaseAdapter getCurrentAdapter()
	{
		return null;
	}
	
	/**
	 * Resolves the four UI controllers and registers as image observer; only onDestroy undoes the
	 * registration.
	 */
	public ContactEditScreen(MainActivity activity) 
	{
		super(activity);
		mAccCtrl = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
		mContactsCtrl = getMainActivity().getUIController().getContactsUICBase().getUICtrlEvents();
		mImageUiCtrl = getMainActivity().getUIController().getImageUICBase().getUICtrlEvents();
		mSettingsCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		getMainActivity().getUIController().getImageUICBase().getObservable().attachObserver(this);
				
		mFakeList = (LinearLayout) getScreenLayout().findViewById(R.id.contact_edit_phones_container);
		mItem = new EditContactWrapper(getScreenLayout());

		mItem.getContactImage().setOnClickListener(this);
		// The cast assumes the avatar resource decodes to a BitmapDrawable; if it is null,
		// mDefaultImageDrawable stays null.
		Drawable d = getMainActivity().getResources().getDrawable(R.drawable.default_avatar); 
		if(d != null){
			mDefaultImageDrawable = ((BitmapDrawable)d).getBitmap();
		}
		mPhotoChanged = false;
	}
	
	@Override
	protected void onCreate()
	{
		super.onCreate();
		
		// Must run before getContactForScreens. It may replace the controller's contact with the
		// unsaved copy from an earlier stop, and it sets mDialogState and
		// mDuplicateBuddyDialogShown.
		loadSavedScreenState();
		mContact = getContactUICtrl().getContactForScreens();
		
		mAdapter = new EditContactAdapter(getMainActivity(),mFakeList, this, mContact);
		TextView title = (TextView) mToolbar.findViewById(R.id.screen_toolbar_title);
		// A null contact or an id of -1 gets the "add contact" title.
		if(mContact == null || mContact.getId() == -1){
			title.setText(com.google.android.gms.R.string.tAddContact);
		} else{
			title.setText(com.google.android.gms.R.string.tContactEditTitle);
		}
		ScreenStateStorage.ScreenKey key = getScreenKey();
		ArrayList<Object> screenInstanceIds = key.getScreenInstanceId();
		
		// The screen key's first instance id may carry a ContactEditScreenType; the controller's
		// type assigned on the next line takes precedence.
		if (screenInstanceIds != null && !screenInstanceIds.isEmpty() && screenInstanceIds.get(0) instanceof ContactEditScreenType){
			mContactType = (ContactEditScreenType) screenInstanceIds.get(0);
		}
		
		mContactType = mContactsCtrl.getContactType();
				
		if(mContact == null){
			Log.e(LOG_TAG, "mContact is NULL");
		} else {
			Bitmap photo = null;
			// A changed photo lives in the small photo field, which collectScreenData sets; an
			// unchanged one is loaded at full size.
			if(mContact.isPhotoChanged()){
				photo = mContact.getPhoto(); //get small photo
			} else {
				photo = mContact.getLargePhoto();
			}
			
			if(photo == null){
				mItem.getContactImage().setImageBitmap(mDefaultImageDrawable); //set default photo, if there is no photo in contact
			} else {
				mItem.getContactImage().setImageBitmap(photo);
			}
			
			
			mItem.getFirstName().setText(mContact.getFirstName());
			mItem.getLastName().setText(mContact.getLastName());
			
			// For a new contact that has only a display name, the name is split at the first
			// space: "Ann Marie Lee" gives first name "Ann" and last name "Marie Lee".
			if(mContact.getId() == -1 && !TextUtils.isEmpty(mContact.getDisplayName())){
				String[] name = mContact.getDisplayName().split(" ", 2);
				mItem.getFirstName().setText(name[0]);
				if(name.length >= 2){
					mItem.getLastName().setText(name[1]);
				}
			}
			mItem.getCompany().setText(mContact.getCompany());
			
			
			
			// The SIP address row is shown only when the branding key "ContactSipAddress" is
			// Enabled and the API level 9 check passes. collectScreenData reads the field under
			// the same API check.
			IGuiKey guiKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("ContactSipAddress");
			EGuiVisibility visibility = ClientConfig.get().getGuiVisibility(guiKey);
						
			mItem.getSipAddress().setText(mContact.getSipAddress());
			if(Utils.isCompatible(9) && visibility != null && visibility == EGuiVisibility.Enabled){
					mItem.getSipAddressContainer().setVisibility(View.VISIBLE);
					mItem.getSipAddress().setVisibility(View.VISIBLE);
			} else {
					mItem.getSipAddressContainer().setVisibility(View.GONE);
					mItem.getSipAddress().setVisibility(View.GONE);
			}
			
			mItem.getEmail().setText(mContact.getEmail());
			
			// The adapter gets the regular numbers (main type ePhoneNumber) followed by the
			// softphone entries; phones with other main types are left out.
			ArrayList<PhoneNumber> subtypes = new ArrayList<PhoneNumber>();
			for (PhoneNumber pn : mContact.getPhones())
			{
				if(pn.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber){
					subtypes.add(pn);
				}
			}
			
			for(PhoneNumber pn : mContact.getSoftphones()){
				subtypes.add(pn);
			}
			
			mItem.getExtensionButton().setText(mContact.getExtensionWithDomain()); 
			mItem.getExtensionButton().setOnClickListener(this);

			setExtensionVisibility();
			// Dialogs can only be restored after assignData, because they refer to a phone row by
			// its position.
			mAdapter.assignData(subtypes,mContactType == ContactEditScreenType.SIP_BUDDY);
			if(mDialogState != null){
				restoreSavedDialogs(mDialogState);
				mDialogState = null;
			}
			
			mItem.getAddPhoneButton().setOnClickListener(mAdapter);
			getScreenLayout().clearFocus();
			
			// Buddy contacts must pick an account first. Cancelling that dialog ends the edit
			// through onAccountSelectionCanceled.
			if(mContact.isBuddyContact()){
				mAccSelectDialog = new SelectAccountDialog(getMainActivity(), this);
				mAccSelectDialog.show();
			} else {
				if(!TextUtils.isEmpty(mContact.getAccountId())){
					mSelectedAccount = mAccCtrl.getAccount(mContact.getAccountId());
				}
			}
			// Reopens the duplicate buddy confirmation that was open when the screen stopped, by
			// running the save path again.
			if(mDuplicateBuddyDialogShown){
				handleSaveContact();
			}
		}
	}

	/**
	 * Shows the extension button only when the IM/presence feature is available, its setting is
	 * on, and at least one enabled SIP account has IM presence. The loop stops at the first such
	 * account.
	 */
	private void setExtensionVisibility() {
		boolean found = false;
		if(getSettingsCtrl().checkAppFeature(ESetting.FeatureImps) && getSettingsCtrl().getBool(ESetting.ImPresence)){
			List<Account> sipaccounts = mAccCtrl.getEnabledAccounts(EAccountType.Sip);
			Iterator<Account> iter = sipaccounts.iterator();
			while(iter.hasNext() && !found){
				Account a = iter.next();
				if(a.getBool(EAccSetting.IsIMPresence)){
					found = true;
				}
			}
		}
		mItem.getExtensionButton().setVisibility(found ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Treats null and the empty string as equal, so a field stored as null matches an empty text
	 * box: (null, "") gives true and (null, "a") gives false.
	 */
	private boolean custEquals(String str1, String str2)
	{
		return TextUtils.equals(str1, str2) ||
				(str1 == null && str2 != null && str2.equals("")) ||
				(str2 == null && str1 != null && str1.equals(""));
	}
	/**
	 * Decides whether the edit changed anything. Both null or the same reference gives true, and
	 * exactly one null gives false. Otherwise it compares the names, company, email and extension,
	 * then either photo-changed flag, then phones and softphones position by position (main type,
	 * sub type, number, extension flag), and last the SIP address. Because rows are compared by
	 * position, a reordered list counts as a change.
	 */
	private boolean equalContactInfo(ContactFullInfo contact1, ContactFullInfo contact2){
		boolean result = false;
		if(contact1 == contact2){
			result = true;
		} else if(contact1 == null || contact2 == null){
			result = false;
		} else if(
				!custEquals(contact1.getFirstName(), contact2.getFirstName()) ||
				!custEquals(contact1.getLastName(), contact2.getLastName()) ||
				!custEquals(contact1.getCompany(), contact2.getCompany()) ||
				!custEquals(contact1.getEmail(), contact2.getEmail()) ||
				!custEquals(contact1.getExtension(), contact2.getExtension()) ||
				contact1.isPhotoChanged() || contact2.isPhotoChanged() 
				){
			result = false;
		} else {
			List<PhoneNumber> phones1 = contact1.getPhones();
			List<PhoneNumber> phones2 = contact2.getPhones();
			if(phones1.size() != phones2.size()){
				result = false;
			} else {
				result = true;
				outer:for(int i = 0; i < phones1.size(); i++){
					if(phones1.get(i).getMainType() 			!= phones2.get(i).getMainType() ||
					   phones1.get(i).getSubType() 				!= phones2.get(i).getSubType() ||
					   !custEquals(phones1.get(i).getNumber(), phones2.get(i).getNumber()) ||
					   phones1.get(i).isExtension() 			!= phones2.get(i).isExtension())
					{
						result = false;
						break outer;
					}
				}
				if(result){
					List<PhoneNumber> softphones1 = contact1.getSoftphones();
					List<PhoneNumber> softphones2 = contact2.getSoftphones();
					if(softphones1.size() != softphones2.size()){
						result = false;
					} else {
						outer:for(int i = 0; i < softphones1.size(); i++){
							if(
								softphones1.get(i).getMainType() 			!= softphones2.get(i).getMainType() 		||
								softphones1.get(i).getSubType() 			!= softphones2.get(i).getSubType()			||
								!custEquals(softphones1.get(i).getNumber(), softphones2.get(i).getNumber())		||
								softphones1.get(i).isExtension() 			!= softphones2.get(i).isExtension())
							{
								result = false;
								break outer;
							}
						}
						if(result){
							result = custEquals(contact1.getSipAddress(), contact2.getSipAddress());
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode){
		    // Back saves unless both the first name and the first phone row are empty, in which
		    // case the edit is dropped. get(0) requires the adapter list to hold at least one row.
		    case KeyEvent.KEYCODE_BACK: {
				if(mItem.getFirstName().getText().toString().isEmpty() && mAdapter.getPhoneList().get(0).getNumber().isEmpty()){
					cancelEdit();
				}
				else {
					handleSaveContact();
				}
				result = true;
			} break;
		}
		
		// Keys other than back fall through to the base screen.
		if(!result){			
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()){ 
			case R.id.miContactEditDiscard: cancelEdit(); break;
			case R.id.miContactEditDelete: handleDeleteContact(); break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * Asks for confirmation and, on yes, deletes the contact and removes the buddy for its
	 * extension. It then clears the contact back stack so the deleted contact cannot be reached by
	 * going back.
	 */
	private void handleDeleteContact() 
	{
		INabSyncUICtrlActions nabsyncCtrl = null;
		// The contact sync controller is fetched only when that feature is on; a null here skips
		// the sync after deletion.
		if(mSettingsCtrl.getBool(ESetting.FeatureRogersNabSync)){
			nabsyncCtrl = getMainActivity().getUIController().getNabSyncUICBase().getUICtrlEvents();
		}
		
		final ScreenManager screenMgr = getMainActivity().getScreenManager();
		final INabSyncUICtrlActions finNabsyncCtrl = nabsyncCtrl;
		
		AlertDialog alert = new AlertDialog.Builder(getMainActivity())
				.setMessage(com.google.android.gms.R.string.tAreYouSureDialog)
				.setCancelable(false)
				.setPositiveButton(getMainActivity().getString(android.R.string.yes) , new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Context context = Utils.getContext();

						// Extension and account are looked up after deleteContact reports success.
						// No buddy is removed when the extension lookup returns null.
						if (getContactUICtrl().deleteContact(mContact.getId())) {
							String extension = ContactsDB.get().getExtensionWithDomainForUser(mContact.getId());
							String accountId = ContactsDB.get().getAccountForUser(mContact.getId());
							if(extension != null){								
								getBuddyUICtrl().removeBuddy(accountId, extension);
							}
							
							if(finNabsyncCtrl != null){
								finNabsyncCtrl.syncContacts(NabSyncController.NabSyncTrigger.CONTACTCHANGEINTERNAL);
							}
							screenMgr.getScreenBackStack(EScreenGroup.Contact).clear();
							screenMgr.showScreen(EScreenContainer.DetailsScreen, EScreen.UnifiedContactsScreen, false);
						} else {
							CustomToast.makeCustText(context, com.google.android.gms.R.string.tCannotDeleteContact, Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton(getMainActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).create();
		getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(alert);
	}
	
	/**
	 * Unsaved input is kept through saveScreenState and loadSavedScreenState rather than these
	 * hooks.
	 */
	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState state)
	{ }
	
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state) 
	{ }

	/**
	 * Keeps the extension button in step when an extension-typed phone row is renamed, retyped or
	 * removed. It acts only when the user part on the button equals
	 * Utils.getPartBeforeAtSign(oldName). A null newName, or one ending in "@", clears the button.
	 * Otherwise the new user part is joined with newName's domain if it has one, or else with the
	 * button's current domain.
	 */
	private void changeSoftphone(String oldName, String newName){
		if(mItem.getExtensionButton().getText() != null){
			String name = mItem.getExtensionButton().getText().toString();
			if(!TextUtils.isEmpty(name)){
				// A trailing "@" is stripped first, so "bob@" is treated as "bob" with no domain.
				if(name.lastIndexOf("@") == name.length() - 1){
					name = ContactEditScreen.trimEnd(name, '@');
				}
				String domain ="";
				if(name.contains("@")){
					String[] splitName = name.split("@");
					name = splitName[0];
					domain = splitName[1];
				} 
				
				if(newName != null && newName.contains("@")){
					String[] splitName = newName.split("@");
					if(splitName.length > 1){
						domain = splitName[1];
					}
				}
				if(name.equals(Utils.getPartBeforeAtSign(oldName))){
					if(newName == null || newName.endsWith("@")){
						mItem.getExtensionButton().setText("");
					} else {
						mItem.getExtensionButton().setText(Utils.getPartBeforeAtSign(newName) + "@" + domain);
					}
				}
			}
		}
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// Resizing the window for the keyboard keeps the form fields reachable while editing. The
		// navigation screen is hidden here and shown again in onStop.
		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		NavigationScreen navScreen = (NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		navScreen.hideNavigationScreen();
	}
	
	@Override
	protected void onStop() 
	{
		// The keyboard is hidden before leaving, using the phone container's window token.
		InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mFakeList.getWindowToken(),0);
		
		// State is saved before the dialogs are dismissed, so the isShowing flags read by
		// saveScreenState reflect what the user still saw.
		saveScreenState();
		
		if(mAdapter.getPhoneTypeDialogChooser() != null){
			mAdapter.getPhoneTypeDialogChooser().dismiss();
		}
		
		if(mPhotoChooser != null) {
			mPhotoChooser.dismiss();
		}
		
		if(mAccSelectDialog != null){
			mAccSelectDialog.dismiss();
		}
		
		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		
		NavigationScreen navScreen = (NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		navScreen.showNavigationScreen();
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy(){
		Log.d(LOG_TAG, "onDestroy called");
		// Pairs with the observer registration in the constructor.
		getMainActivity().getUIController().getImageUICBase().getObservable().detachObserver(this);
		super.onDestroy();
	}
	
	/**
	 * Trims whitespace, drops every trailing _char, then trims again. " ab@@ " gives "ab", and
	 * "@@" gives "" once the index runs below zero. changeSoftphone calls it only with a non-empty
	 * name.
	 */
	public static String trimEnd(String _string, char _char) {
		String string = _string.trim();
	    int index = string.length() - 1;

	    while (string.charAt(index) == _char) {
	        if (--index < 0) {
	            return "";
	        }
	    }

	    return string.substring(0, index+1).trim();
	}
	
	/**
	 * Checks the domain after "@" against all SIP accounts, enabled or not. It returns false only
	 * when some account has that domain and none of the accounts with it has IM presence. No
	 * matching account, or any matching IM account, gives true. With nothing after "@", domain
	 * stays null and matches only accounts whose domain setting is null.
	 */
	private boolean isExtensionValid(String extension){
		boolean result = true;
				
		String domain = null;
		if(extension.contains("@")){
			String[] tokens = extension.split("@");
			if(tokens.length > 1){
				domain = tokens[1];
			}
		}
		
		List<Account> sipAccounts = mAccCtrl.getAccounts(EAccountType.Sip);
		result = true;
		Iterator<Account> iter = sipAccounts.iterator();
		outer:while(iter.hasNext() ){
			Account a = iter.next();
			if(TextUtils.equals(a.getStr(EAccSetting.Domain), domain)){
				if(a.getBool(EAccSetting.IsIMPresence)){
					result = true;
					break outer;
				} else {
					result = false;
				}
			}
		}
		return result;
	}
	
	/**
	 * Builds the choices for the extension dialog from the softphone rows currently on screen,
	 * collected into a scratch ContactFullInfo. Each choice is marked with DIRECTED_BUDDY_SUBTYPE.
	 */
	private ArrayList<PhoneNumber> getExtensionList(){
		ArrayList<PhoneNumber> list = new ArrayList<PhoneNumber>();
		
		ContactFullInfo screenContactData = new ContactFullInfo();
		collectScreenData(screenContactData);
		
		// softphones with a domain are added as they are, the others once per IM/presence domain
		for(PhoneNumber softphone : screenContactData.getSoftphones()){
			// fixExtension blanks values that start or end with "@", so such rows offer nothing.
			String extensionStr = fixExtension(softphone.getNumber());
			if(!TextUtils.isEmpty(extensionStr)){
				if(extensionStr.contains("@")){
					if(isExtensionValid(extensionStr)){
						PhoneNumber number = new PhoneNumber();
						number.setNumber(extensionStr);
						number.setSubType(DIRECTED_BUDDY_SUBTYPE);
						list.add(number);
					}
				} else {
					List<Account> accounts;
					if(mSelectedAccount != null){
						accounts = new ArrayList<Account>();
						accounts.add(mSelectedAccount);
					} else {
						accounts = mAccCtrl.getEnabledAccounts(EAccountType.Sip);
					}
	
					if (accounts != null && !accounts.isEmpty()) {
						HashSet<String> domainSet = new HashSet<String>();
						for (Account acc : accounts) {
							if(acc.getBool(EAccSetting.IsIMPresence) && !TextUtils.isEmpty(acc.getStr(EAccSetting.Domain))){
								if(domainSet.contains(acc.getStr(EAccSetting.Domain))){
									continue;
								}
								domainSet.add(acc.getStr(EAccSetting.Domain));
								String fullExtension = String.format("%s@%s", extensionStr, acc.getStr(EAccSetting.Domain));
								
								PhoneNumber number = new PhoneNumber();
								number.setSubType(DIRECTED_BUDDY_SUBTYPE);
								number.setNumber(fullExtension);
								list.add(number);
							}
						}
					}
				}
			}
		}
		
		return list;
	}
	
	private void openExtensionChooser(){
		ArrayList<PhoneNumber> list = getExtensionList();
		new ExtensionDialogChooser(getMainActivity(), list, ContactEditScreen.this).show();
	}
	
	private void openPhotoChooser(ArrayList<PhotoChooseType> list){
		// Any chooser still showing is dismissed before it is replaced, so onStop only needs to
		// dismiss the one held in mPhotoChooser.
		if(mPhotoChooser != null && mPhotoChooser.isShowing()){
			mPhotoChooser.dismiss();
		}
		mPhotoChooser = new PhotoDialogChooser(getMainActivity(), list, this);
		mPhotoChooser.show();
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.contact_edit_presence_extension){
			openExtensionChooser();
		} else if(v.getId() == R.id.contact_edit_contact_image){
			// "Remove photo" is offered only when the image view shows a bitmap other than the
			// default avatar.
			ArrayList<PhotoChooseType> list = new ArrayList<PhotoChooseType>();
			PhotoChooseType removePhoto = new PhotoChooseType(GET_PHOTO_REMOVE_PHOTO, getMainActivity().getResources().getString(com.google.android.gms.R.string.tRemovePhoto));
			Bitmap bm = ((BitmapDrawable)mItem.getContactImage().getDrawable()).getBitmap();
			if(!mDefaultImageDrawable.equals(bm)){
				list.add(removePhoto);
			}
			// Gallery and camera are left out when the build check and the MDM data leakage policy
			// both hold. The list may then hold only the remove entry, or be empty.
			if(Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced()){
				//do nothing
			}
			else{
				list.add(new PhotoChooseType(GET_PHOTO_FROM_GALLERY, getMainActivity().getResources().getString(com.google.android.gms.R.string.tGallery)));
				list.add(new PhotoChooseType(GET_PHOTO_FROM_CAMERA, getMainActivity().getResources().getString(com.google.android.gms.R.string.tCamera)));
			}
			openPhotoChooser(list);
		}
	}
	
	private String fixExtension(String extensionStr){
		if(extensionStr.startsWith("@") || extensionStr.endsWith("@")){
			extensionStr = "";
		}
		return extensionStr;
	}
	
	@Override
	public void onAccountSelected(Account account) {
		mSelectedAccount = account;
		
	}

	@Override
	public void onAccountSelectionCanceled() {
		cancelEdit();
		
	}

	@Override
	public void onContactPhotoOptionChoosen(PhotoChooseType photoOptionType) {
		
		if(photoOptionType != null){
			// Removing shows the default avatar and marks the photo as changed, so
			// collectScreenData stores no photo and clears hasPhoto.
			if (photoOptionType.Code == GET_PHOTO_REMOVE_PHOTO){
				mItem.getContactImage().setImageBitmap(mDefaultImageDrawable);
				mPhotoChanged = true;
			} else if(photoOptionType.Code == GET_PHOTO_FROM_GALLERY){
				// Gallery and camera go through a permission request first. The picker is started
				// only from onPhotoPermissionGranted, with the same request code.
				mImageUiCtrl.requestPhotoPermission(getMainActivity(), (short)REQUEST_PHOTO_FROM_GALLERY);
			} else if(photoOptionType.Code == GET_PHOTO_FROM_CAMERA){
				mImageUiCtrl.requestPhotoPermission(getMainActivity(), (short)REQUEST_PHOTO_FROM_CAMERA);
			}
		}
	}
	
	private void getPhotoFromCamera(){
		// A null capture URI means there is nowhere to write the picture, which is reported with
		// the no-SD-card message.
		Uri capturePhotoUri = mImageUiCtrl.getImageCaptureUri();
		if(capturePhotoUri != null){
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, capturePhotoUri);
			try {
				intent.putExtra("return-data", true);
				getMainActivity().startActivityForResult(intent, REQUEST_PHOTO_FROM_CAMERA);
			} catch(ActivityNotFoundException ex){
				Log.e(LOG_TAG,"Activity for \"get photo from camera\" not found",ex);
			}
		} else {
			CustomToast.makeCustText(getMainActivity(), com.google.android.gms.R.string.tSaveContactNoSdCard, Toast.LENGTH_LONG).show();
		}
	}
	
	private void getPhotoFromGallery(){
		
		Intent i = new Intent();
		// Under the enforced data leakage policy the gallery is refused with a toast instead of
		// being opened.
		if( Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced() ){
			CustomToast.makeCustText(getMainActivity(), com.google.android.gms.R.string.tMdmDisabledFeature, Toast.LENGTH_SHORT).show();
		} 
		else{
			// Below API 19 a chooser over GET_CONTENT for any image is used; from 19 on, the media
			// store image picker is opened directly. Both use REQUEST_PHOTO_FROM_GALLERY.
			if (!Utils.isCompatible(19)) {
				i.setType("image/*");
			    i.addCategory(Intent.CATEGORY_OPENABLE);
			    i.setAction(Intent.ACTION_GET_CONTENT);
			    getMainActivity().startActivityForResult(Intent.createChooser(i, getMainActivity().getResources().getString(com.google.android.gms.R.string.tCompleteActionUsing)), REQUEST_PHOTO_FROM_GALLERY);

			} else {
				i.setAction(Intent.ACTION_PICK);
			    i.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			    getMainActivity().startActivityForResult(i, REQUEST_PHOTO_FROM_GALLERY);
			}
		}
	}
	
	/**
	 * Collects the screen into a copy of mContact and compares it with the stored contact. An
	 * unchanged contact ends the edit without saving, unless it is an LDAP contact. Otherwise it
	 * saves directly, except when the new extension would create a buddy and a buddy with that
	 * extension and account already exists; then the user must confirm.
	 */
	private void handleSaveContact()
	{
		ContactFullInfo initialContactData = getContactUICtrl().getFullContactData(mContact.getId());
		ContactFullInfo newContactData = new ContactFullInfo(mContact);
		EValidationResult result = EValidationResult.OK;
		result = collectScreenData(newContactData);
		// LDAP-type data never takes the no-change shortcut, so it goes through validation and
		// saving.
		if(equalContactInfo(newContactData, initialContactData) && newContactData.getType() != ContactFullInfo.ContactFullInfoType.LDAP){
			cancelEdit();
		}
		else
		{
			// if contact does not have exts or no buddy with such ext exists => save directly
			boolean shouldBeDirected = newContactData.containsExtension() &&
					(newContactData.getId() <= 0 /*new contact*/ || (initialContactData != null && !initialContactData.containsExtension())) /*changed from regular to buddy*/;
			if (!shouldBeDirected || getBuddyUICtrl().getBuddy(newContactData.getExtensionWithDomain(), newContactData.getAccountId()) == null)
			{
				saveContact(newContactData, result);
			}
			else
			{ // otherwise - request confirmation dialog
				AlertDialog alert = new AlertDialog.Builder(getMainActivity())
						.setMessage(com.google.android.gms.R.string.tBuddyAlreadyExists)
						.setCancelable(false)
						.setPositiveButton(getMainActivity().getString(android.R.string.yes) , new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The flag is cleared first so saved state no longer asks to
								// reopen the dialog. The data is then collected again from the
								// current fields rather than reusing the copy made before the
								// dialog.
								mDuplicateBuddyDialogShown = false;
								ContactFullInfo newContactData = new ContactFullInfo(mContact);
								EValidationResult result = collectScreenData(newContactData);
								saveContact(newContactData, result);
							}
						}).setNegativeButton(getMainActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								mDuplicateBuddyDialogShown = false;
								dialog.cancel();
							}
						}).create();
				// Set before showing, so an onStop during the dialog records it and the recreated
				// screen reruns this method.
				mDuplicateBuddyDialogShown = true;
				getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(alert, true);
			}
		}
	}
	
	/**
	 * saves contactData and updates the buddy list if the validation result is OK, otherwise shows the error
	 * 
	 * @param contactData - contact data collected from the screen
	 * @param result - validation result of the collected data
	 */
	private void saveContact(ContactFullInfo contactData, EValidationResult result) {
		if (result == EValidationResult.OK) {
			Context context = Utils.getContext();
			ContactFullInfo oldFullContactData = getContactUICtrl().getFullContactData(mContact.getId());			
			// A buddy is added when the contact has an extension and is new, or had no extension
			// before, or no buddy yet exists for that extension and account.
			boolean addBuddy = contactData.containsExtension() &&
							   (contactData.getId() <= 0 /*new contact*/ || (oldFullContactData != null && !oldFullContactData.containsExtension()) /*changed from regular to buddy*/ ||
							   getBuddyUICtrl().getBuddy(contactData.getExtensionWithDomain(), contactData.getAccountId()) == null);
			// The old buddy is removed when the stored contact had an extension that is now gone,
			// or differs including its domain. The stored account id is used for the removal.
			boolean deleteOldBuddy = oldFullContactData != null && /*old buddy existed (&& old contact too)*/ 
									oldFullContactData.containsExtension() &&
									(!contactData.containsExtension() || !oldFullContactData.getExtensionWithDomain().equals(contactData.getExtensionWithDomain())) /*buddy is deleted or changes*/; 

			// Buddy changes, sync and navigation happen only after saveContactChanges reports
			// success; on failure the screen stays open with a toast.
			if (getContactUICtrl().saveContactChanges(mContact, contactData)) {
				if (deleteOldBuddy){
					getBuddyUICtrl().removeBuddy(oldFullContactData.getAccountId(), oldFullContactData.getExtensionWithDomain());
				}
				if (addBuddy){
					getBuddyUICtrl().addNewBuddyWithName(contactData.getAccountId(), contactData.getExtensionWithDomain(), contactData.getId(), contactData.getFirstName(), contactData.getLastName(),"", EAccountType.Sip);
					getBuddyUICtrl().setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType.ALL);
				}
				contactData.setType(mContact.getType()); //reset type each time contact is saved
				
				if(getMainActivity() != null && mSettingsCtrl.getBool(ESetting.FeatureRogersNabSync)){
					INabSyncUICtrlActions nabsyncCtrl = getMainActivity().getUIController().getNabSyncUICBase().getUICtrlEvents();
					nabsyncCtrl.syncContacts(NabSyncController.NabSyncTrigger.CONTACTCHANGEINTERNAL);
				}
				// Clearing mCollectData stops the onStop that follows from storing this finished
				// edit.
				mCollectData = false;
				mPhotoChanged = false;
				CustomToast.makeCustText(context, com.google.android.gms.R.string.tSaveContactSuccessfull, Toast.LENGTH_LONG).show();
				returnToParentScreen(contactData);
			} else {
				CustomToast.makeCustText(context, com.google.android.gms.R.string.tSaveContactFailed, Toast.LENGTH_LONG).show();
			}
			
		} else {
			showErrorMessage(result);
		}
	}
	
	/**
	 * Maps a validation result to a toast text. Results without a mapping, including OK, show
	 * nothing.
	 */
	private void showErrorMessage(EValidationResult errorCode){
		int messageResId = 0;
		switch (errorCode) {
		case UnknownError:
			messageResId = com.google.android.gms.R.string.tSaveContactFailed;
			break;
		case NoName:
			messageResId =  com.google.android.gms.R.string.tSaveContactFailedName;
			break;
		case NoExtension:
			messageResId = com.google.android.gms.R.string.tSaveContactFailedExtension;
			break;
		case NoPhoneNumber:
			messageResId =  com.google.android.gms.R.string.tSaveContactErrorNoPhoneNumber;
			break;
		case NoNickname:
			messageResId =  com.google.android.gms.R.string.tSaveContactErrorNoNickname;
		default:
			break;
		}
		
		if(messageResId != 0){
			CustomToast.makeCustText(getMainActivity(), messageResId, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Returns with the stored contact data, discarding the screen input. mCollectData is cleared
	 * so the coming stop does not save the input.
	 */
	private void cancelEdit() {
		mCollectData = false;
		returnToParentScreen(getContactUICtrl().getFullContactData(mContact.getId()));
	}
	
	/**
	 * With an empty contact back stack, the unified contacts screen is shown. Otherwise the given
	 * data becomes the contact for screens and this screen is removed, so the previous screen
	 * shows it. The stored state for this screen's key is then set to null, so the next edit
	 * starts fresh.
	 */
	private void returnToParentScreen(ContactFullInfo contactData){
		if(getMainActivity() != null){
			if(getMainActivity().getScreenManager().getScreenBackStack(EScreenGroup.Contact).isEmpty()){
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.UnifiedContactsScreen, false);
			} else {
				getContactUICtrl().setContactForScreens(contactData);
				getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
			}
			ScreenStateStorage.ScreenKey key = new ScreenStateStorage.ScreenKey(EScreen.ContactEditScreen.getScreenID());
			getMainActivity().getUIController().saveScreenState(key, null);
		}
	}

	/**
	 * Records the unsaved input and which phone type dialogs are open, keyed by this screen's id.
	 * Nothing is stored after a save or cancel.
	 */
	private void saveScreenState(){	
		if(mCollectData){
			ScreenStateStorage.ScreenState state = new ScreenStateStorage.ScreenState();
			ScreenStateStorage.ScreenKey key = new ScreenStateStorage.ScreenKey(EScreen.ContactEditScreen.getScreenID());
			getMainActivity().getUIController().saveScreenState(key, state);
			
			// Collected into a blank ContactFullInfo, so only the id and raw key come from
			// mContact. The validation result is ignored here.
			ContactFullInfo screenContactData = new ContactFullInfo();
			collectScreenData(screenContactData);
			state.setData(CONTACT_DATA, screenContactData);
			state.setData("mPhotoChanged", mPhotoChanged);
			
			if(mContact != null)		
				state.setData("LoadedContactID", mContact.getId());
			
			// phoneNumberPosition is written by whichever dialog is open; if both are showing, the
			// custom label branch writes it second.
			if(mAdapter.getPhoneTypeDialogChooser() != null && mAdapter.getPhoneTypeDialogChooser().getAlertDialogPhoneType() != null){
				state.setData("isPhoneTypeChooserShowed", mAdapter.getPhoneTypeDialogChooser().getAlertDialogPhoneType().isShowing());
				state.setData("phoneNumberPosition", mAdapter.getItemPosition());
			}
			else{
				state.setData("isPhoneTypeChooserShowed", false);
			}
			
			if(mAdapter.getPhoneTypeDialogChooser() != null && mAdapter.getPhoneTypeDialogChooser().getAlertDialogNewCustomLabel() != null){
				AlertDialog ad = mAdapter.getPhoneTypeDialogChooser().getAlertDialogNewCustomLabel();
				state.setData("isNewCustomLabelShowed", ad.isShowing());
				if(ad.isShowing() ){
					state.setData("editTextCustomLabel", mAdapter.getPhoneTypeDialogChooser().getCustomLabelEditText().getText().toString());
					state.setData("phoneNumberPosition", mAdapter.getItemPosition());
				}
			}
			else{
				state.setData("isNewCustomLabelShowed", false);
			}
			
			if(mContactType != null){
				state.setData("mContactType", mContactType);
			}
			state.setData("mDuplicateBuddyDialogShown", mDuplicateBuddyDialogShown);
		}
	}
	
	/**
	 * Restores only when saved state exists and either its contact id is missing or below 1,
	 * mContact is still null, or the ids match. This way state left from editing another contact
	 * is ignored.
	 */
	private void loadSavedScreenState(){
		ScreenStateStorage.ScreenState state = getMainActivity().getUIController().restoreScreenState(getScreenKey());
		Integer id = state == null ? null : (Integer) state.getData("LoadedContactID");
		if (state != null && (id == null || mContact == null || id.intValue() < 1 || mContact.getId() == ((Integer) state.getData("LoadedContactID")).intValue())){	
			ContactFullInfo loadedContact = (ContactFullInfo) state.getData(CONTACT_DATA);
			// The saved copy replaces the controller's contact, which onCreate reads next, so the
			// fields reappear as the user left them.
			getContactUICtrl().setContactForScreens(loadedContact);
			if(state.getData("mPhotoChanged") != null){
				mPhotoChanged = (Boolean)state.getData("mPhotoChanged");
			}
	
			// The phone type and custom label dialogs are shown from onCreate once the adapter holds its data.
			mDialogState = state;
			if(state.getData("mContactType") != null){
				mContactType = (ContactEditScreenType) state.getData("mContactType");
			}
			Boolean dupBuddyDialog = (Boolean) state.getData("mDuplicateBuddyDialogShown");
			if(dupBuddyDialog != null){
				mDuplicateBuddyDialogShown = dupBuddyDialog;
			}
		}
	}

	/**
	 * Reopens the phone type chooser and/or the custom label dialog, creating the chooser if the
	 * adapter has none, and points the adapter at the saved row. phoneNumberPosition must be
	 * present whenever either flag is true, since it is unboxed without a check.
	 */
	private void restoreSavedDialogs(ScreenStateStorage.ScreenState state){
		Boolean showPhoneTypeChooser = (Boolean) state.getData("isPhoneTypeChooserShowed");
		Boolean showNewCustomLabel = (Boolean) state.getData("isNewCustomLabelShowed");
		if(showPhoneTypeChooser != null && showPhoneTypeChooser == true){
			if(mAdapter.getPhoneTypeDialogChooser() == null){
				mAdapter.createPhoneTypeDialogChooser();
			}
			mAdapter.getPhoneTypeDialogChooser().showPhoneType();
			int phoneNumberPos = (Integer) state.getData("phoneNumberPosition");
			mAdapter.setItemPosition(phoneNumberPos);
			mAdapter.setPhoneNumber(phoneNumberPos);
		}
		if(showNewCustomLabel != null && showNewCustomLabel == true){
			if(mAdapter.getPhoneTypeDialogChooser() == null){
				mAdapter.createPhoneTypeDialogChooser();
			}
			mAdapter.getPhoneTypeDialogChooser().showNewCustomLabel();
			String customLabel = (String) state.getData("editTextCustomLabel");
			int phoneNumberPos =  (Integer) state.getData("phoneNumberPosition");
			mAdapter.getPhoneTypeDialogChooser().getCustomLabelEditText().setText(customLabel);
			mAdapter.setPhoneNumber(phoneNumberPos);
		}
	}

	
	/**
	 * Copies the form into outContactData and returns its validation. The result is UnknownError
	 * if the views are missing, and NoPhoneNumber if neither a phone row nor the SIP address holds
	 * text. Otherwise it is the name/extension check: OK, NoName or NoExtension. Phone rows are
	 * rewritten in place, so calling this also normalises the adapter's numbers.
	 */
	private EValidationResult collectScreenData(ContactFullInfo outContactData)
	{
		EValidationResult result = EValidationResult.UnknownError;
		
		if(mItem != null && mAdapter != null){
			// result of the name and extension checks, used once a phone number or SIP address is present
			EValidationResult validation = EValidationResult.OK;
			String firstName;
			String lastName;
			
			outContactData.setId(mContact.getId());
			outContactData.setRawKey(mContact.getRawKey());
			outContactData.setFirstName(firstName = mItem.getFirstName().getText().toString().trim());
			outContactData.setLastName(lastName = mItem.getLastName().getText().toString().trim());
			
			// The display name is "first last" trimmed. It is empty only when both parts are
			// empty, which is what triggers NoName.
			String displayName = String.format("%s %s",firstName, lastName).trim();
			outContactData.setDisplayName(displayName);
			if(TextUtils.isEmpty(firstName) 
			&& TextUtils.isEmpty(lastName) 
			&& TextUtils.isEmpty(displayName)){
				validation = EValidationResult.NoName;
			}
			
			outContactData.setCompany(mItem.getCompany().getText().toString().trim());
			outContactData.setEmail(mItem.getEmail().getText().toString().trim());
			String extensionStr = mItem.getExtensionButton().getText().toString().trim();
			if(!TextUtils.isEmpty(extensionStr)){    
				if (extensionStr.contains("@")){
					String[] tokens = extensionStr.split("@");
					if(tokens.length >= 1){
					    outContactData.setExtension(tokens[0]);
					    if(tokens.length > 1){
						    String domain = tokens[1];
						    if(!TextUtils.isEmpty(domain)){
						    	outContactData.setDomain(domain);
						    	Account selAcc = mSelectedAccount != null ? mSelectedAccount : getBestAccount4Buddy(domain);
						    	if(selAcc != null){
						    		outContactData.setAccount(selAcc.getStr(EAccSetting.Nickname));
						    	}
						    }
					    }
					}
				} else {
					outContactData.setExtension(extensionStr);
				}
			}  else {
				outContactData.setExtension("");
				// With an empty extension, a buddy contact with a chosen account takes its
				// extension from a softphone row, using that account's domain and nickname.
				// Without such a row the result becomes NoExtension.
				if(mContact.isBuddyContact() && mSelectedAccount != null){
					// use the first softphone number as extension on the selected account
					PhoneNumber phoneNumberForDFC = null;
					for(PhoneNumber p : mAdapter.getPhoneList()){
						if(p.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber && p.getSubType() == DIRECTED_BUDDY_SUBTYPE){
							phoneNumberForDFC = p;
							break;
						}
					}
					
					if(phoneNumberForDFC != null){
							outContactData.setDomain(mSelectedAccount.getStr(EAccSetting.Domain));
							outContactData.setAccount(mSelectedAccount.getStr(EAccSetting.Nickname));
							outContactData.setExtension(phoneNumberForDFC.getNumber());
					} else {
						validation  = EValidationResult.NoExtension;
					}
				}
			}
			outContactData.setPhotoChanged(mPhotoChanged);
			
			// The photo is stored only when changed; the default avatar on screen means the photo
			// was removed.
			if(mPhotoChanged){
				Bitmap photo = null;
				photo = ((BitmapDrawable)mItem.getContactImage().getDrawable()).getBitmap();
				if(mDefaultImageDrawable.equals(photo)){
					outContactData.setPhoto(null);
					outContactData.setHasPhoto(false);
				} else {
					outContactData.setPhoto(photo);
					outContactData.setHasPhoto(true);
				}

			}
			ArrayList<PhoneNumber> subtypes = new ArrayList<PhoneNumber>();
			
			result  = EValidationResult.NoPhoneNumber; //stays so if no phone number is filled in
			for(PhoneNumber pn : mAdapter.getPhoneList()){
				String number = pn.getNumber();
				
				// Ordinary numbers lose everything from "@" on and are reduced to digits, with the
				// utility's allowed exceptions; softphone rows keep their text. Rows left empty
				// are dropped from the phones list.
				if(pn.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber && pn.getSubType() != DIRECTED_BUDDY_SUBTYPE){
					if(number.contains("@")){
						number = number.substring(0, number.indexOf("@"));
					}
					number = PhoneNumberUtils.stripNonDigitsWithExceptions(number, false, false, false);
				}
				pn.setNumber(number);
				if(!TextUtils.isEmpty(number.trim())){
					subtypes.add(pn);
					// Any non-empty row lifts the result from NoPhoneNumber to the outcome of the
					// name/extension check.
					result  = validation;
				}
			}
			outContactData.setPhones(subtypes);


			// A non-empty SIP address also counts as contact data, so a contact with no phones but
			// with an address still validates.
			if(Utils.isCompatible(9)){
				String sipAddress = mItem.getSipAddress().getText().toString().trim();
				outContactData.setSipAddress(sipAddress);
				if(!TextUtils.isEmpty(sipAddress)){
					outContactData.setSipAddress(sipAddress);
					result  = validation;
				}
			}
		}
		
		return result;
	}

	/**
	 * Among SIP accounts with IM presence on the given domain, prefers the enabled primary one,
	 * then the first enabled one, then the first of any. It returns null when none match. The loop
	 * stops at the primary account, so accounts after it are not considered.
	 */
	private Account getBestAccount4Buddy(String domain){
		List<Account> sipaccounts = mAccCtrl.getAccounts(EAccountType.Sip);
		List<Account> sipaccountsTmp = new ArrayList<Account>();
		List<Account> sipaccountsTmUp = new ArrayList<Account>();
		List<Account> primaryAccounts = new ArrayList<Account>();
		Iterator<Account> iter = sipaccounts.iterator();
		while(iter.hasNext()){
			Account a = iter.next();
			if(a.getBool(EAccSetting.IsIMPresence) && a.getStr(EAccSetting.Domain).equals(domain) ){
				sipaccountsTmp.add(a);
				if(a.isEnabled()){
					sipaccountsTmUp.add(a);
					if(mAccCtrl.isPrimaryAccount(a)){
						primaryAccounts.add(a);
						break;
					}
				}
			}
		}
		
		Account selAcc = null;
		if(!primaryAccounts.isEmpty()){
		    selAcc = primaryAccounts.get(0);
		} else if(!sipaccountsTmUp.isEmpty()){
			selAcc = sipaccountsTmUp.get(0);
		} else if(!sipaccountsTmp.isEmpty()){
			selAcc = sipaccountsTmp.get(0);
		}
		return selAcc;
	}

	@Override
	public void onAccountStatusChanged(Account account) {
		//do nothing
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMailInfo) {
		//do nothing
	}

	@Override
	public void onPrimaryAccountChanged(Account oldPrimaryAccount) {
		//do nothing
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo changeInfo) {
		//do nothing
	}

	@Override
	public void onIMPresenceChoosen(String presence) {
		// The previous text is read before it is overwritten, so that clearing an existing
		// extension can be detected.
		String oldPresence = mItem.getExtensionButton().getText().toString();
		mItem.getExtensionButton().setText(presence);
		//clearing a previously set extension of an existing contact also drops its account mapping
		if(mSelectedAccount != null && TextUtils.isEmpty(presence) && !TextUtils.isEmpty(oldPresence) && mContact.getId() > 0){
			mSelectedAccount = null;
			mItem.getExtensionButton().setText("");
		}
	} 
	
	@Override
	protected boolean onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);
		
		menu.add(Menu.NONE, R.id.miContactEditDiscard, Menu.NONE, com.google.android.gms.R.string.tContactEditDiscard).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		// Delete is offered only when the contacts controller knows a contact with this id, so a
		// new contact gets only the discard entry.
		ContactFullInfo info = mContactsCtrl.getContactData(mContact.getId());
		if ( info != null ) {
			menu.add(Menu.NONE, R.id.miContactEditDelete, Menu.NONE, com.google.android.gms.R.string.tContactEditDelete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		return true;
	}
	
	@Override
	public void onPhotoPermissionGranted(short requestCode){
		// Resumes the picker the user chose once the permission for that request code is granted.
		if(requestCode == REQUEST_PHOTO_FROM_GALLERY){
			getPhotoFromGallery();
		} else if(requestCode == REQUEST_PHOTO_FROM_CAMERA) {
			getPhotoFromCamera();
		}
	}

	@Override
	public void onContactImageSelected(Bitmap image) {
		// A null image leaves both the current photo and the changed flag untouched.
		if (image != null){
			mItem.getContactImage().setImageBitmap(image);
			mPhotoChanged = true;
		}
	}


	@Override
	public void onSoftphoneSubTypeChanged(int newSubType, PhoneNumber num) {
		// Fires when a row's sub type changes. Only a row not yet of the extension sub type being
		// switched to it runs changeSoftphone with a null new name, which clears the button if it
		// showed that row's number.
		if(num != null && newSubType == DIRECTED_BUDDY_SUBTYPE
						&& num.getSubType() != DIRECTED_BUDDY_SUBTYPE){
			changeSoftphone(num.getNumber(),null);
		}
	}


	@Override
	public void onSoftphoneDeleted(PhoneNumber num) {
		// Deleting an extension row clears the button if the button showed that row's user part.
		if(num != null && num.getSubType() == DIRECTED_BUDDY_SUBTYPE){	
			changeSoftphone(num.getNumber(),null);
		}
	}


	@Override
	public void onSoftphoneNumberChanged(String oldName, PhoneNumber num) {
		// Renaming an extension row carries the new user part, and its domain if given, onto the
		// button when the button showed the old name.
		if(num != null && num.getSubType() == DIRECTED_BUDDY_SUBTYPE){
			changeSoftphone(oldName, num.getNumber());	
		}
	}	
	
}
