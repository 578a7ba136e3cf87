/*
 * Fills a contact detail view for one ContactFullInfo and handles taps on its buttons. The
 * constructor inflates the layout once, makes this object the click listener for five action
 * buttons and applies the theme colors. showScreen then sets the photo, name, company or account
 * name, presence, the buttons for the contact type, the phone list (passed to ContactPhoneAdapter)
 * and the IM and email rows, and attaches the view to the tab. onClick uses the contact saved by
 * the last successful showScreen, so it needs that call first. The genband setting picks whether
 * the account name or the company is shown and where presence is read from.
 */
package com.lanvino.voip.ui.contact;
import com.lanvino.voip.ui.contacts.wrappers.ContactScreenWrapper;

import com.lanvino.voip.uicontroller.tab.TabUICtrl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.ColorHelper;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.EBriaTab;
import com.lanvino.voip.ui.MainAct;
import com.lanvino.voip.ui.TabBase2;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.ArrayList;

public class ViewSipScreen implements View.OnClickListener {
	private static final String LOG_TAG = "ViewSipScreen"; 
	
	enum EViewType {
		eContact,
		eBuddy
	};
	
	private MainAct mMainAct;
	private IUIController mUIController;
    private ISettingsUiCtrlActions mSettingsUiCtrl;
	private TabBase2 mTab;
	private ViewGroup mInflatedView;
	private LinearLayout mListView;	
	private IViewSipPerson mSipPersonScreen;	
	private ContactPhoneAdapter mAdapter;
	private ContactScreenWrapper mScreen;
	/**
	 * Fallback photo, decoded once in the constructor and used whenever the contact's own photo is
	 * null.
	 */
	private Bitmap             mDefaultImageDrawable;
	private ContactFullInfo mContact;	
	/**
	 * The edit button's label from the layout, saved before showScreen can change it. LDAP
	 * contacts relabel the button to tAddToNative, and other contact types restore this text, so
	 * the label does not carry over from one contact to the next.
	 */
	private CharSequence mEditContactLabel;
	
    /**
     * The tab passed in must really be a ContactBuddyTab, because showScreen casts mTab to that
     * type. The view is built here only once and is reused by every showScreen call.
     */
    public ViewSipScreen(TabBase2 aTab, IViewSipPerson aSipPersonScreen,EViewType aViewType) {
        
        mTab = aTab;
        mUIController = mTab.getMainAct().getUIController();
        mMainAct = mTab.getMainAct();
        mSettingsUiCtrl = mUIController.getSettingsUICBase().getUICtrlEvents();       
         
        mSipPersonScreen = aSipPersonScreen;
        
        // Inflated with no parent. It only joins the view tree when showScreen adds it to the
        // tab's frame layout.
        mInflatedView = (ViewGroup) ViewGroup.inflate(mMainAct, R.layout.contacts_view, null);
        mListView = (LinearLayout)mInflatedView.findViewById(R.id.contacts_view_llPhoneContainer);
                
        mAdapter = new ContactPhoneAdapter(mMainAct, mListView, mSipPersonScreen);        
        
        mScreen = new ContactScreenWrapper(mInflatedView);
        mScreen.getSendIMButton().setOnClickListener(this);
        mScreen.getSendEmailButton().setOnClickListener(this);
        mScreen.getEditContactButton().setOnClickListener(this);
        // Read right after the listeners are wired, while the button still shows its layout text,
        // before any showScreen has changed it.
        mEditContactLabel = mScreen.getEditContactButton().getText();
        mScreen.getAddAsFriendButton().setOnClickListener(this);
        mScreen.getAddToNativeButton().setOnClickListener(this);
        
        mDefaultImageDrawable =  ((BitmapDrawable) mMainAct.getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
        // Must run after mInflatedView and mScreen are assigned, since applyColors finds its views
        // through both.
        applyColors();
    }
    
    /**
     * Takes an Object because screen parameters are passed untyped. Anything that is not a
     * ContactFullInfo, null included, is logged and ignored, and the earlier mContact stays in
     * place.
     */
    public void showScreen(Object aObject) {
      
        // only full contact info can be shown
        ContactFullInfo contact = null;
        if (!(aObject instanceof ContactFullInfo)) {
            Log.e(LOG_TAG, "specified mXmppBuddy == " + aObject );
            return;
        } else {
            contact = (ContactFullInfo) aObject;
        }
        
        mContact = contact;
        
        if (mContact == null) {
            Log.e(LOG_TAG, "mContact is NULL");
            return;
        }
        
        // initialize view
        
        boolean   lbImEnabled;
        boolean   lbGanbandEnabled;

        // IM/presence setting. It controls whether the presence row is shown and, with the genband
        // flag, the IM button.
        lbImEnabled = mUIController.getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ImPresence);
        lbGanbandEnabled = mUIController.getSettingsUICBase().getUICtrlEvents().genbandEnabled();

        int liVisibility;
        
        Bitmap lImageBitmap;
        lImageBitmap = mContact.getPhoto();
        if(lImageBitmap==null){
        	lImageBitmap = mDefaultImageDrawable;
        }
        
        mScreen.getContactImage().setImageBitmap(lImageBitmap);        
        mScreen.getContactName().setText(mContact.getDisplayNameForUI());
                
        // Company or Account name
        String  lsCompany = mContact.getCompany();
        // With genband on, the row shows the name of the account the contact belongs to, and is
        // hidden if that account id has no account. With genband off, it shows the company and is
        // hidden when the company is empty.
        if( lbGanbandEnabled ){
            Account  account;
            account = mUIController.getAccountsUICBase().getUICtrlEvents().getAccount( mContact.getAccountId() );
            if( account != null ){
                mScreen.getCompany().setVisibility(View.VISIBLE);
                mScreen.getCompany().setText(account.getAccountName());
            } else {
                mScreen.getCompany().setVisibility(View.GONE);
            }
        } else {
            if( !TextUtils.isEmpty( lsCompany ) ){
                mScreen.getCompany().setVisibility(View.VISIBLE);
                mScreen.getCompany().setText(lsCompany);
            } else {
                mScreen.getCompany().setVisibility(View.GONE);
            }
        }
        // Show presence status, if available
        Presence     lPresence;
        lPresence = null;
        // Presence is only looked up for contacts that have an extension. Genband reads it from
        // the contact itself; otherwise it comes from the buddy matching that extension, searched
        // with a null account.
        String lsExtension = mContact.getExtensionWithDomain();
        if( !TextUtils.isEmpty( lsExtension ) ){
            if( lbGanbandEnabled ){
                lPresence = mContact.getPresence();
            } else {
                IBuddy   lBuddy = mUIController.getBuddyUICBase().getUICtrlEvents().getBuddy(lsExtension, null);
                if( lBuddy != null ){
                    lPresence = lBuddy.getPresence();
                }
            }
        }
        
        // Throws ClassCastException if mTab is not a ContactBuddyTab. The current buddy screen is
        // used only to hide presence while viewing a genband directory contact.
        EBuddyScreen cursc = ((ContactBuddyTab)mTab).getCurrentBuddyScreen();
        
        // All three conditions are needed. For example, a buddy with presence, IM enabled and the
        // eViewContact screen shows the row. The same buddy on eViewGbDirContact falls into the
        // else branch.
        if ((lPresence != null) && (lbImEnabled) && (!cursc.equals(EBuddyScreen.eViewGbDirContact))) {
            mScreen.getPresenceInfo().setVisibility(View.VISIBLE);
            mScreen.getPresenceImage().setImageDrawable(lPresence.getStatus().getIcon());
        
            String   lPresencestatus; 
            lPresencestatus = lPresence.getStatus().getString();
            mScreen.getPresenceText().setText(lPresencestatus + " ");
            mScreen.getPresenceNote().setVisibility(View.GONE);
            
            // With presence shown, the name only wraps its content, which leaves room for the
            // presence row under it.
            LinearLayout.LayoutParams lLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mScreen.getContactName().setLayoutParams(lLParams);
            mScreen.getPresenceImage().setVisibility(View.VISIBLE);
            
        } else {
            mScreen.getPresenceInfo().setVisibility(View.GONE);
            mScreen.getPresenceImage().setVisibility(View.GONE);
            // With no presence and no company, the name fills all the height. If a company line is
            // shown, it wraps its content.
            if( TextUtils.isEmpty( lsCompany ) ){
                LinearLayout.LayoutParams lLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                mScreen.getContactName().setLayoutParams(lLParams);
            } else {
                mScreen.getContactName().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
        
        // The buttons depend on the contact type. Directory entries get "add as friend" and "add
        // to native" instead of edit. LDAP entries reuse the edit button, relabeled, and onClick
        // passes the type on so the callee can tell the cases apart. All other types get the edit
        // button with its saved label.
        if( mContact.getType() == ContactFullInfo.ContactFullInfoType.GENBAND_DIRECTORY  ) {
            mScreen.getEditContactButton().setVisibility(View.GONE);
            mScreen.getAddAsFriendButton().setVisibility(View.VISIBLE);
            mScreen.getAddToNativeButton().setVisibility(View.VISIBLE);
            mScreen.getPresenceImage().setVisibility(View.GONE);
        } else if( mContact.getType() == ContactFullInfo.ContactFullInfoType.LDAP ) {
        		// if contact from LDAP
        		Log.d(LOG_TAG, "viewing ldap");
        		mScreen.getAddToNativeButton().setVisibility(View.GONE);
        		mScreen.getEditContactButton().setVisibility(View.VISIBLE);
        		mScreen.getEditContactButton().setText(R.string.tAddToNative);
        		mScreen.getAddAsFriendButton().setVisibility(View.GONE);
        		mScreen.getPresenceImage().setVisibility(View.GONE);
        }else {
            mScreen.getEditContactButton().setVisibility(View.VISIBLE);
            mScreen.getEditContactButton().setText(mEditContactLabel);
            mScreen.getAddAsFriendButton().setVisibility(View.GONE);
            mScreen.getAddToNativeButton().setVisibility(View.GONE);
        }
        
        // Phones and Sip-Address
        ArrayList<PhoneNumber> loList = new ArrayList<PhoneNumber>();
        for (PhoneNumber tPhone : mContact.getPhones()){
        	if (tPhone.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber){        		
        		loList.add(tPhone);
        	}
        }
        for (PhoneNumber tPhone : mContact.getSoftphones()){
    		loList.add(tPhone);
        }
        String lsSipAddress = mContact.getSipAddress();
        
        // The phone section is hidden only when there is no SIP address and no number. A SIP
        // address alone keeps it visible.
        if ((TextUtils.isEmpty(lsSipAddress)) && (loList.size() <= 0)) {
            liVisibility = View.GONE;
        } else  {
            liVisibility = View.VISIBLE;
        }
        mScreen.getPhoneContainer().setVisibility(liVisibility);
        
        // IM send button
        if ((!TextUtils.isEmpty(lsExtension)) && ((lbImEnabled) || (lbGanbandEnabled))) {
            liVisibility = View.VISIBLE;
        } else {
            liVisibility = View.GONE;
        }
        // The IM/presence setting has the final say. When it is off, the IM button, label and
        // divider are hidden even if genband made liVisibility VISIBLE.
        if (!(mSettingsUiCtrl.getBool(ESetting.ImPresence))) {
            mScreen.getSendIMButton().setVisibility(View.GONE);
            mScreen.getSendIM().setVisibility(View.GONE);
            mScreen.getIMDivider().setVisibility(View.GONE);
        } else {
        mScreen.getSendIMButton().setVisibility(liVisibility);
            mScreen.getSendIM().setVisibility(liVisibility);
            mScreen.getIMDivider().setVisibility(liVisibility);
        }
            
        // EMail
        String lsEmail = mContact.getEmail();
        // The email button, label and divider appear and disappear together, depending only on
        // whether the contact has an email.
        if (TextUtils.isEmpty(lsEmail)) {
            liVisibility = View.GONE;
        } else {
            liVisibility = View.VISIBLE;
        }
        mScreen.getSendEmailButton().setVisibility(liVisibility);
        mScreen.getSendEMail().setVisibility(liVisibility);
        mScreen.getEMailDivider().setVisibility(liVisibility);
        if( lbGanbandEnabled ) {
            mScreen.getSendEmailButton().setText( lsEmail  );
        }
        mScreen.getSendEmailButton().setText( lsEmail  );
        
        String lsDisplayName = mContact.getDisplayName();

        // With no display name, the first and last names are joined with one space, so "Ann" and
        // "Lee" give "Ann Lee".
        if (TextUtils.isEmpty(lsDisplayName)) {
            lsDisplayName = String.format("%s %s",mContact.getFirstName(),mContact.getLastName());
        }

        //load view for phones listing
        mAdapter.assignData(loList, lsSipAddress, lsDisplayName);
        
        // Attaches the same view object on every call. Android rejects a view that already has a
        // parent, so the view must be detached from the frame layout before showScreen runs again.
        mTab.getFrameLayout().addView(mInflatedView);
    }
        
    /**
     * Dispatches on the clicked view's id. All branches read mContact, so a contact must already
     * have been shown.
     */
    @Override
    public void onClick(View aView) {
    	
        if (aView.getId() == R.id.contacts_view_ibSendIM) {           
            // Get an IM session on this account to the remote address
            Account lAccount = mUIController.getAccountsUICBase().getUICtrlEvents().getAccount(mContact.getAccountId());
            if (lAccount == null) {
                lAccount = mUIController.getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
            }
            
            if (lAccount != null) {
                String     lsExtension = mContact.getExtensionWithDomain();
                String     lsDisplayName = mContact.getDisplayNameForUI();
                if( !TextUtils.isEmpty( lsExtension ) ){
                    // Opens an IM session keyed by the account nickname and the extension. The
                    // session gets the contact's UI name and, when available, presence from the
                    // same source showScreen uses. Here, however, the buddy lookup is scoped to
                    // the account nickname.
                    ImSession  lImSession = mUIController.getImUICBase().getUICtrlEvents().startImSession(lAccount.getNickname(), lsExtension, ImSession.ESessionType.eIM);
                    lImSession.setNickname( lsDisplayName );
                    boolean  lbGanbandEnabled = false;
                    lbGanbandEnabled = mUIController.getSettingsUICBase().getUICtrlEvents().genbandEnabled();
                    if( lbGanbandEnabled ){
                        lImSession.setPresence(mContact.getPresence());
                    } else {
                        IBuddy   lBuddy = mUIController.getBuddyUICBase().getUICtrlEvents().getBuddy(lsExtension, lAccount.getNickname());
                        if( lBuddy != null ){
                            lImSession.setPresence(lBuddy.getPresence());
                        }
                    }
                    mSipPersonScreen.onSendImClicked(aView, lImSession);
                }else{
                    CustomToast.makeText(mMainAct,R.string.tNoExtensionSelected, Toast.LENGTH_LONG).show();
                }
            }else {
            	CustomToast.makeText(mMainAct,R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
            }
        } else if (aView.getId() == R.id.contacts_view_ibEditContacts) {
        	// Editing is delegated to the owning person screen with all the keys that identify the
        	// contact, type included. This lets LDAP entries be handled as "add to native".
        	mSipPersonScreen.onEditContactClicked(aView,mContact.getAccountId(), mContact.getId(), mContact.getRawKey(),mContact.getType());
            
        } else if( aView.getId() == R.id.contacts_view_ibAddAsFriend) {
            // The contact is stored as the target screen's parameter before the tab switch, so
            // that the screen finds it when showScreen runs. ViewVCardBuddy reads its own
            // parameter the same way. The order matters: switch to the buddy list tab first, then
            // show the screen by its ordinal.
            EBuddyScreen.eEditGBFriendScreen.setParam( mContact );
            TabUICtrl.get(mUIController).getUICtrlEvents().setActiveTab(EBriaTab.eBuddyListTab, false);
            TabUICtrl.get(mUIController).getUICtrlEvents().getActiveTab().showScreen(EBuddyScreen.eEditGBFriendScreen.ordinal());
        } else if( aView.getId() == R.id.contacts_view_ibAddToNative ) {
            EBuddyScreen.eEditContacts.setParam( mContact );
            TabUICtrl.get(mUIController).getUICtrlEvents().setActiveTab(EBriaTab.eBuddyListTab, false);
            TabUICtrl.get(mUIController).getUICtrlEvents().getActiveTab().showScreen(EBuddyScreen.eEditContacts.ordinal());
        } else if (aView.getId() == R.id.contacts_view_ibSendEmail) {
            String lsEmail = mContact.getEmail();
            sendEmail(lsEmail);
        }	
    }    	
    
    /**
     * Updates only the icon and text, and only when the address equals the shown contact's
     * extension. Visibility is left unchanged, so a presence row that showScreen hid stays hidden.
     */
    public void onPresenceStatusChanged( Account aAccount, String aRemoteAddress, Presence.EPresenceStatus aNewPresenceStatus, String aPresenceNote ) {
    	if( mContact != null ) {
    		if( !TextUtils.isEmpty( aRemoteAddress ) ) {
    			if( aRemoteAddress.equals( mContact.getExtensionWithDomain() ) ) {
    				mScreen.getPresenceImage().setImageResource( aNewPresenceStatus.getIconResourceId() );
    	    		mScreen.getPresenceText().setText( aNewPresenceStatus.getString() + " "  );
    	    		mScreen.getPresenceNote().setVisibility(View.GONE);
    			}
    		}
    	}
    }

	/**
	 * Hands a plain-text ACTION_SEND intent to the system, with the address as the one-element
	 * EXTRA_EMAIL array. The user's chosen app writes and sends the message.
	 */
	private void sendEmail( String aEmail ) {
		Intent lEmailIntent = new Intent(Intent.ACTION_SEND);
        lEmailIntent.setType("text/plain");
        lEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{aEmail});
        mMainAct.startActivity(lEmailIntent);
	}
	
	/**
     * Applies the primary color to UI elements.
     */
    private void applyColors() {
        // Reads the primary color once and applies it to the header, the dividers and the phone,
        // email and IM labels. The three buttons get their backgrounds from ColorHelper drawables.
        int primaryColor = ColorHelper.getPrimaryColor();
        mInflatedView.findViewById(R.id.contacts_view_top_right_layout).setBackgroundColor(primaryColor);
        mInflatedView.findViewById(R.id.contacts_view_divider).setBackgroundColor(primaryColor);
        mScreen.getEditContactButton().setBackgroundDrawable(ColorHelper.getDrawable(R.drawable.btn_bkg_dimmed__comm_log_details));

        TextView tvPhone = (TextView) mInflatedView.findViewById(R.id.contacts_view_llPhoneContainer_tvPhone);
        tvPhone.setTextColor(primaryColor);
        mInflatedView.findViewById(R.id.contacts_view_llPhoneContainer_tvPhone_divider).setBackgroundColor(primaryColor);

        TextView tvEMail = (TextView) mInflatedView.findViewById(R.id.contacts_view_tvSendEmail);
        tvEMail.setTextColor(primaryColor);
        mInflatedView.findViewById(R.id.contacts_view_ivSendEmailDivider).setBackgroundColor(primaryColor);
        mScreen.getSendEmailButton().setBackgroundDrawable(ColorHelper.getDrawable(R.drawable.spinner_bkg));

        mScreen.getSendIMButton().setBackgroundDrawable(ColorHelper.getDrawable(R.drawable.spinner_bkg));
        TextView tvSendIm = (TextView) mInflatedView.findViewById(R.id.contacts_view_tvSendIM);
        tvSendIm.setTextColor(primaryColor);
        mInflatedView.findViewById(R.id.contacts_view_ivSendIMDivider).setBackgroundColor(primaryColor);
    }

}
