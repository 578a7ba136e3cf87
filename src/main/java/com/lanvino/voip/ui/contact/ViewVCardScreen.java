/*
 * Builds a contact detail view for one XMPP buddy and shows it inside a tab's frame layout. The
 * constructor inflates the layout, wires the listeners and subscribes to the color settings group.
 * showScreen then fills the avatar, name, presence, phone rows and editable display name. The back
 * key saves a changed name through the buddy controller, and presence and settings callbacks
 * refresh the shown parts. onClick, onKey and onPresenceStatusChanged read the buddy that
 * showScreen stores, so showScreen must run before them.
 */
package com.lanvino.voip.ui.contact;
import com.lanvino.common.controller.Controllers;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.ColorPickerPreference;
import com.lanvino.voip.ui.MainAct;
import com.lanvino.voip.ui.TabBase2;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;

import java.util.ArrayList;
import java.util.Set;

/**
 * One instance serves as the click listener for the Send IM button, the key listener for the
 * display name field and the observer for color setting changes.
 */
public class ViewVCardScreen implements View.OnClickListener,
		View.OnKeyListener,
		ISettingsUiObserver {
	private final static String LOG_TAG =  ViewVCardScreen.class.getSimpleName();

	private IUIController mUIController;
	private TabBase2 mTab;
	private MainAct mMainAct;
	private ViewGroup mInflatedView;
	private XmppBuddy mXmppBuddy;
	private BuddyVCardWrapper mScreen;
	/**
	 * Bitmap taken from the default_avatar resource, shown when the buddy has no vCard or its
	 * vCard has no avatar.
	 */
	private Bitmap mDefaultImageDrawable;

	private IViewPerson mVCardScreen;

    private LinearLayout mListView;
    /**
     * Fills mListView with one row per phone number and is given the owning screen for callbacks.
     */
    private VCardPhoneAdapter mAdapter;
	LinearLayout mBuddyVcardTopRightLayout;
	TextView mBuddyVcardTvPhone;
	TextView mBuddyVcardTvDisplayName;
	TextView mBuddyVcardTvSendIM;
	View mBuddyVcardTvDisplayNameDivider;
	View mBuddyVcardTvSendIMDivider;
	EditText mDisplayNameEt;
	Button mSendIMBtn;

	private ISettingsUiCtrlActions mSettingsUiCtrl;
	private IGuiKey mCustomColorGuiKey;
	private EGuiVisibility mGuiVis;

	public ViewVCardScreen(TabBase2 aTab, IViewPerson aVCardScreen) {
		mTab = aTab;
		mMainAct = mTab.getMainAct();
		mUIController = mMainAct.getUIController();
		mVCardScreen = aVCardScreen;
		
		// Inflated with no parent, so the view stays detached until showScreen adds it to the
		// tab's frame layout.
		mInflatedView = (ViewGroup)ViewGroup.inflate(mMainAct, R.layout.buddy_vcard, null);
        mListView = (LinearLayout)mInflatedView.findViewById(R.id.buddy_vcard_llPhoneContainer);
        mAdapter = new VCardPhoneAdapter(mMainAct, mListView, mVCardScreen);
		mScreen = new BuddyVCardWrapper(mInflatedView);
		mScreen.getDisplayName().setOnKeyListener(this);
		mScreen.getSendIMButton().setOnClickListener(this);
		mDefaultImageDrawable = ((BitmapDrawable)mMainAct.getResources().getDrawable( 
		        R.drawable.default_avatar)).getBitmap();
		
		mBuddyVcardTopRightLayout = (LinearLayout) mInflatedView.findViewById(R.id.buddy_vcard_top_right_layout);
		mBuddyVcardTvPhone = (TextView) mInflatedView.findViewById(R.id.buddy_vcard_tvPhone);
		mBuddyVcardTvDisplayName = (TextView) mInflatedView.findViewById(R.id.buddy_vcard_tvDisplayName);
		mBuddyVcardTvSendIM = (TextView) mInflatedView.findViewById(R.id.buddy_vcard_tvSendIM);
		mBuddyVcardTvDisplayNameDivider = mInflatedView.findViewById(R.id.buddy_vcard_ivDisplayNameDivider);
		mBuddyVcardTvSendIMDivider = mInflatedView.findViewById(R.id.buddy_vcard_ivSendIMDivider);
		mDisplayNameEt = (EditText) mInflatedView.findViewById(R.id.buddy_vcard_etDisplayName);
		mSendIMBtn = (Button) mInflatedView.findViewById(R.id.buddy_vcard_ibSendIM);

		mSettingsUiCtrl = mUIController.getSettingsUICBase().getUICtrlEvents();
		// Only the ColorSettings group is observed, so onSettingsChanged fires for color changes
		// alone.
		mSettingsUiCtrl.attachObserver(this, new ESettingGroup[]{ESettingGroup.ColorSettings});
		mCustomColorGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("CustomColor");
		mGuiVis = mSettingsUiCtrl.getGuiVisibility(mCustomColorGuiKey);
		// At construction the colors are applied only when the CustomColor key is Enabled;
		// onSettingsChanged later applies them without this check.
		if (mGuiVis != null && mGuiVis == EGuiVisibility.Enabled) {
			applyColors();
		}
    }
	
	public void showScreen(Object aObject) {
		// A null argument also fails instanceof, so null is logged and ignored here as well.
		if( !(aObject instanceof XmppBuddy) ){
			Log.e(LOG_TAG, "specified mXmppBuddy == " + aObject);
			return;
		}
		
		mXmppBuddy = (XmppBuddy)aObject;
		
		if( mXmppBuddy == null ){
			Log.e(LOG_TAG, "mXmppBuddy is NULL");
			return;
		}

		VCard lVCard = mXmppBuddy.getVCard();
		Presence lPresence = mXmppBuddy.getPresence();
		
		// Starts empty so that a buddy without a vCard ends up with the phone container hidden.
		ArrayList<VCard.PhoneNumberType> loList = new ArrayList<VCard.PhoneNumberType>();
		if( lVCard != null ){
			// The adapter receives a new list built from the vCard's phone list.
			loList = new ArrayList<VCard.PhoneNumberType>(lVCard.getPhoneList());
			if( lVCard.getAvatar() == null ){
				mScreen.getContactImage().setImageBitmap(mDefaultImageDrawable);
			}
			else {
				mScreen.getContactImage().setImageBitmap(lVCard.getAvatar());
			}
			
			// With a vCard, its formatted name is shown rather than the buddy's display name.
			mScreen.getContactName().setText(lVCard.getFormattedName());
		}
		else {
			mScreen.getContactImage().setImageBitmap(mDefaultImageDrawable);
			mScreen.getContactName().setText(mXmppBuddy.getDisplayName());
		}
		
		// The view is reused across calls, so without a presence the icon and note are cleared.
		if( lPresence != null ){
			mScreen.getPresenceImage().setImageResource(lPresence.getStatus().getIconResourceId());
			mScreen.getPresenceNote().setText(lPresence.getPresenceNote());
		}
		else {
			mScreen.getPresenceImage().setImageDrawable(null);
			mScreen.getPresenceNote().setText("");
		}
        
        // For example, two phone numbers give VISIBLE and zero give GONE.
        int i = loList.size() > 0 ? View.VISIBLE : View.GONE;
        mScreen.getPhoneContainer().setVisibility(i);
		
		mAdapter.assignData(loList, mXmppBuddy.getDisplayName());
		
		mScreen.getDisplayName().setText(mXmppBuddy.getDisplayName());
		// Clearing focus keeps the name field from starting in edit mode each time the screen is
		// shown.
		mScreen.getDisplayName().clearFocus();
		mTab.getFrameLayout().addView(mInflatedView);
	}
	
	@Override
	public void onClick(View v) {
		// Only the Send IM button has this listener, so any click opens an eIM session with the
		// buddy's account and address and hands that session to the owning screen.
		ImSession lImSession = mUIController.getImUICBase().getUICtrlEvents().startImSession(
				mXmppBuddy.getAccount(), mXmppBuddy.getImAddress(), ImSession.ESessionType.eIM);
		
		mVCardScreen.onSendImClicked(v, lImSession);
	}

	@Override
	public boolean onKey(View aView, int aKeyCode, KeyEvent aEvent) {
		Log.d(LOG_TAG, "ViewVCardScreen:onKey is back " + (aKeyCode == KeyEvent.KEYCODE_BACK));
		// On the back press (the tab leaves this screen on key down, so the release never comes
		// here), the edited name is saved only when its trimmed text is non-empty and differs
		// from the buddy's current name.
		if( aKeyCode == KeyEvent.KEYCODE_BACK && aEvent.getAction() == KeyEvent.ACTION_DOWN ){
			
			// Trimming means a name of only spaces counts as empty and is not saved.
			String lsDisplayName = mScreen.getDisplayName().getText().toString().trim();
			String lsAddress = mXmppBuddy.getImAddress();
			String lsAccountId = mXmppBuddy.getAccount();
			
			if( mXmppBuddy != null 
				&& !TextUtils.isEmpty(lsDisplayName) 
					&& !mXmppBuddy.getDisplayName().equals(lsDisplayName)){
					Controllers.get().buddy.editBuddyName(
							lsAccountId, lsAddress, lsDisplayName);
				}
		}
		
		// Returning false leaves the key unconsumed, so the back press still reaches the normal
		// handling that leaves the screen.
		return false;
	}

	public void onPresenceStatusChanged(Account     aAccount, 
										String      aRemoteAddress, 
										Presence.EPresenceStatus aNewPresenceStatus,
										String		aPresenceNote){
		// The update applies only when the remote address exactly equals the shown buddy's IM
		// address. Updates for other contacts are ignored.
		if( aRemoteAddress.equals(mXmppBuddy.getImAddress()) ){
			mScreen.getPresenceImage().setImageResource(aNewPresenceStatus.getIconResourceId());
			mScreen.getPresenceNote().setText(aPresenceNote);
		}
	}

	/**
	 * Detaches this view and its phone adapter from the settings controller; the owning screen
	 * calls it when it is destroyed.
	 */
	public void onDestroyUI() {
		mSettingsUiCtrl.detachObserver(mAdapter);
		mSettingsUiCtrl.detachObserver(this);
	}

	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings) {
		applyColors();
	}
	
	/**
	 * Reads the PhoneForegroundColor setting, converts it to a color int, and uses that one color
	 * for the header background, the three labels, the two dividers and the tint of the field and
	 * button.
	 */
	private void applyColors() {
	
		int color = ColorPickerPreference.convertToColorInt(
				mSettingsUiCtrl.getStr(ESetting.PhoneForegroundColor));				
		mBuddyVcardTopRightLayout.setBackgroundColor(color);
		mBuddyVcardTvPhone.setTextColor(color);
		mBuddyVcardTvDisplayName.setTextColor(color);
		mBuddyVcardTvSendIM.setTextColor(color);
		mBuddyVcardTvDisplayNameDivider.setBackgroundColor(color);
		mBuddyVcardTvSendIMDivider.setBackgroundColor(color);
		// SRC_ATOP draws the color only where the background drawable is already painted, so the
		// shape and transparency of the background stay as they are.
		mDisplayNameEt.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		mSendIMBtn.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);		
	}

}
