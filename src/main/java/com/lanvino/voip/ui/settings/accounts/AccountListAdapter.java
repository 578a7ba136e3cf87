/*
 * Shows the accounts from the accounts UI controller as list rows, each with an enable checkbox, a
 * name, a status icon and an optional second line of error text, and handles row clicks, checkbox
 * clicks and a long-click context menu. The rows are built from the cached list in mAccounts,
 * which synchronizeViewWithData fills. The context-menu handlers instead fetch a fresh list at
 * each call and index it by list position, so positions only match the rows while both lists hold
 * the same order. A row click stores the edit action on the controller and then opens the details
 * screen.
 */
package com.lanvino.voip.ui.settings.accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.AccountDetailsAct;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.accounts.EAccountAction;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.Map;
import java.util.List;

public class AccountListAdapter extends BaseAdapter implements  AdapterView.OnItemClickListener,  View.OnClickListener, View.OnCreateContextMenuListener,  MenuItem.OnMenuItemClickListener{
	private static final String LOG_TAG = "AccountListAdapter";
	/**
	 * May be a plain Activity rather than a MainActivity; _launchAccountDetailsActivity checks the
	 * type to pick how the details screen is opened.
	 */
	private Activity                mMainActivity;
	private ISettingsUiCtrlActions  mSettingsUiCtrl;
	private IAccountsUiCtrlActions  mAccountsUiCtrl;
	/**
	 * Cached account list behind getCount and getView; it changes only when
	 * synchronizeViewWithData runs, so that method must be called after accounts change for the
	 * rows to match.
	 */
	private List<Account>           mAccounts;

	/**
	 * Keys for the delete dialog's texts; getStringId maps each one to a string resource.
	 */
	protected enum EStringIDs{
		E_ARE_YOU_SURE,
		EMENU_YES,
		EMENU_NO
	}

	public AccountListAdapter( MainActivity mainActivity ){
		// Takes the UI controller from the MainActivity itself; the other constructor serves
		// activities that pass one in.
		this(mainActivity, mainActivity.getUIController());
	}

	/** For the More tab of the tab generation (MainAct), whose account details open in AccountDetailsAct. */
	public AccountListAdapter( Activity activity, IUIController uiController ){
		mMainActivity = activity;
		// Only the event-facing sides of the settings and accounts controllers are kept; every
		// later query and action goes through these two fields.
		mSettingsUiCtrl = uiController.getSettingsUICBase().getUICtrlEvents();
		mAccountsUiCtrl = uiController.getAccountsUICBase().getUICtrlEvents();
		// Fills mAccounts before the list view can ask for getCount, which would otherwise
		// dereference a null list.
		synchronizeViewWithData();
	}

	public void synchronizeViewWithData(){
		Log.d(LOG_TAG, "synchronizeViewWithData()");
		mAccounts = mAccountsUiCtrl.getAccounts();
	}

	public int getCount() {
		return mAccounts.size();
	}

	/**
	 * Returns the boxed position, not the Account; the Account is reached through the row view's
	 * tag instead.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is never reused.
		View v = View.inflate(mMainActivity, R.layout.more_accounts_list_item_2, null);
		Account associatedAccount = mAccounts.get(position);
		v.setTag(associatedAccount); // store the associated Account as a tag in order to be able to extract it in the 'onClick()' method

		ImageView iv = (ImageView)v.findViewById(R.id.ivAccountEnabled__MoreAccountListItem);
		iv.setImageResource(associatedAccount.getAccountStatus().isEnabled() ? R.drawable.check_box_selected: R.drawable.check_box_unselected);
		// Because v was just inflated, it never equals convertView, so each new checkbox gets this
		// adapter as its click listener.
		if(v != convertView)
			iv.setOnClickListener(this);
		
		
		TextView tv = (TextView)v.findViewById(R.id.tvAccountNickname_MoreAccountListItem);
		String accName = associatedAccount.getStr(EAccSetting.AccountName);
		// TextUtils.isEmpty treats both null and "" as empty, so either one shows the localized
		// placeholder name.
		if(TextUtils.isEmpty(accName))
			accName = LocalString.getStr(R.string.tEmptyAccountName); 
		tv.setText(accName);
		TextView tv2 = (TextView)v.findViewById(R.id.tvAccountNickname_MoreAccountLine2);
			
		
		
		ImageView ivAccountStatus = (ImageView)v.findViewById(R.id.ivAccountStatus_MoreAccountListItem);
		
		// XMPP accounts use the im_ icons and have no primary variant; any status other than the
		// four below leaves the icon and the second line as the layout inflated them.
		if( associatedAccount.getType() == EAccountType.Xmpp ){
			
			if( associatedAccount.getAccountStatus() == EAccountStatus.Registered ){
				ivAccountStatus.setImageResource(R.drawable.im_account_status_registred);
				tv2.setVisibility(View.GONE);		
			}
			else if (associatedAccount.getAccountStatus() == EAccountStatus.TryingToRegister){
				ivAccountStatus.setImageResource(R.drawable.im_account_status_trying_to_register);
				tv2.setVisibility(View.GONE);		
			}
			else if (associatedAccount.getAccountStatus() == EAccountStatus.RegistrationFailed){
				ivAccountStatus.setImageResource(R.drawable.im_account_status_registration_failed);
				tv2.setVisibility(View.VISIBLE);	
				tv2.setText( associatedAccount.getRegistrationErrorMessage());
			}
			else if (associatedAccount.getAccountStatus() == EAccountStatus.Disabled){
				ivAccountStatus.setImageResource(R.drawable.im_account_status_disabled);
				String errorMsg = associatedAccount.getRegistrationErrorMessage();
				if(errorMsg != null && errorMsg.length() != 0){
					tv2.setVisibility(View.VISIBLE);
					tv2.setText( errorMsg );
				}
				else{
					tv2.setVisibility(View.GONE);
				}
			}

		}

		else{
		
			// Non-XMPP icons come in a primary and a normal variant; for example, a Registered
			// primary account gets account_status_registred_primary.
			boolean isPrimary = mAccountsUiCtrl.isPrimaryAccount(associatedAccount);
			// Statuses that fall to the default branch keep this 0 and leave the second line as
			// inflated.
			int iconResId = 0;
			
			EAccountStatus status = associatedAccount.getAccountStatus();
					
			switch( status ){
			
				// Unregistered shares the failed icon and, like RegistrationFailed, always shows
				// the second line with whatever error message the account holds.
				case RegistrationFailed:
				case Unregistered:
					iconResId = isPrimary ? R.drawable.account_status_registration_failed_primary : R.drawable.account_status_registration_failed;
					tv2.setVisibility(View.VISIBLE);
					tv2.setText( associatedAccount.getRegistrationErrorMessage());			
					break;
		
				case TryingToRegister:
					iconResId = isPrimary ? R.drawable.account_status_trying_to_register_primary : R.drawable.account_status_trying_to_register;
					tv2.setVisibility(View.GONE);
					break;
					
				case RegisteredOutboundOnly:
					iconResId = isPrimary ? R.drawable.account_status_registred_outgoing_primary : R.drawable.account_status_registred_outgoing;
					tv2.setVisibility(View.GONE);
					break;
					
				case Registered:
					iconResId = isPrimary ? R.drawable.account_status_registred_primary : R.drawable.account_status_registred;
					tv2.setVisibility(View.GONE);
					break;
		
				// Disabled shows the second line only when the error message is non-null and
				// non-empty.
				case Disabled:
					iconResId = isPrimary ? R.drawable.account_status_disabled_primary : R.drawable.account_status_disabled;
					String errorMsg = associatedAccount.getRegistrationErrorMessage();
					if(errorMsg != null && errorMsg.length() != 0){
						tv2.setVisibility(View.VISIBLE);
						tv2.setText( errorMsg );
					}
					else{
						tv2.setVisibility(View.GONE);
					}
					
					break;
					
				default:
					break;
			}
			
			ivAccountStatus.setImageResource(iconResId);			
		}
		
		
		
		return v;
	}

	public boolean isEnabled(int position) {
		return true;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Looks up the key of the root account preference screen by its name in the settings
			// GUI key map.
			IGuiKey mRootAccountPrefScreenGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("RootAccountPrefScreen");
			
			// Looks the account up again on the controller by its nickname and reads that
			// account's visibility map. Enabled opens the details, any other non-null value does
			// nothing, and a missing entry also opens them.
			Map<IGuiKey, EGuiVisibility> guiVisList = mAccountsUiCtrl.getAccGuiVisibilities( mAccountsUiCtrl.getAccount( mAccounts.get(position).getStr(EAccSetting.Nickname) ) );
			EGuiVisibility guiVis = guiVisList.get(mRootAccountPrefScreenGuiKey);
			
			if(guiVis != null){
				if(guiVis == EGuiVisibility.Enabled){
					// The edit action carries the account, so the account is set before the action
					// is handed to the controller that the details screen reads.
					EAccountAction.eEdit.setAccount(mAccounts.get(position));
					mAccountsUiCtrl.setAccountAction(EAccountAction.eEdit);
					_launchAccountDetailsActivity();
				}				
			}
			else{
				// Visibility of RootAccountPrefScreen is not set; treat it as visible and enabled.
				Log.i("MoreTab onItemClick, It's not expected without setting RootAccountPRefScreen which is enabled by default in generic.xml");
				
				EAccountAction.eEdit.setAccount(mAccounts.get(position));
				mAccountsUiCtrl.setAccountAction(EAccountAction.eEdit);
				_launchAccountDetailsActivity();				
			}
	}
	
	private void _launchAccountDetailsActivity() {
		// Inside MainActivity the details appear in the DetailsScreen container; any other
		// activity starts AccountDetailsAct instead.
		if (mMainActivity instanceof MainActivity)
			((MainActivity) mMainActivity).getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountDetailsScreen);
		else
			mMainActivity.startActivity(new Intent(mMainActivity, AccountDetailsAct.class));
	}


	// Listener for the 'Enable/Disable' control (i.e. checkbox) of the account row
	public void onClick(View v) {
		// Assumes the checkbox sits exactly two levels below the row view that getView tagged;
		// changing the layout nesting breaks the Account cast below.
		View parentView = (View)v.getParent().getParent(); // 1. extract the composite view that holds the row control which triggered the click event; 2. extract the associated Account
		Account associatedAccount = (Account)parentView.getTag();
		EAccountStatus         eAccountStatus         = associatedAccount.getAccountStatus();
		
		// The icon is switched before enableAccount returns and is reverted only on failure.
		final ImageView iv = (ImageView)v;
		// Any status other than Disabled counts as enabled, so clicking the checkbox disables the
		// account.
		if( eAccountStatus == EAccountStatus.Disabled ){
			
			if(associatedAccount.getType() == EAccountType.Xmpp)
			{
				// Enabling an XMPP account needs the IM presence setting; without it only a toast
				// appears and the checkbox stays unselected.
				if( !mSettingsUiCtrl.getBool(ESetting.ImPresence) ){
					CustomToast.makeText(mMainActivity, LocalString.getStr(R.string.tIMDisabled), Toast.LENGTH_LONG).show();			
				}
				
				else{
					iv.setImageResource(R.drawable.check_box_selected);
					EAccountResult result = mAccountsUiCtrl.enableAccount(associatedAccount);
					// LicenseCheckFailed and CellDataNotEnabled keep the checkbox selected and
					// show no dialog. Any other failure, for example CallInProgress, unselects it
					// and shows that result's error message.
					if( result != EAccountResult.Success && result != EAccountResult.LicenseCheckFailed && result != EAccountResult.CellDataNotEnabled ){
						iv.setImageResource(R.drawable.check_box_unselected);		
						showAlertDialog( result.getErrorMessage() );
					}
				}
			}
			else
			{
				iv.setImageResource(R.drawable.check_box_selected);
				EAccountResult result = mAccountsUiCtrl.enableAccount(associatedAccount);
				if( result != EAccountResult.Success && result != EAccountResult.LicenseCheckFailed && result != EAccountResult.CellDataNotEnabled ){
					iv.setImageResource(R.drawable.check_box_unselected);		
					showAlertDialog( result.getErrorMessage() );						
				}
			}
		}			
		else{			
			// The result of disableAccount is not checked, so the checkbox shows unselected
			// whatever it returns.
			iv.setImageResource(R.drawable.check_box_unselected);
			mAccountsUiCtrl.disableAccount(associatedAccount);	
		}
	}

	private void showAlertDialog(String baseMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
		// Not cancelable, so only the OK button, which has no listener, closes it.
		builder.setMessage(baseMessage)
		       .setCancelable(false)
		       .setNeutralButton(R.string.tOk,null);
		
		AlertDialog alert  = builder.create();
		alert.show();
	}
	
	// Creates the context menu to show on a long click on an account item
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		AdapterView.AdapterContextMenuInfo adaptContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		List<Account> accounts = mAccountsUiCtrl.getAccounts();
		// The menu-info position indexes the freshly fetched list, not mAccounts.
		Account account = accounts.get(adaptContextMenuInfo.position);
		// Set-as-primary is offered only for non-XMPP accounts that are enabled, not already
		// primary, and when changing the default account is not disabled by the feature setting.
		if(account.getType() != EAccountType.Xmpp)
			if( account.isEnabled() && !mAccountsUiCtrl.isPrimaryAccount(account) && !mSettingsUiCtrl.getBool(ESetting.FeatureDisableChangeDefaultAccount))
				menu.add(0, R.id.miSetPrimaryAccount, 0, R.string.tSetAsPrimaryAccount).setOnMenuItemClickListener(this);	
		// Delete is offered unless the account is provisioned and the setting that hides deletion
		// of provisioned accounts is on.
		if( (account.getEnum(EAccSetting.TemplateType, EAccTemplateType.class) != EAccTemplateType.Provisioned) || !mSettingsUiCtrl.getBool(ESetting.FeatureHideDeleteProvAccount) )  
			menu.add(0, R.id.miDeleteAccount,       0, R.string.tDeleteAccount       ).setOnMenuItemClickListener(this);
	}

	// Listens on the context menu items created above;
	// Has to be public!
	public boolean onMenuItemClick(MenuItem menuItem) {

		AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		int itemIndex = adapterContextMenuInfo.position;
		List<Account> accounts = mAccountsUiCtrl.getAccounts();
		Account account = accounts.get(itemIndex);
		// Dispatches on the item id that onCreateContextMenu assigned; delete asks for
		// confirmation before it removes anything.
		if( menuItem.getItemId() == R.id.miDeleteAccount ){
			AlertDialog alert = createDeleteAccountDialog(account);
			alert.show();
		}	
		else if( menuItem.getItemId() == R.id.miSetPrimaryAccount ){
			// Repeats the XMPP check from onCreateContextMenu, so an XMPP account is never made
			// primary here.
			if(account.getType() != EAccountType.Xmpp)
				mAccountsUiCtrl.setPrimaryAccount(account);
		}
		else{
			Log.e(LOG_TAG, "Unexpected context menu item clicked !");
			// Returning false reports the click as not handled.
			return false;
		}
		return true;
	}

	private int getStringId( EStringIDs id ){
		
		switch ( id ){
			case E_ARE_YOU_SURE:
				return R.string.tAreYouSureDialog;
				
			case EMENU_YES: 
				return R.string.tYes;
				
			case EMENU_NO:
				return R.string.tNo;
				
		default:
			// Each of the three enum constants has a case, so -1 is returned only for a value
			// without one.
			return -1;
		}
	}

	private AlertDialog createDeleteAccountDialog( final Account account ){
		AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
		builder
			.setMessage(mMainActivity.getString( getStringId( EStringIDs.E_ARE_YOU_SURE ) ))
			.setCancelable(false)
			.setPositiveButton( mMainActivity.getString( getStringId( EStringIDs.EMENU_YES ) ), 
				      new DialogInterface.OnClickListener() {
				 		public void onClick(DialogInterface dialog, int id) {
							// Only CallInProgress gets feedback here, a toast; any other result is
							// ignored by this dialog.
							EAccountResult result = mAccountsUiCtrl.removeAccount(account);
							if(result == EAccountResult.CallInProgress){
								CustomToast.makeText(mMainActivity, R.string.tCantDeleteAccCallInProgress, Toast.LENGTH_LONG).show();					
							}			
				      }
			})
			.setNegativeButton( mMainActivity.getString( getStringId( EStringIDs.EMENU_NO ) ), 
					new DialogInterface.OnClickListener() {
				      public void onClick(DialogInterface dialog, int id) {
				           // Cancelling just closes the dialog and leaves the account in place.
				           dialog.cancel();
				      }
			});
		
		return builder.create(); 
	}
}
