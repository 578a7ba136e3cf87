/*
 * Edits an existing contact and saves it to the Genband address book. The constructor inflates the
 * layout, wires the save and cancel buttons, registers for color-setting changes and tints the
 * views when custom colors are enabled. showScreen takes the contact from the eEditGBFriendScreen
 * screen param, fills the fields and gives the adapter a combined list of phone numbers and
 * softphones, then attaches the view to the tab. A save click copies the fields into a new
 * ContactFullInfo, converts it to a GenbandContactDataObject and checks it. It then adds or
 * modifies the entry through the Genband contact UI controller. showScreen must have set mContact
 * before any click, because the save path copies its id, raw key and type.
 */
package com.lanvino.voip.ui.contact;
import com.lanvino.voip.ui.contacts.base.EValidationResult;
import com.lanvino.voip.ui.contacts.wrappers.GBFriendsEditScreenWrapper;
import com.lanvino.voip.ui.contacts.genband.GBFriendEditAdapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.ColorPickerPreference;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.MainAct;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;

import java.util.ArrayList;
import java.util.Set;

public class GBFriendsEditScreen 
	extends BuddyBaseScreen
	implements View.OnClickListener, ISettingsUiObserver{
	
	private static final String LOG_TAG = "GBFriendsEditScreen";
	
	private MainAct mMainAct;
	private ViewGroup mInflatedView;
	private GBFriendsEditScreenWrapper mItem;
	/**
	 * Set only by a successful showScreen; collectScreenData copies its identity fields, and
	 * saveContact uses them to choose between add and modify.
	 */
	private ContactFullInfo mContact;
	private LinearLayout mListView;
	/**
	 * Builds the phone rows inside mListView; showScreen fills it and getPhoneList reads the
	 * edited list back on save.
	 */
	private GBFriendEditAdapter mAdapter;
	private LinearLayout mSaveCancelLayout;
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	private EditText mFirstNameEt;
	private EditText mEmailEt;
	private EditText mLastNameEt;
	private TextView mEmailtv;
	private TextView mPhonetv;
	private TextView mPresencetv;
	private View mEmailtvDivider;
	private View mPhonetvDivider;
	private View mPresencetvDivider;
	/**
	 * Looked up once here; its visibility decides whether colors are applied at construction time.
	 */
	private IGuiKey mCustomColorGuiKey;
	
	public GBFriendsEditScreen(ContactBuddyTab aBuddyListTab) {
		super(aBuddyListTab);
		mMainAct = mBuddyListTab.getMainAct();
		// Inflated without a parent so showScreen can attach it to the tab's frame layout later.
		mInflatedView = (ViewGroup)ViewGroup.inflate(mMainAct, com.lanvino.voip.R.layout.gb_friends_edit, null);
		mListView = (LinearLayout)mInflatedView.findViewById(R.id.contacts_edit_gb_llPhoneContainer);
		mAdapter = new GBFriendEditAdapter(mMainAct, mListView);
		mItem = new GBFriendsEditScreenWrapper(mInflatedView);
		mItem.getSaveContactButton().setOnClickListener(this);
		mItem.getCancelButton().setOnClickListener(this);
		mSaveCancelLayout=(LinearLayout) mInflatedView.findViewById(R.id.contacts_edit_ButtonContainer);
		mFirstNameEt= (EditText) mInflatedView.findViewById(R.id.contacts_edit_gb_etFirstName);
		mEmailEt= (EditText) mInflatedView.findViewById(R.id.contacts_edit_gb_etEmail);
		mLastNameEt= (EditText) mInflatedView.findViewById(R.id.contacts_edit_gb_etLastName);
		mEmailtv= (TextView) mInflatedView.findViewById(R.id.contacts_edit_Email);
		mPhonetv= (TextView) mInflatedView.findViewById(R.id.contacts_edit_phone);
		mPresencetv= (TextView) mInflatedView.findViewById(R.id.contacts_edit_gb_tvExtensionTitle);
		mEmailtvDivider=mInflatedView.findViewById(R.id.contacts_edit_dividerEmail);
		mPhonetvDivider=mInflatedView.findViewById(R.id.contacts_edit_dividerPhone);
		mPresencetvDivider=mInflatedView.findViewById(R.id.contacts_edit_gb_dividerPresence);
		mSettingsUiCtrl = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
		// Listen to settings changes
		mSettingsUiCtrl.attachObserver(this,new ESettingGroup[] { ESettingGroup.ColorSettings });
		mCustomColorGuiKey=mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("CustomColor");
		EGuiVisibility guiVis = mSettingsUiCtrl.getGuiVisibility(mCustomColorGuiKey);
		// Colors are applied now only when CustomColor is Enabled; a null visibility or any other
		// value leaves the layout's own colors.
		if (guiVis != null && guiVis==EGuiVisibility.Enabled){
			applyColors();
		}
	}
	
	@Override
	public EBuddyScreen getScreenType() {
		return EBuddyScreen.eEditGBFriendScreen;
	}
	
	@Override
	protected void showScreen() {
		// The contact is handed over through the enum constant's param; null fails the instanceof
		// test too, so a missing param is only logged and the view is not attached.
		Object lObject = EBuddyScreen.eEditGBFriendScreen.getParam();
		if ( false == (lObject instanceof ContactFullInfo) ) {
			Log.e(LOG_TAG, "specified mContact == " + lObject);
		}
		else {
			mContact = (ContactFullInfo)lObject;
			if ( null == mContact ) {
				Log.e(LOG_TAG, "mContact is NULL");
			}
			else {
				// the param has been consumed, clear it
				EBuddyScreen.eEditGBFriendScreen.setParam(null);
				
				if (mContact.getPhoto() != null) {
					mItem.getFriendImage().setImageBitmap(mContact.getPhoto());
				} else {
					mItem.getFriendImage().setImageResource(R.drawable.default_avatar);
				}
				
				mItem.getFirstName().setText(mContact.getFirstName());
				mItem.getLastName().setText(mContact.getLastName());
				mItem.getNickname().setText(mContact.getNickname());
				mItem.getEmail().setText(mContact.getEmail());
				mItem.getSubscribe().setChecked(mContact.isBuddyContact());
				// Only entries from getPhones whose main type is ePhoneNumber are kept; all
				// softphones are appended after them, so regular numbers come first in the
				// adapter.
				ArrayList<PhoneNumber> loList = new ArrayList<PhoneNumber>();
				for (PhoneNumber tPhone : mContact.getPhones()) {
					if (tPhone.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber) {
						loList.add(tPhone);
					}
				}
				for(PhoneNumber tPhone : mContact.getSoftphones()){
					loList.add(tPhone);
				}
				mAdapter.assignData(loList);
				mInflatedView.clearFocus();
				mBuddyListTab.getFrameLayout().addView(mInflatedView);
			}
		}
	}

	@Override
	public void onDestroyUI() {
		mSettingsUiCtrl.detachObserver(this);
	}
	
	/** {@inheritDoc} */
	@Override
	public void onClick(View aView) {
		// The screen's current field values are collected on every click before the button id is
		// checked.
		ContactFullInfo lContact = new ContactFullInfo();
		EValidationResult loValidation = collectScreenData(lContact);
		
		if (aView.getId() == R.id.contacts_edit_gb_ibSaveContact) {
			saveContact(lContact, loValidation);
		} else if (aView.getId() == R.id.contacts_edit_gb_ibCancel) {
			returnToParentScreen();
		}
	}
	
	private EValidationResult collectScreenData(ContactFullInfo aContact){
		// Remains UnknownError only if mItem or mAdapter is null; otherwise it is OK, because the
		// name and number checks happen later in saveContact.
		EValidationResult loReturnValue = EValidationResult.UnknownError;
		if (mItem != null && mAdapter != null) {
			loReturnValue = EValidationResult.OK;
			
			// Identity fields come from the contact being edited, not from the form.
			aContact.setId(mContact.getId());
			aContact.setRawKey(mContact.getRawKey());
			aContact.setType(mContact.getType());
			
			// Trimmed, so a name of only spaces becomes empty and counts as missing in the name
			// check in saveContact.
			String lsFirstName = mItem.getFirstName().getText().toString().trim();
			aContact.setFirstName(lsFirstName);
			
			String lsLastName = mItem.getLastName().getText().toString().trim();
			aContact.setLastName(lsLastName);
			
			String lsNickname = mItem.getNickname().getText().toString().trim();
			aContact.setNickname(lsNickname);
			
			String lsEmail = mItem.getEmail().getText().toString().trim();
			aContact.setEmail(lsEmail);
			
			ArrayList<PhoneNumber> lPhones = mAdapter.getPhoneList();
			aContact.setPhones(lPhones);
			
			boolean lbSubscribePresence = mItem.getSubscribe().isChecked();
			aContact.setBuddyContact(lbSubscribePresence);
		}
		
		return loReturnValue;
	}
	
	/**
	 * Nothing happens, and no dialog is shown, when the validation result is not OK.
	 */
	private void saveContact(ContactFullInfo aContact, EValidationResult aValidationResult){
		if (aValidationResult == EValidationResult.OK) {
			GenbandContactDataObject gbContactData = GenbandContactDataConversion.getDataObject(aContact);
			// Checks run in order: a missing primary contact gives the no-number dialog first.
			// Only then does an empty converted name, first name and last name give the
			// no-nickname dialog. Example: a contact with a number but all three names empty after
			// trimming shows the second dialog.
			if(gbContactData.getPrimaryContact()==null){
				mAlertDialog =createNotificationDialog( LocalString.getStr(R.string.tSaveContactErrorTitle),  LocalString.getStr(R.string.tSaveContactErrorNoNumber));
				mAlertDialog.show();
			}else if(gbContactData.getName().length() == 0 && gbContactData.getFirstName().length() == 0 && gbContactData.getLastName().length() == 0){
				mAlertDialog =createNotificationDialog( LocalString.getStr(R.string.tSaveContactErrorTitle),  LocalString.getStr(R.string.tSaveContactErrorNoNickname));
				mAlertDialog.show();
			}else{
				try {
					// An empty or null raw key, or a GENBAND_DIRECTORY type, adds a new entry; any
					// other contact is modified under its raw key.
					if(TextUtils.isEmpty(aContact.getRawKey()) || aContact.getType() == ContactFullInfo.ContactFullInfoType.GENBAND_DIRECTORY){
						mMainAct.getUIController().getGenbandContactUICBase().getUICtrlEvents().addAddressBookEntry(gbContactData);
					}else{
						mMainAct.getUIController().getGenbandContactUICBase().getUICtrlEvents().modifyAddressBookEntryService(aContact.getRawKey(), gbContactData);
					}
					// Reached only if the add or modify call returned normally; on
					// GenbandException the message is toasted and the edit screen stays open with
					// its input.
					mBuddyListTab.showScreen(EBuddyScreen.eGBFriendsContactListScreen);
				} catch (GenbandException e) {
					CustomToast.makeText(mMainAct, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Holds the last validation dialog shown; each failure replaces it with a new one.
	 */
	AlertDialog mAlertDialog;
	/**
	 * Helper to build an Alert message
	 */
	public AlertDialog createNotificationDialog(String title, String message) {
		AlertDialog alertDialog;
		TextView tv1 = new TextView(mMainAct);
		tv1.setTextSize(18);
		tv1.setPadding(10,6, 6, 6);
		tv1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		// Newlines become <br/> because Html.fromHtml treats a plain newline as whitespace; "A\nB"
		// is shown on two lines.
		tv1.setText( Html.fromHtml(message.replaceAll("\n","<br/>")), TextView.BufferType.SPANNABLE);
		// Not cancelable, so back or outside touches do not close it; only the OK button does, and
		// its listener adds no action to the default dismiss.
		alertDialog = new AlertDialog.Builder(mMainAct).setTitle(title).setView(tv1).setCancelable(false).setNeutralButton( LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// no action needed
			}
		}).setIcon(R.drawable.icon_alert_dialog).create();
		return alertDialog;
	}
	
	private void returnToParentScreen() {
		// The parent screen is defined by this screen type's enum constant.
		EBuddyScreen loParentScreen = getScreenType().getParentScreenType();
		mBuddyListTab.showScreen(loParentScreen);
	}

	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings) {
		// Called for ColorSettings group changes; unlike the constructor, it reapplies without
		// checking CustomColor visibility.
		applyColors();
		
	}	
	private void applyColors() {
		// PhoneForegroundColor tints the button bar, the edit-text backgrounds via SRC_ATOP, the
		// section labels and their dividers.
		int primaryColor=ColorPickerPreference.convertToColorInt(mSettingsUiCtrl.getStr(ESetting.PhoneForegroundColor));
		mSaveCancelLayout.setBackgroundColor(primaryColor);
		mFirstNameEt.getBackground().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
		mLastNameEt.getBackground().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
		mItem.getNickname().getBackground().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
		mEmailEt.getBackground().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
		mEmailtv.setTextColor(primaryColor);
		mPhonetv.setTextColor(primaryColor);
		mPresencetv.setTextColor(primaryColor);
		mEmailtvDivider.setBackgroundColor(primaryColor);
		mPhonetvDivider.setBackgroundColor(primaryColor);
		mPresencetvDivider.setBackgroundColor(primaryColor);
		// The adapter redraws the phone rows it created so they pick up the new color.
		mAdapter.redraw();
	}	
}
