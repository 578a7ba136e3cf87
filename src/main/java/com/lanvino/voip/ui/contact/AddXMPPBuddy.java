/*
 * Shows a form for adding an XMPP buddy inside the contact tab's frame and sends it to the buddy
 * UI controller. The constructor inflates the layout once and wires the save and cancel buttons to
 * this screen's onClick. showScreen takes the XmppBuddy passed through the eAddXMPPBuddy screen
 * parameter, clears the fields and attaches the layout. On save, collectPageData checks the input
 * and picks an account, then addNewBuddyWithName is called; success or cancel returns to the
 * previous screen, while failure shows a toast and keeps the form open.
 */
package com.lanvino.voip.ui.contact;
import com.lanvino.voip.ui.contacts.wrappers.AddXmppBuddyScreenWrapper;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;

import java.util.List;

public class AddXMPPBuddy extends BuddyBaseScreen implements View.OnClickListener {

	private static final String LOG_TAG = "AddXMPPBuddy";
	private View mInflatedLayout;
	private AddXmppBuddyScreenWrapper mScreen;

	private IBuddyUICtrlEvents mBuddyUIController;
	private IAccountsUiCtrlActions mAccountsUIController;
	/**
	 * Buddy received as the screen parameter; only its account is read, as the fallback account
	 * for the new buddy.
	 */
	private XmppBuddy mXmppBuddy;

	public AddXMPPBuddy(ContactBuddyTab aBuddyListTab) {
		super(aBuddyListTab);
		mBuddyListTab = aBuddyListTab;

		// create login screen layout
		mInflatedLayout = View.inflate(mBuddyListTab.getMainAct(), R.layout.add_xmpp_buddy_screen, null);

		mScreen = new AddXmppBuddyScreenWrapper(mInflatedLayout);
		mScreen.getSaveButton().setOnClickListener(this);
		mScreen.getCancelButton().setOnClickListener(this);

		mBuddyUIController = mBuddyListTab.getMainAct().getUIController().getBuddyUICBase().getUICtrlEvents();
		mAccountsUIController = mBuddyListTab.getMainAct().getUIController().getAccountsUICBase().getUICtrlEvents();
	}

	@Override
	public EBuddyScreen getScreenType() {
		return EBuddyScreen.eAddXMPPBuddy;
	}
    
	@Override
	protected void showScreen() {
		// The parameter is read from the enum constant, so whoever opens this screen must store an
		// XmppBuddy there first; otherwise the layout is not added and the frame stays empty,
		// because switchToScreen has already removed its views.
		Object lObject = EBuddyScreen.eAddXMPPBuddy.getParam();
		if(lObject instanceof XmppBuddy) {
			mXmppBuddy = (XmppBuddy)lObject;
			// Fields are cleared on every show because the same inflated layout is reused across
			// visits.
			mScreen.getUsername().setText("");
			mScreen.getDisplayName().setText("");
			mBuddyListTab.getFrameLayout().addView(mInflatedLayout);
		} else {
			Log.e(LOG_TAG, "Specified XmppBuddy == " + lObject);
		}
	}
	
    public void onDestroyUI() {
    	mScreen = null;
	}

	public void onClick(View v) {
		if (v.getId() == R.id.b_save_xmpp_buddy) {
    		// A fresh XmppBuddy is filled instead of mXmppBuddy, so a rejected attempt leaves the
    		// screen parameter untouched.
    		XmppBuddy loXmppBuddy = new XmppBuddy();
    		if (!collectPageData(loXmppBuddy)) {
    			CustomToast.makeText(mBuddyListTab.getMainAct(), R.string.tAddXMPPBuddyFailureEmpty, Toast.LENGTH_LONG).show();
    			return;
    		}
    		boolean lbAddSucced = mBuddyUIController.addNewBuddyWithName(loXmppBuddy.getAccount(), loXmppBuddy.getImAddress(), -1, loXmppBuddy.getDisplayName(), "", EAccountType.Xmpp);
    		if (!lbAddSucced) {
    			CustomToast.makeText(mBuddyListTab.getMainAct(), R.string.tAddXMPPBuddyFailure, Toast.LENGTH_LONG).show();    
    		} else {
    			mBuddyListTab.backToPreviousScreen();
    		}
		} else if (v.getId() == R.id.b_cancel_add_to_xmpp_buddy_list) {
			mBuddyListTab.backToPreviousScreen();
		}
	}
	
	@Override
	protected void notMorePresentedToUser() {
		InputMethodManager loInputMethodManager = (InputMethodManager)mBuddyListTab.getMainAct().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the form's window token so the keyboard opened for the text fields is closed when
		// the screen stops being shown.
		loInputMethodManager.hideSoftInputFromWindow(mInflatedLayout.getWindowToken(), 0);
	}	
	
	/**
	 * Returns false when the parameter's account or the trimmed username is empty, while an empty
	 * display name is accepted; it reads mXmppBuddy, so showScreen must have set it.
	 */
	private boolean collectPageData(XmppBuddy aBuddy) {
		String lsAccountId = mXmppBuddy.getAccount();
		
		if (TextUtils.isEmpty(lsAccountId)) {
            return false;
        }
		
		String lsUsername = mScreen.getUsername().getText().toString().trim();
		
		if (TextUtils.isEmpty(lsUsername)) {  
			return false;
		}
		
		String lsDisplayname = mScreen.getDisplayName().getText().toString().trim();
	
		aBuddy.setImAddress(lsUsername);
        aBuddy.setDisplayName(lsDisplayname);

        // pick the XMPP account whose domain matches the buddy address
        Account loAccount = null;
        if (lsUsername.contains("@")) {
        	String[] lsTmpStrings = lsUsername.split("@");
        	if (lsTmpStrings.length == 2) {
        		String lsDomain = lsTmpStrings[1];
        			List<Account> loAccounts = mAccountsUIController.getAccounts(EAccountType.Xmpp);
        			for (Account tAccount : loAccounts) {
  						if (tAccount.getDomain().equals(lsDomain)) {
  							loAccount = tAccount;
  							break;
  						}
  					}
        	}
        }
        
        if (loAccount != null) {
        	lsAccountId = loAccount.getNickname();
        }
        
        aBuddy.setAccount(lsAccountId);
		return true;
	}
}
