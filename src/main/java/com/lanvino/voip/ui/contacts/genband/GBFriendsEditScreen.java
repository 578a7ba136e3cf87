/*
 * Shows an editable form for a Genband friend contact and saves it to the Genband address book.
 * onCreate fills the form and the phone adapter from the contact held by the contact UI
 * controller. The save button and the back key both copy the form into a new ContactFullInfo
 * through collectScreenData and pass it to saveContact. saveContact converts it, checks it, then
 * either modifies or adds an address-book entry. mShouldRestore is shared between the save and
 * cancel paths and onSaveScreenState, and decides whether unsaved edits are kept in screen state.
 * onRestoreScreenState hands a kept contact back to the controller.
 */
package com.lanvino.voip.ui.contacts.genband;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.base.ContactBaseScreen;
import com.lanvino.voip.ui.contacts.base.EValidationResult;
import com.lanvino.voip.ui.contacts.unified.UnifiedContactsScreenPresenter;
import com.lanvino.voip.ui.contacts.wrappers.GBFriendsEditScreenWrapper;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Set;

public class GBFriendsEditScreen extends ContactBaseScreen implements View.OnClickListener, ISettingsUiObserver
{
	private static final String LOG_TAG = "GBFriendsEditScreen";
	/**
	 * Key under which onSaveScreenState stores the edited contact and onRestoreScreenState reads
	 * it back.
	 */
	private static final String CONTACT_DATA = "ContactFulInfo_GBFriendsEditScreen";
	private IImageUICtrlActions mImageUiCtrl;
	private ContactFullInfo mContact;
	private LinearLayout mListView;
	private ISettingsUiCtrlActions mSettingsUiCtrl ;
	/**
	 * Stays true until Cancel or a successful save sets it false.
	 */
	private boolean mShouldRestore = true;
	private GBFriendsEditScreenWrapper mItem;
	AlertDialog mAlertDialog;
	private GBFriendEditAdapter mAdapter;

	public GBFriendsEditScreen( MainActivity aMainActivity )
	{
		super( aMainActivity );

		mImageUiCtrl = aMainActivity.getUIController().getImageUICBase().getUICtrlEvents();
		mListView = (LinearLayout) getScreenLayout().findViewById(R.id.contacts_edit_gb_llPhoneContainer);
		mAdapter = new GBFriendEditAdapter(aMainActivity, mListView);
		mItem = new GBFriendsEditScreenWrapper(getScreenLayout());
		
		mItem.getSaveContactButton().setOnClickListener(this);
		mItem.getCancelButton().setOnClickListener(this);
		mSettingsUiCtrl = aMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		// Only the ColorSettings group is observed, and onSettingsChanged recolors on any change
		// in it; onDestroy detaches this observer, so attach and detach must stay paired.
		mSettingsUiCtrl.attachObserver(this, new ESettingGroup[]{ESettingGroup.ColorSettings});
		
	}

	@Override
	public void onPrimaryAccountChanged( Account aOldAcc )
	{
	}

	@Override
	public void onAccountVMNumberChanged( VoiceMail aVoiceMail )
	{
		
	}

	@Override
	public void onAccountStatusChanged( Account aAcc )
	{
		
	}

	@Override
	public void onAccountsChanged( AccountsChangeInfo aAcc )
	{

	}

	@Override
	public EScreen getScreen()
	{
		return EScreen.eEditGBFriendScreen;
	}

	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.gb_friends_edit;

	}

	@Override
	protected void onStart()
		{
		    super.onStart();
		    // Resize mode keeps the focused field above the keyboard while editing; onStop puts
		    // the mode back to unspecified.
		    getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		    Utils.applyFontsToAllChildViews(getScreenLayout(), true);
		    Utils.applyFontToButton(mItem.getSaveContactButton(), false);
		    Utils.applyFontToButton(mItem.getCancelButton(), false);

		 // hide navigation screen
		    NavigationScreen navBar = (NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		    // The navigation bar stays hidden while this screen is shown and onStop shows it
		    // again.
		    navBar.hideNavigationScreen();
		}

		@Override
		public void onStop() {

		    InputMethodManager imm = (InputMethodManager)getMainActivity().getSystemService(
		      Context.INPUT_METHOD_SERVICE);
		    // Uses the phone container's window token to close any open keyboard before leaving
		    // the screen.
		    imm.hideSoftInputFromWindow(mListView.getWindowToken(), 0);
		    
		    // show navigation screen
		    NavigationScreen navBar = (NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		    navBar.showNavigationScreen();

		    getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		    super.onStop();
		}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mSettingsUiCtrl.detachObserver(this);
	}

	@Override
	protected void onCreate()
	{
		super.onCreate();
		mContact = getContactUICtrl().getContactForScreens();		
		// With no contact the views keep their old contents, and collectScreenData then returns
		// UnknownError, so a save only shows the failed-save toast.
		if(mContact == null)
		{
			Log.e(LOG_TAG, "mContact is NULL");
			return;
		}

			
		if (mContact.getPhoto()!=null)
		{
			mItem.getFriendImage().setImageBitmap(mContact.getPhoto()); 
		}
		else
		{
			mItem.getFriendImage().setImageResource(R.drawable.default_avatar);
		}

		mItem.getTransparentCircle().setImageBitmap(mImageUiCtrl.getTransparentCircle());
		mItem.getTransparentCircle().setVisibility(View.VISIBLE);

		//Friend's name
		mItem.getFirstName().setText(mContact.getFirstName());
		mItem.getLastName().setText(mContact.getLastName());
		//Nickname
		mItem.getNickname().setText(mContact.getNickname());
		//Email
		mItem.getEmail().setText(mContact.getEmail());
		//Subscribe to presence (buddy contact)
		mItem.getSubscribe().setChecked(mContact.isBuddyContact());
		

		// Only entries whose main type is ePhoneNumber are taken from getPhones, and every
		// softphone is appended after them. For example, two regular numbers and one softphone
		// give a three-item list with the softphone last.
		ArrayList<PhoneNumber> phones = new ArrayList<PhoneNumber>();
		for(PhoneNumber number : mContact.getPhones())
		{
			// Only regular phone numbers are editable here
			if( number.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber )
			{
				phones.add(number);
			}
		}
		
		for(PhoneNumber number : mContact.getSoftphones())
		{
			phones.add(number);
		}
		
		mAdapter.assignData(phones);
		
		// Clears focus after filling the views so no field is left focused when the screen opens.
		getScreenLayout().clearFocus();

	}

	@Override
	public EScreenGroup getScreenGroup()
	{
		return EScreenGroup.Contact;
	}

	@Override
	public void onClick( View aV )
	{
		ContactFullInfo lFullInfo = new ContactFullInfo();
		
		EValidationResult result =  collectScreenData(lFullInfo);
		
		if(aV.getId() == R.id.contacts_edit_gb_ibSaveContact)
		{
			saveContact(lFullInfo, result);
		}
		else if(aV.getId() == R.id.contacts_edit_gb_ibCancel)
		{
			// Leaves without saving; the form data collected above is not used on this path.
			getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
			mShouldRestore = false;
		}
		// Cleared on Cancel and after a successful save, so any later onSaveScreenState no longer
		// stores the contact and the discarded edits are not restored.
		
	}


	@Override
	protected BaseAdapter getCurrentAdapter()
	{
		// This screen shows its phones through GBFriendEditAdapter in a LinearLayout, not through
		// a base-class list adapter, and searchContacts does nothing.
		return null;
	}

	@Override
	protected void searchContacts(CharSequence aString)
	{
		
	}

	private EValidationResult collectScreenData(ContactFullInfo aInfo)
	{
		// UnknownError is returned only when the views, adapter or contact are missing; otherwise the
		// result is always OK, and the softphone and name checks happen in saveContact.
		EValidationResult lResult = EValidationResult.UnknownError;		

		if(mItem == null || mAdapter == null || mContact == null)
			return lResult;

		lResult = EValidationResult.OK;

		// id
		aInfo.setId(mContact.getId());

		// raw key
		aInfo.setRawKey(mContact.getRawKey());

		// type ContactFullInfoType
		aInfo.setType(mContact.getType());

		// account id 
		aInfo.setAccount(mContact.getAccountId());

		//First Name
		aInfo.setFirstName(mItem.getFirstName().getText().toString().trim());

		//Last Name
		aInfo.setLastName(mItem.getLastName().getText().toString().trim());

		//Nickname
		aInfo.setNickname(mItem.getNickname().getText().toString().trim());

		//Email
		aInfo.setEmail(mItem.getEmail().getText().toString().trim());

		//Phone numbers
		aInfo.setPhones(mAdapter.getPhoneList());

		//Subscribe to presence (buddy contact)
		aInfo.setBuddyContact(mItem.getSubscribe().isChecked());

		return lResult;

	}
	
	
	private void saveContact(ContactFullInfo aContact, EValidationResult aResult)
	{	
		if(aResult == EValidationResult.OK)
		{
			GenbandContactDataObject lData = GenbandContactDataConversion.getDataObject(aContact);
			// The primary contact comes from the converted data object. When it is empty the
			// no-softphone dialog is shown and nothing is sent.
			String softphone=lData.getPrimaryContact();
			
		    if (TextUtils.isEmpty(softphone)) 
		    {
		    	mAlertDialog = createNotificationDialog(LocalString.getStr(com.google.android.gms.R.string.tSaveContactErrorTitle), LocalString.getStr(com.google.android.gms.R.string.tSaveContactErrorNoSoftphone));
		    	mAlertDialog.show();
		    } else 
		    	if (TextUtils.isEmpty(lData.getName()))
		    	{
		    		mAlertDialog = createNotificationDialog(LocalString.getStr(com.google.android.gms.R.string.tSaveContactErrorTitle), LocalString.getStr(com.google.android.gms.R.string.tSaveContactErrorNoNickname));
		    		mAlertDialog.show();
		    	} else
				{
					try {
						IGenbandContactUICtrlEvents genbandCtrl = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
						
						// An entry is modified only when it has a raw key and is not of type
						// GENBAND_DIRECTORY. A directory contact, or one without a raw key, is
						// added as a new address-book entry instead.
						if (!TextUtils.isEmpty(aContact.getRawKey()) && aContact.getType() != ContactFullInfo.ContactFullInfoType.GENBAND_DIRECTORY) {							
							genbandCtrl.modifyAddressBookEntryService(aContact.getRawKey(), lData);
						} else {
							genbandCtrl.addAddressBookEntry(lData);
						}

					    // After a successful send, the unified contacts screen opens with the
					    // FRIENDS filter, and mShouldRestore is cleared so these edits are not
					    // stored again.
					    ScreenStateStorage.ScreenKey keyToShow = new ScreenStateStorage.ScreenKey(EScreen.UnifiedContactsScreen.getScreenID(),
				                UnifiedContactsScreenPresenter.EContactsFilterType.FRIENDS);
				        getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, keyToShow, false);
				        mShouldRestore = false;
					} catch (GenbandException e) {
						// On a GenbandException the screen stays open with mShouldRestore
						// unchanged, and the exception message is shown as a long toast.
						CustomToast.makeCustText(getMainActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
					}
		    	}
		    
		}
		else
		{
			showErrorMessage(aResult);
		}
	}
	
		
	private void showErrorMessage(EValidationResult aResult)
	{		
		// -1 stands for no message, so any result without a case here, such as OK, shows no toast.
		int lResId = -1;
		switch (aResult) {
		case UnknownError:
			lResId = com.google.android.gms.R.string.tSaveContactFailed;
			break;
		case NoName:
			lResId = com.google.android.gms.R.string.tSaveContactFailedName;
			break;
		case NoExtension:
			lResId = com.google.android.gms.R.string.tSaveContactFailedExtension;
			break;
		case NoPhoneNumber:
			lResId = com.google.android.gms.R.string.tSaveContactErrorNoPhoneNumber;
			break;
		case NoNickname:
			lResId = com.google.android.gms.R.string.tSaveContactErrorNoNickname;
			break;
		}
			
		if(lResId > 0)
		{
			CustomToast.makeCustText(getMainActivity(), lResId, Toast.LENGTH_LONG).show();
		}
	}
	
	public AlertDialog  createNotificationDialog(String title, String message) {
		final TextView view = new TextView(getMainActivity());
		view.setTextSize(18);
		view.setPadding(10, 6, 6, 6);
		view.setGravity(Gravity.CENTER);
		// Newlines are turned into <br/> because Html.fromHtml treats a plain newline as
		// whitespace; without this, multi-line messages would run together.
		view.setText(Html.fromHtml(message.replaceAll("\n", "<br/>")), TextView.BufferType.SPANNABLE);

		// The dialog cannot be dismissed by back or outside taps. The OK button's handler is
		// empty, so dismissal comes only from the button's default behaviour.
		return new AlertDialog.Builder(getMainActivity())
				.setTitle(title)
				.setView(view)
				.setCancelable(false)
				.setNeutralButton(LocalString.getStr(com.google.android.gms.R.string.tOk), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				})
				.setIcon(R.drawable.icon)
				.create();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    boolean result = true;

	    switch (keyCode) {

	    // Back acts as a save attempt and the event is always consumed. The screen therefore
	    // leaves only through a successful save; a failed check keeps the user on the form with a
	    // dialog or toast.
	    case KeyEvent.KEYCODE_BACK:
		    ContactFullInfo lFullInfo = new ContactFullInfo();			
			EValidationResult lResult = collectScreenData(lFullInfo);
			
			saveContact(lFullInfo,lResult);
	    	break;		    	
	        // Any other key goes to the base screen, and its result is returned.
	        default:
	            result=super.onKeyDown(keyCode, event);
	    }

	    return result;
	}
	
	public void onSettingsChanged( Set<ESetting> aChangedSettings )
	{
		recolorScreen();
	}
	
	@Override
	protected void mapColoringViews()
	{
		super.mapColoringViews();
		// Each mapping ties a view id to two color settings: the button container uses the
		// navigation-bar color, and both buttons and the divider use the brand color.
		addColorViewMapping(R.id.contacts_edit_ButtonContainer,				null,						ESetting.ColorNavBar);
		addColorViewMapping(R.id.contacts_edit_gb_ibSaveContact,			ESetting.ColorBrandDefault,	ESetting.ColorBrandDefault);
		addColorViewMapping(R.id.contacts_edit_gb_actionBarDivider,			ESetting.ColorBrandDefault,	null);
		addColorViewMapping(R.id.contacts_edit_gb_ibCancel,					ESetting.ColorBrandDefault,	ESetting.ColorBrandDefault);
	}

	/**
	 * Screen State storage methods.
	 */
	@Override
	protected void onSaveScreenState( ScreenStateStorage.ScreenState aState )
	{
		// An empty contact is created so collectScreenData has a target even when onCreate found
		// none.
		if ( mContact == null )
		{
			mContact = new ContactFullInfo();
		}
		
		// Copies the current form into mContact itself, so the stored object carries the unsaved
		// edits, not the originally loaded values.
		collectScreenData(mContact);		
				
		// After Cancel or a successful save nothing is stored, so the discarded or already-saved
		// edits are not brought back.
		if ( mShouldRestore )
		{
			aState.setData(CONTACT_DATA, mContact);
		}
	}
	
	@Override
	protected void onRestoreScreenState( ScreenStateStorage.ScreenState aState )
	{
		if ( aState != null )
		{
			Object contact = aState.getData( CONTACT_DATA );
			if (contact != null && contact instanceof ContactFullInfo)
			{
				mContact = (ContactFullInfo) contact;
				// Handing the restored contact to the controller means a later onCreate, which
				// reads getContactForScreens, fills the form with these edits.
				getContactUICtrl().setContactForScreens( mContact );
			}
		}
	}

}
