/*
 * Builds and runs the contact edit screen: it fills the form from a ContactFullInfo passed as the
 * screen parameter, lets the user change the photo, phones and IM presence extension, and then
 * validates and saves. showScreen must run first, because it sets mContact and creates mAdapter,
 * which collectScreenData needs. Each save path, whether the save button or the back key, reads
 * the form into a new ContactFullInfo with collectScreenData and passes it with its validation
 * result to saveContact. On success, saveContact changes buddy subscriptions. The adapter's
 * softphone callbacks keep the extension button text in step with edited phone rows.
 */
package com.lanvino.voip.ui.contact;
import com.lanvino.voip.ui.contacts.base.interfaces.IIMPresenceExtensionChooseCallback;
import com.lanvino.voip.ui.contacts.base.interfaces.IContactPhotoOptionChooseCallback;
import com.lanvino.voip.ui.contacts.base.EValidationResult;
import com.lanvino.voip.ui.contacts.helpers.PhotoChooseType;
import com.lanvino.voip.ui.contacts.helpers.ExtensionDialogChooser;
import com.lanvino.voip.ui.contacts.helpers.PhotoDialogChooser;
import com.lanvino.voip.ui.contacts.all.EditContactAdapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.ColorHelper;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.MainAct;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosted inside a ContactBuddyTab frame layout and acts as its own click listener and as the
 * callback for the extension and photo chooser dialogs.
 */
public class ContactsEditScreen extends BuddyBaseScreen implements View.OnClickListener, IIMPresenceExtensionChooseCallback, IContactPhotoOptionChooseCallback {
	
	private MainAct mMainAct;
	private EBuddyScreen mThisScreenType;
	private static final String LOG_TAG = "ContactsEditScreen";
	
	private ContactFullInfo mContact;
	private ViewGroup mInflatedView;
	
	/**
	 * Wrapper giving typed access to the inflated layout's widgets; built in the constructor and
	 * used by every method that reads or writes the form.
	 */
	private EditContactWrapper mItem;

	/**
	 * Created anew on each showScreen; until then it is null, and collectScreenData returns
	 * UnknownError.
	 */
	private EditContactAdapter mAdapter;
	private LinearLayout mListView;
	
	/**
	 * Default avatar bitmap, used both as the displayed image when there is no photo and, through
	 * equals, to tell whether the shown image means "no photo".
	 */
	private Bitmap mDefaultImageDrawable;
	
	private IImageUICtrlActions mImageUiCtrl;
	
	/**
	 * Set by any photo option choice and reset in showScreen; only when true does
	 * collectScreenData put photo data into the saved contact.
	 */
	private boolean mPhotoChanged;
	
	/**
	 * Codes carried by PhotoChooseType entries and matched in onContactPhotoOptionChoosen.
	 */
	private final static int GET_PHOTO_REMOVE_PHOTO = 1;
	private final static int GET_PHOTO_FROM_GALLERY = 2;
	private final static int GET_PHOTO_FROM_CAMERA = 3;
	
	public ContactsEditScreen(ContactBuddyTab aContactBuddyTab, EBuddyScreen screenType) {
		super(aContactBuddyTab);
		mMainAct = mBuddyListTab.getMainAct();
		mThisScreenType = screenType;
		mInflatedView = (ViewGroup) ViewGroup.inflate(mMainAct, R.layout.contacts_edit, null);
		mListView = (LinearLayout) mInflatedView.findViewById(R.id.contacts_edit_llPhoneContainer);
		// mItem must exist before the listeners below and _applyColors, which both reach widgets
		// through it.
		mItem = new EditContactWrapper(mInflatedView);
		mItem.getSaveContactButton().setOnClickListener(this);
		mItem.getCancelButton().setOnClickListener(this);
		mItem.getContactImage().setOnClickListener(this);
		mDefaultImageDrawable = ((BitmapDrawable)mMainAct.getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
		mImageUiCtrl = mMainAct.getUIController().getImageUICBase().getUICtrlEvents();
		_applyColors();
	}

	@Override
	public EBuddyScreen getScreenType() {
		return mThisScreenType;
	}
	
	@Override
	protected void showScreen() {
		int liVisibility = View.VISIBLE;
		// The screen type carries the contact to edit as an untyped parameter.
		Object lObject = getScreenType().getParam();
		
		// A null parameter also fails instanceof, so showing the screen again without a new
		// contact goes straight back to the parent.
		if (!(lObject instanceof ContactFullInfo)) {
			Log.e(LOG_TAG, "specified mContact == " + lObject);
			returnToParentScreen();
		} else {
			mContact = (ContactFullInfo)lObject;
			mPhotoChanged = false;
			
			if (mContact == null) {
				Log.e(LOG_TAG, "mContact is NULL");
			} else {
				// The parameter is consumed here so that a later showScreen needs a fresh contact.
				getScreenType().setParam(null);
				if (mContact.getPhoto() != null) {
					mItem.getContactImage().setImageBitmap(mContact.getPhoto());
				} else {
					mItem.getContactImage().setImageBitmap(mDefaultImageDrawable);
				}
				mItem.getFirstName().setText(mContact.getFirstName());
				mItem.getLastName().setText(mContact.getLastName());
				mItem.getCompany().setText(mContact.getCompany());

                // The SIP address row is shown only from API level 9; collectScreenData reads it
                // under the same check.
                if(Utils.isCompatible(Build.VERSION_CODES.GINGERBREAD)) {
                    mItem.getSipAddressContainer().setVisibility(View.VISIBLE);
                    mItem.getSipAddress().setVisibility(View.VISIBLE);
                    mItem.getSipAddress().setText(mContact.getSipAddress());
                } else {
                    mItem.getSipAddressContainer().setVisibility(View.GONE);
                    mItem.getSipAddress().setVisibility(View.GONE);
                }
				mItem.getEmail().setText(mContact.getEmail());
				
				// The row list puts plain numbers from getPhones first and then every entry from
				// getSoftphones after them.
				ArrayList<PhoneNumber> loList = new ArrayList<PhoneNumber>();
				for (PhoneNumber tPhone : mContact.getPhones()) {
					// need to separate numbers from softphones
					if (tPhone.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber) {
						loList.add(tPhone);
					}
				}
				
				for (PhoneNumber tPhone : mContact.getSoftphones()) {
					loList.add(tPhone);
				}
				
				mItem.getExtensionButton().setText(mContact.getExtensionWithDomain());
				mItem.getExtensionButton().setOnClickListener(this);
				
				// The adapter draws rows into mListView and reports softphone edits back through
				// this screen's callbacks; the add-phone button is routed to it.
				mAdapter = new EditContactAdapter(mMainAct, mMainAct.getUIController(), mListView, this);
				mAdapter.assignData(loList, false);
				mItem.getAddPhoneButton().setOnClickListener(mAdapter);

				// IM presence
				boolean isIMPSFeatureAllowed  = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents().checkAppFeature(ESetting.FeatureImps);
				boolean isImPresenceEnabled   = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ImPresence);
				// The extension row is hidden unless both the IMPS feature and the IM presence
				// setting are on.
				if (!isIMPSFeatureAllowed || !isImPresenceEnabled) {
					liVisibility = View.GONE;
				}
				mItem.getExtensionContainer().setVisibility(liVisibility);

				mInflatedView.clearFocus();
				// The inflated view is attached to the tab frame only after all fields are filled.
				mBuddyListTab.getFrameLayout().addView(mInflatedView);
			}
		}
	}
	
	@Override
	public void leaveScreen() {
		Log.i(LOG_TAG, "leaveScreen()");
		getScreenType().setCurrentParentScreenType(null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key runs the same validate-and-save path as the save button and always consumes
		// the event, so an invalid form shows an error toast and the screen stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// "save" even back button is pressed
			ContactFullInfo lContact = new ContactFullInfo();
			EValidationResult loValidation = collectScreenData(lContact);
			saveContact(lContact, loValidation);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onDestroyUI() {
		
	}

	@Override
	public void onClick(View aView) {
		// The form is collected for every click, although only the save and extension branches use
		// the result.
		ContactFullInfo lContact = new ContactFullInfo();
		
		EValidationResult loValidation = collectScreenData(lContact);

		if (aView.getId() == R.id.contacts_edit_ibSaveContact) {
			saveContact(lContact, loValidation);
		} else if (aView.getId() == R.id.contacts_edit_ibCancel) {
			returnToParentScreen();
		} else if (aView.getId() == R.id.contacts_edit_ibSelectExtension) {
			// Builds the chooser entries from the softphones now on screen. An entry that already
			// has "@" is offered as it is. If the account list is empty, the bare number is
			// offered. Otherwise one entry is made for each distinct non-empty SIP account domain.
			// Example: softphone "101" with account domains "a", "a", "b" yields "101@a" and
			// "101@b". A null account list offers only the "@" entries.
			List<Account> loAccounts = mMainAct.getUIController().
				getAccountsUICBase().getUICtrlEvents().getAccounts(EAccountType.Sip);
			List<PhoneNumber> loSoftphones = lContact.getSoftphones();
			
			ArrayList<PhoneNumber> loExtensionDomainList = new ArrayList<PhoneNumber>();
			for (PhoneNumber tPhone : loSoftphones) {
				String lsPhoneNumber = tPhone.getNumber();
				if (lsPhoneNumber.contains("@")){
					PhoneNumber lTmpPhone = new PhoneNumber();
					lTmpPhone.setNumber(lsPhoneNumber);
					lTmpPhone.setSubType(ContactFullInfo.SOFTPHONE_SUBTYPE);
					loExtensionDomainList.add(lTmpPhone);
					continue;
				}
				if (loAccounts == null) {
					continue;
				}
				
				if (loAccounts.isEmpty()) {
					PhoneNumber lTmpPhone = new PhoneNumber();
					lTmpPhone.setSubType(ContactFullInfo.SOFTPHONE_SUBTYPE);
					lTmpPhone.setNumber(lsPhoneNumber);
					loExtensionDomainList.add(lTmpPhone);
				} else {
					// The domain list is rebuilt for each softphone, so duplicates are only
					// removed within one number.
					ArrayList<String> loDomainList = new ArrayList<String>();
					for (Account tAccount : loAccounts) {
						if (!TextUtils.isEmpty(tAccount.getDomain()) && !loDomainList.contains(tAccount.getDomain())) {
							loDomainList.add(tAccount.getDomain());
							String lsUri = String.format("%s@%s", lsPhoneNumber, tAccount.getDomain());
							PhoneNumber lTmpPhone = new PhoneNumber();
							lTmpPhone.setSubType(ContactFullInfo.SOFTPHONE_SUBTYPE);
							lTmpPhone.setNumber(lsUri);
							loExtensionDomainList.add(lTmpPhone);
						}
					}
				}
			}
			openExtensionChooser(loExtensionDomainList);
			
		} else if (aView.getId() == R.id.contacts_edit_ivContactImage) {
			ArrayList<PhotoChooseType> lalPhotoChooseOption = new ArrayList<PhotoChooseType>();
			PhotoChooseType lpco = new PhotoChooseType(GET_PHOTO_REMOVE_PHOTO, mMainAct.getResources().getString(R.string.tRemovePhoto));
			
			// The remove option is offered only when the shown bitmap is not the default avatar.
			Bitmap bitmap = ((BitmapDrawable)mItem.getContactImage().getDrawable()).getBitmap();
			if (!mDefaultImageDrawable.equals(bitmap)) {
				lalPhotoChooseOption.add(lpco);
			}
					
			PhotoChooseType lpco1 = new PhotoChooseType(GET_PHOTO_FROM_GALLERY, mMainAct.getResources().getString(R.string.tGallery));
			lalPhotoChooseOption.add(lpco1);
			
			PhotoChooseType lpco2 = new PhotoChooseType(GET_PHOTO_FROM_CAMERA, mMainAct.getResources().getString(R.string.tCamera));
			lalPhotoChooseOption.add(lpco2);

			openPhotoChooser(lalPhotoChooseOption);
		}
	}

	@Override
	public void onIMPresenceChoosen(String aExtension) {
		// The chosen "number@domain" text is stored only on the button; collectScreenData parses
		// it at save time.
		mItem.getExtensionButton().setText(aExtension);
	}
	
	@Override
	public void onSoftphoneDeleted(PhoneNumber aNumber){
		// Deleting a softphone row clears the extension button if it showed that number.
		if (null != aNumber && aNumber.getSubType() == ContactFullInfo.SOFTPHONE_SUBTYPE) {
			changeSoftphone(aNumber.getNumber(), null);
		}
	}
	
	@Override
	public void onSoftphoneSubTypeChanged(int newSubType, PhoneNumber aNumber){
		// Acts only when the subtype becomes -999; the button is then cleared if it shows that
		// number.
		if (null != aNumber && newSubType == ContactFullInfo.SOFTPHONE_SUBTYPE && aNumber.getSubType() != ContactFullInfo.SOFTPHONE_SUBTYPE) {
			changeSoftphone(aNumber.getNumber(), null);
		}
	}
	
	@Override
	public void onSoftphoneNumberChanged(String aOldNumber, PhoneNumber aNumber){
		// An edited softphone number is carried over to the extension button and keeps its domain.
		if (null != aNumber && aNumber.getSubType() == ContactFullInfo.SOFTPHONE_SUBTYPE) {
			changeSoftphone(aOldNumber, aNumber.getNumber());
		}
	}
	
	/**
	 * Splits the button text at "@" and compares only the number part with oldNumber. Example:
	 * with text "101@a", oldNumber "101" and newNumber "102", the button becomes "102@a"; with
	 * newNumber null it becomes empty. Text without "@" is compared whole and replaced with the
	 * bare new number.
	 */
	private void changeSoftphone(String oldNumber, String newNumber){
		if (mItem.getExtensionButton().getText() != null) {
			String lSoftphone = mItem.getExtensionButton().getText().toString();
			if (!TextUtils.isEmpty(lSoftphone)) {
				String[] softphone;
				String extension = "";
				if(lSoftphone.contains("@")) {
					softphone = lSoftphone.split("@");
					lSoftphone = softphone[0];
					extension = softphone[1];
				}
				if (lSoftphone.equals(oldNumber)){
					mItem.getExtensionButton().setText(newNumber != null ? (TextUtils.isEmpty(extension) ? newNumber : newNumber + "@" + extension) : "");
				}
			}
		}
	}
	
	@Override
	public void onContactPhotoOptionChoosen(PhotoChooseType aPhotoOptionType) {
		if (aPhotoOptionType != null) {
			// Marked as changed for any option, including a gallery or camera request whose result
			// never arrives.
			mPhotoChanged = true;
			if (aPhotoOptionType.Code == GET_PHOTO_REMOVE_PHOTO) {
				mItem.getContactImage().setImageBitmap(mDefaultImageDrawable);
			} else if (aPhotoOptionType.Code == GET_PHOTO_FROM_GALLERY) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// The image view is handed to MainAct before each launch, and the fixed numbers
				// passed to startActivityForResult are the request codes its result arrives under.
				mMainAct.setContactImageView(mItem.getContactImage());
				mMainAct.startActivityForResult(Intent.createChooser(intent, mMainAct.getResources().getString(R.string.tCompleteActionUsing)),
						210);
			} else if (aPhotoOptionType.Code == GET_PHOTO_FROM_CAMERA) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes to the URI from the image controller and is also asked to
				// return data.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUiCtrl.getImageCaptureUri());
				mMainAct.setContactImageView(mItem.getContactImage());
				try {
					intent.putExtra("return-data", true);
					// Only the camera launch is guarded; if no camera activity exists, the error
					// is logged and nothing else changes.
					mMainAct.startActivityForResult(intent, 211);
	            } catch (ActivityNotFoundException e) {
	                Log.e(LOG_TAG,"Activity for \"get photo from camera\" not found", e);
	            }
			}
		}
	}
	
    private void openExtensionChooser(ArrayList<PhoneNumber> aList) {
		ExtensionDialogChooser lChooser = new ExtensionDialogChooser(mMainAct, aList, this);
		lChooser.show();
	}
	
	private void openPhotoChooser(ArrayList<PhotoChooseType> aList) {
		PhotoDialogChooser lChooser = new PhotoDialogChooser(mMainAct, aList, this);
		lChooser.show();
	}
	
	// collects the old contact and all data from the UI and write it into the aContact object
	// return a proper valuation result
	private EValidationResult collectScreenData(ContactFullInfo aContact) {
		
		// Stays UnknownError if the screen was never shown, because mAdapter is still null.
		EValidationResult loReturnValue = EValidationResult.UnknownError;
		
		if (mItem != null && mAdapter != null) {
			loReturnValue = EValidationResult.OK;
			// The id and raw key come from the contact being edited, so saving updates it rather
			// than making a new one.
			aContact.setId(mContact.getId());
			aContact.setRawKey(mContact.getRawKey());
			
			String lsFirstName = mItem.getFirstName().getText().toString().trim();
			aContact.setFirstName(lsFirstName);
			
			String lsLastName = mItem.getLastName().getText().toString().trim();
			aContact.setLastName(lsLastName);
		
			// The display name is the trimmed first and last names joined by a space; it is empty
			// only when both are, which yields NoName.
			String lsDisplayName = String.format("%s %s", lsFirstName, lsLastName).trim();
			aContact.setDisplayName(lsDisplayName);
		
			if (TextUtils.isEmpty(lsFirstName) && TextUtils.isEmpty(lsLastName) && TextUtils.isEmpty(lsDisplayName)) {
				loReturnValue = EValidationResult.NoName;
			}
			String lsCompany = mItem.getCompany().getText().toString().trim();
			aContact.setCompany(lsCompany);

			if (Utils.isCompatible(9)) {
				String lsSipAddress = mItem.getSipAddress().getText().toString().trim();
				aContact.setSipAddress(lsSipAddress);
			}
			
			String lsEmail = mItem.getEmail().getText().toString().trim();
			aContact.setEmail(lsEmail);
			
			// Text "101@pbx" sets extension "101" and domain "pbx", and the account is the
			// nickname of the first SIP account whose domain equals "pbx"; if none matches, no
			// account is set. Text without "@" sets only the extension.
			String lsExtension = mItem.getExtensionButton().getText().toString().trim();
			
			if (!TextUtils.isEmpty(lsExtension)) {
				if (lsExtension.contains("@")) {
					String[] lsExtensionParts = lsExtension.split("@");
					if (lsExtensionParts.length >= 1) {
						aContact.setExtension(lsExtensionParts[0]);
						if (lsExtensionParts.length > 1) {
							String lsDomain = lsExtensionParts[1];
							if (!TextUtils.isEmpty(lsDomain)) {
								aContact.setDomain(lsDomain);
								Account lAccount = null;
								List<Account> loList = mMainAct.getUIController().
									getAccountsUICBase().getUICtrlEvents().getAccounts(EAccountType.Sip);
								for (Account tAccount : loList) {
									if (tAccount.getDomain().equals(lsDomain)) {
										lAccount = tAccount;
										break;
									}
								}
								if (lAccount != null) {
									aContact.setAccount(lAccount.getNickname());
								}
							}
						}
					}
				} else {
					aContact.setExtension(lsExtension);
				}
			} else if (mContact.isBuddyContact()) {
				loReturnValue = EValidationResult.NoExtension;
			}

			aContact.setPhotoChanged(mPhotoChanged);
			// If the image is back to the default avatar, the photo is cleared and hasPhoto is set
			// false; otherwise the shown bitmap is saved.
			if (mPhotoChanged && mItem.getContactImage() != null) {
				Bitmap bitmap = ((BitmapDrawable) mItem.getContactImage().getDrawable()).getBitmap();
				if (!mDefaultImageDrawable.equals(bitmap)) {
					aContact.setPhoto(bitmap);
					aContact.setHasPhoto(true);
				} else {
					aContact.setPhoto(null);
					aContact.setHasPhoto(false);
				}
			}
			ArrayList<PhoneNumber> lPhones = new ArrayList<PhoneNumber>();
			// Any non-blank phone row restores the earlier result, so NoPhoneNumber overrides all
			// other results when every row is blank. For example, an empty name with no phones
			// reports NoPhoneNumber, not NoName. Blank rows are left out of the saved list.
			EValidationResult tempVal = loReturnValue;
			loReturnValue = EValidationResult.NoPhoneNumber;
			for (PhoneNumber tPhoneNumber : mAdapter.getPhoneList()) {
				String lsNumber = tPhoneNumber.getNumber();
				if (!TextUtils.isEmpty(lsNumber.trim())) {
					lPhones.add(tPhoneNumber);
					loReturnValue = tempVal;
				}
			}
			aContact.setPhones(lPhones);
		}
		return loReturnValue;
	}
	
	private void saveContact(ContactFullInfo aContact, EValidationResult aValidationResult) {
		if (aValidationResult == EValidationResult.OK) {
			boolean lbSubscribe = false;
			boolean lbUnSubrcribe = false;
			
			IBuddyUICtrlEvents buddyCtrl = mMainAct.getUIController().getBuddyUICBase().getUICtrlEvents();
			IContactsUICtrlEvents contactCtrl = mMainAct.getUIController().getContactsUICBase().getUICtrlEvents();
			// The stored version of the contact is loaded so that old and new extensions can be
			// compared.
			ContactFullInfo lOldContact = contactCtrl.getFullContactData(mContact.getId());
			
			// A subscription is made when the new contact has an extension and it is new (id 0 or
			// less), had no extension before, or has no buddy for that extension and account yet.
			if (aContact.containsExtension() && (aContact.getId() <= 0 || 
					(lOldContact != null && !lOldContact.containsExtension()) ||
					buddyCtrl.getBuddy(aContact.getExtensionWithDomain(), aContact.getAccountId()) == null)) {
				lbSubscribe = true;
			}
			
			// An unsubscribe is made when the stored contact had an extension that is now gone or
			// differs in its extension-with-domain text.
			if (lOldContact != null && lOldContact.containsExtension() && 
					(!aContact.containsExtension() || !lOldContact.getExtensionWithDomain().equals(aContact.getExtensionWithDomain()))) {
				lbUnSubrcribe = true;
			}
			
			// Buddy changes run only after a successful save, removing the old buddy before adding
			// the new one; on failure, the screen stays open with a failure toast.
			boolean lbSuccess = contactCtrl.saveContactChanges(mContact, aContact);
				
			if (lbSuccess) {
				if (lbUnSubrcribe) {
					buddyCtrl.removeBuddy(lOldContact.getExtensionWithDomain());
				}
				if (lbSubscribe) {
					buddyCtrl.addNewBuddyWithName(aContact.getAccountId(), aContact.getExtensionWithDomain(),
						aContact.getId(), aContact.getDisplayName(), "", EAccountType.Sip);
				}
				returnToParentScreen();
				CustomToast.makeText(mMainAct, R.string.tSaveContactSuccessfull, Toast.LENGTH_LONG).show();
			} else {
				CustomToast.makeText(mMainAct, R.string.tSaveContactFailed, Toast.LENGTH_LONG).show();
			}
		} else {
			showErrorMessage(aValidationResult);
		}
	}
	
	private void returnToParentScreen() {
		mBuddyListTab.backToPreviousScreen();
	}
	
	/**
	 * OK has no case here, so it keeps -1 and no toast is shown.
	 */
	private void showErrorMessage(EValidationResult aValidationResult) {
		int liErrorMessage = -1;
		switch (aValidationResult) {
		case UnknownError:
			liErrorMessage = R.string.tSaveContactFailed;
			break;
			
		case NoName:
			liErrorMessage = R.string.tSaveContactFailedName;
			break;

		case NoExtension:
			liErrorMessage = R.string.tSaveContactFailedExtension;
			break;
			
		case NoPhoneNumber:
			liErrorMessage = R.string.tSaveContactErrorNoPhoneNumber;
			break;
		}
		if (liErrorMessage > 0) {
			CustomToast.makeText(mMainAct, liErrorMessage, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void notMorePresentedToUser(){
		// Hides the soft keyboard when the screen is no longer shown, using the phone container's
		// window token.
		InputMethodManager imm = (InputMethodManager) mBuddyListTab.getMainAct().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mListView.getWindowToken(), 0);
	}
	
	/**
	 * Tints the buttons, edit field backgrounds, section titles and dividers with the primary
	 * color.
	 */
	private void _applyColors(){
		int primaryColor = ColorHelper.getPrimaryColor();
		mItem.getSaveContactButton().setBackgroundDrawable(ColorHelper.getDrawable(R.drawable.inverted_btn_bkg));
		mItem.getCancelButton().setBackgroundDrawable(ColorHelper.getDrawable(R.drawable.inverted_btn_bkg));
		
		mItem.getFirstName().getBackground().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
		mItem.getLastName().getBackground().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
		mItem.getCompany().getBackground().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
		mItem.getEmail().getBackground().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
		mItem.getSipAddress().getBackground().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
		mItem.getExtensionButton().getBackground().setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
		
		mItem.getAddPhoneButton().setBackgroundDrawable(ColorHelper.getDrawable(R.drawable.btn_bkg)); 
		
		((TextView)mInflatedView.findViewById(R.id.contacts_edit_Email)).setTextColor(primaryColor);
		((TextView)mInflatedView.findViewById(R.id.contacts_edit_phone)).setTextColor(primaryColor);
		((TextView)mInflatedView.findViewById(R.id.contacts_edit_tvExtensionTitle)).setTextColor(primaryColor);
		((TextView)mInflatedView.findViewById(R.id.contacts_edit_tvSipAddressTitle)).setTextColor(primaryColor);
		
		mInflatedView.findViewById(R.id.contacts_edit_dividerEmail).setBackgroundColor(primaryColor);
		mInflatedView.findViewById(R.id.contacts_edit_dividerPhone).setBackgroundColor(primaryColor);
		mInflatedView.findViewById(R.id.contacts_edit_dividerPresence).setBackgroundColor(primaryColor);
		mInflatedView.findViewById(R.id.contacts_edit_dividerSipAddress).setBackgroundColor(primaryColor);
	}
}
