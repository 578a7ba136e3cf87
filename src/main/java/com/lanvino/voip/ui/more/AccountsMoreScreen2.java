/*
 * Shows the account list inside the More tab, switching between a list layout and an empty-state
 * layout depending on whether any accounts exist. The constructor inflates both layouts once,
 * wires both add-account buttons to onClick, and registers this screen with the accounts
 * controller and with the AppFeatures settings group; onDestroyUI detaches both registrations.
 * Account status and primary-account callbacks redraw the list adapter, and a change to the
 * hide-add-button flag re-evaluates the button state. A click on either add button shows a limit
 * toast, creates an account straight from the only template, or opens the template selection
 * screen.
 */
package com.lanvino.voip.ui.more;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.AccountDetailsAct;
import com.lanvino.voip.ui.ColorHelper;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.settings.accounts.AccountListAdapter;
import com.lanvino.voip.uicontroller.accounts.EAccountAction;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;

import java.util.List;
import java.util.Set;

class AccountsMoreScreen2 extends MoreScreen implements View.OnClickListener, IAccountsUiCtrlObserver, ISettingsUiObserver {
	private static final String                         LOG_TAG = "AccountsScreen2";
	/**
	 * These initializers run after the superclass constructor and before the constructor body, in
	 * the order written, so mMoreTab must already be usable here and mInflatedView must be
	 * inflated before mListView looks up its child.
	 */
	private ViewGroup                                mInflatedView      = (ViewGroup)View.inflate(mMoreTab.getMainAct(), R.layout.more_accounts_2, null);
	private ViewGroup                                mInflatedEmptyView;
	private ListView                                 mListView          = (ListView)mInflatedView.findViewById(R.id.lvAccounts_Accounts);
	private IAccountsUiCtrlActions mAccountsUiCtrl    = mMoreTab.getMainAct().getUIController().getAccountsUICBase().getUICtrlEvents();
	private ISettingsUiCtrlActions    mSettingsUiCtrl;
	private Button                                   mBtnAddAccount;
	private Button 									mBtnAddAccountEmptyView;
	private AccountListAdapter                       mListAdapter;

	AccountsMoreScreen2( MoreTab moreTab ){
		super(moreTab);
		mMoreTab.getMainAct().getUIController().getAccountsUICBase().getObservable().attachObserver(this);
		
		mSettingsUiCtrl = mMoreTab.getMainAct().getUIController().getSettingsUICBase().getUICtrlEvents();
		
		
		
		mBtnAddAccount = (Button)mInflatedView.findViewById(R.id.btnAddAccount_Accounts);
		mBtnAddAccount.setOnClickListener(this);
		// Disable the add account button if the branding hides it
		if( mSettingsUiCtrl.getBool(ESetting.FeatureHideAddAccountButton) ){
			mBtnAddAccount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_account, 0, 0, 0);
			mBtnAddAccount.setClickable(false);
			mBtnAddAccount.setFocusable(false);
		}
		// Upper-cases the layout's label at runtime using the default locale.
		mBtnAddAccount.setText( mBtnAddAccount.getText().toString().toUpperCase() );

		mListAdapter = new AccountListAdapter(mMoreTab.getMainAct(), mMoreTab.getMainAct().getUIController());

		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(mListAdapter);
		mListView.setOnCreateContextMenuListener(mListAdapter);
		
		// The empty-state layout is inflated once and reused; showScreen attaches either this or
		// mInflatedView to the tab's frame.
		mInflatedEmptyView = (ViewGroup)View.inflate(mMoreTab.getMainAct(), R.layout.more_accounts_empty_screen, null);
		
		mBtnAddAccountEmptyView = (Button) mInflatedEmptyView.findViewById(R.id.btnAddAccount);
		mBtnAddAccountEmptyView.setVisibility(View.VISIBLE);
		mBtnAddAccountEmptyView.setOnClickListener(this);
		if( mSettingsUiCtrl.getBool(ESetting.FeatureHideAddAccountButton) )
			mBtnAddAccountEmptyView.setVisibility(View.GONE);
		
		TextView tvCloud = (TextView) mInflatedEmptyView.findViewById(R.id.tvCloud_AccountsEmptyScreen);
		tvCloud.setText(LocalString.getStr(R.string.tThereAreNoActiveAccounts, LocalString.getStr(R.string.tAddAccount)) );
		
		// Only AppFeatures settings are observed; onSettingsChanged then reacts only to the
		// hide-add-button flag within that group.
		mSettingsUiCtrl.attachObserver(this, new ESettingGroup[]{ ESettingGroup.AppFeatures });
		
		// Must run last, because it styles both add buttons and the list, which are all created
		// above.
		applyColors();
	}


	public EMoreScreen getScreenType(){
		return EMoreScreen.eAccounts2;
	}

	public void refresh(){	}

	public void showScreen(){
		Log.d(LOG_TAG, "AccountsMoreScreen2::showScreen()");
		// With zero accounts the empty layout is shown and updateAddAccountButton is not called,
		// so the empty-view button keeps the visibility set in the constructor or by the last
		// update.
		if(mAccountsUiCtrl.getAccountsSize() == 0){
			mMoreTab.getFrameLayout().addView(mInflatedEmptyView);
		}else{
			// The adapter is synced with controller data before the list is attached, so the first
			// draw shows current accounts.
			mListAdapter.synchronizeViewWithData();
			mMoreTab.getFrameLayout().addView(mInflatedView);
			updateAddAccountButton();
			mListAdapter.notifyDataSetChanged(); // if this method is not called, the UI will not be updated (e.g. when user clicks on '+' and adds a new account, the new account will be there only if this method is called)
		}
	}
		
	public void onDestroyUI(){
		// After both detaches no further account or settings callbacks reach this screen.
		mMoreTab.getMainAct().getUIController().getAccountsUICBase().getObservable().detachObserver(this);
		mSettingsUiCtrl.detachObserver(this);
	}
	
	public void onClick(View v){
		if (v.getId() == R.id.btnAddAccount_Accounts || v.getId() == R.id.btnAddAccount) { // clicked on button 'ADD ACCOUNT'
			// Limit check: with MaxAccounts 3 and 3 existing accounts, 3 >= 3 shows the toast with
			// 3 formatted into the message; with MaxAccounts 0 every click shows the toast.
			int accountsCnt = mAccountsUiCtrl.getAccounts().size();
			int maxAccountCnt = mSettingsUiCtrl.getInt(ESetting.MaxAccounts);
			if( accountsCnt >= maxAccountCnt ){
				Log.d(LOG_TAG, "Max accounts number == "+maxAccountCnt);
				CustomToast.makeText( mMoreTab.getMainAct(), String.format( LocalString.getStr(R.string.tNotPossibleToAddAccount), maxAccountCnt), Toast.LENGTH_LONG ).show();
			}
			else{
				List<AccTemplate> accTemplates = mSettingsUiCtrl.getAccountTemplates();
				// With ITSP disabled and a single template, create the account directly from that template
				if( !mSettingsUiCtrl.getBool(ESetting.FeatureItsp) && accTemplates.size()==1 ){
				
					AccTemplate selectedAccountTemplate = accTemplates.get(0);
					// The template is attached to the eCreateNew constant before that action is
					// handed to the controller and before the details activity starts, so this
					// order must be kept.
					EAccountAction.eCreateNew.setAccTemplate(selectedAccountTemplate);
					mAccountsUiCtrl.setAccountAction(EAccountAction.eCreateNew);
					_launchAccountDetailsActivity();
				}
				else{
					mMoreTab.showMoreScreen(EMoreScreen.eAccountTemplateSelect);
				}
			}
		}
		else
			Log.e(LOG_TAG, "Unexpected button pressed on Accounts screen");
	}

	private void _launchAccountDetailsActivity() {
		// Plain explicit intent with no extras; the create action and template reach the details
		// screen through the accounts controller set just before.
		Intent accountIntent = new Intent().setClass(mMoreTab.getMainAct(), AccountDetailsAct.class);
		mMoreTab.getMainAct().startActivity(accountIntent);
	}

	
	/**
	 * No dialogs are built by this screen, so every id yields null.
	 */
	Dialog onCreateDialogMine(int dlgId){ return null;/*no dialogs so far*/}

	// IAccountsUiCtrlObserver
	public void onAccountStatusChanged( Account account ){
		Log.d(LOG_TAG, "onAccountStatusChanged(), accountNickname="+account.getNickname()+" status="+account.getAccountStatus());
		// Off the main thread this only logs; the adapter is still touched below.
		if( ! Utils.isMainThread() )
			Log.e(LOG_TAG, "unexpected case: this f-on is not called from main thread - possible application crash");
		mListAdapter.synchronizeViewWithData();
		// Re-reads account data before redrawing so the changed status appears in its row.
		mListAdapter.notifyDataSetChanged(); // if this method is not called, the UI will not be updated (e.g. when user changes account xyz's status, this status will be visible only if this method is called)
	}

	public void onAccountsChanged( AccountsChangeInfo info ){
		Log.d(LOG_TAG, "onAccountsChanged(), result="+info.getResult());
		if( ! Utils.isMainThread() )
			Log.e(LOG_TAG, "unexpected case: this f-on is not called from main thread - possible application crash");
		if( mMoreTab.getCurrentMoreScreen() == EMoreScreen.eAccounts2 ) // this method could be called while this screen is not active (e.g. created or in the view hierarchy); in that case we don't want to bring it to the front so we need to check
			mMoreTab.showMoreScreen(EMoreScreen.eAccounts2);
	}

	public void onAccountVMNumberChanged(VoiceMail voiceMail){
		// not displayed
	}

	@Override
	public void onPrimaryAccountChanged(Account newPrimaryAccount){
		Log.d(LOG_TAG, "newPrimaryAccount(), newPrimaryAccountNickname="+(newPrimaryAccount==null? "null" : newPrimaryAccount.getNickname()));
		// A null primary account causes no redraw; otherwise only the rows are redrawn, without
		// re-syncing adapter data.
		if( newPrimaryAccount != null )
			mListAdapter.notifyDataSetChanged();
	}

	private void applyColors()
	{
		mInflatedView.findViewById(R.id.divider_Accounts).setBackgroundColor(ColorHelper.getPrimaryColor());
		mListView.setSelector(ColorHelper.getDrawable(R.drawable.list_item_bkg_2));
		// Both add buttons get the same background so the list and empty layouts look alike.
		mBtnAddAccount.setBackgroundDrawable(ColorHelper.getDrawable(R.drawable.btn_bkg));
		Drawable d = mMoreTab.getMainAct().getResources().getDrawable(R.drawable.btn_add_account);
		d.setColorFilter(ColorHelper.getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
		mBtnAddAccountEmptyView.setBackgroundDrawable(ColorHelper.getDrawable(R.drawable.btn_bkg));
	}

	
	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings) {
		// Changes to MaxAccounts are not handled here; the limit is re-read on the next click or
		// showScreen.
		if( changedSettings.contains(ESetting.FeatureHideAddAccountButton))
			updateAddAccountButton();
	}


	/**
	 * Example: MaxAccounts 2, hide flag false, 1 account gives 1 < 2, so the add icon is shown,
	 * the button is clickable and the empty-view button is visible; with 2 accounts the disabled
	 * icon is shown, the button stops taking clicks and focus, and the empty-view button is GONE.
	 */
	private void updateAddAccountButton() {
		int accountsCnt = mAccountsUiCtrl.getAccounts().size();
		int maxAccountCnt = mSettingsUiCtrl.getInt(ESetting.MaxAccounts);
		
		boolean hideAddaccount = mSettingsUiCtrl.getBool(ESetting.FeatureHideAddAccountButton); 
				
		if( !hideAddaccount && accountsCnt < maxAccountCnt){
			mBtnAddAccount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_account, 0, R.drawable.icon_add, 0);
			mBtnAddAccount.setClickable(true);
			mBtnAddAccount.setFocusable(true);
			mBtnAddAccountEmptyView.setVisibility(View.VISIBLE);
		}
		else{
			mBtnAddAccount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_account, 0, R.drawable.icon_add_disabled, 0);
			mBtnAddAccount.setClickable(false);
			mBtnAddAccount.setFocusable(false);
			mBtnAddAccountEmptyView.setVisibility(View.GONE);
		}		
	}
	
	

}
