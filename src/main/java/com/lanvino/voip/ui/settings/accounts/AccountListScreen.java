/*
 * Shows the account list in settings, switching between a list layout and an empty-state layout
 * that has its own add button. The constructor registers the screen with the accounts observable
 * and the AppFeatures settings group; onStart attaches to remote sync and onStop detaches it,
 * while onDestroy detaches all three. Account, sync and setting events either refresh the
 * AccountListAdapter or re-show this screen in the details container. Both add entry points, the
 * empty-state button and the toolbar item, go through handleAddAccount, which enforces the
 * MaxAccounts limit and then routes to account details or the template list.
 */
package com.lanvino.voip.ui.settings.accounts;

import android.app.AlertDialog;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.remotesync.IRemoteSyncCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.base.ScreenManager;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.ui.phone.dialer.DialerScreen;
import com.lanvino.voip.ui.settings.core.AbstractSettingsScreen;
import com.lanvino.voip.uicontroller.accounts.EAccountAction;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.solmetro.gd.R;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class AccountListScreen extends AbstractSettingsScreen implements
		View.OnClickListener, IRemoteSyncCtrlObserver, IAccountsUiCtrlObserver, ISettingsUiObserver {

	private static final String LOG_TAG = AccountListScreen.class.getSimpleName();

	/**
	 * The adapter set on this list in the constructor also handles its item clicks and context
	 * menus.
	 */
	@Inject(id = R.id.account_list_full_list, back = ESetting.ColorSelection)
	private ListView mListView;

	/**
	 * Used in the constructor right after super returns, so it relies on injection having run by
	 * then.
	 */
	@Inject(tag = 1, id = R.id.account_list_no_accounts_add, back = ESetting.ColorBrandDefault, fade = true, fore = ESetting.ColorBlack)
	private Button mAddAccount;

	/**
	 * Re-synchronized with account data on start and on account status changes; invalidated on
	 * sync events.
	 */
	private AccountListAdapter mListAdapter;
	
	/**
	 * Exactly one of these two layouts is visible at a time, as set by showNoAccountsLayout and
	 * hideNoAccountsLayout.
	 */
	private ViewGroup mHasAccountsLayout;
	private ViewGroup mNoAccountsLayout;
	
	public AccountListScreen(MainActivity aContext) {
		super(aContext);

		// Both registrations are undone in onDestroy; settings callbacks arrive only for the
		// AppFeatures group.
		getMainActivity().getUIController().getAccountsUICBase().getObservable().attachObserver(this);
		getSettingsUICtrl().attachObserver(this, new ESettingGroup[]{ESettingGroup.AppFeatures});

		mHasAccountsLayout = (ViewGroup) getScreenLayout().findViewById(R.id.account_list_has_accounts_layout);
		mNoAccountsLayout = (ViewGroup) getScreenLayout().findViewById(R.id.account_list_no_accounts_layout);
		
		mListAdapter = new AccountListAdapter(aContext);

		// Branding visibility for the add button; it is looked up again in onStart and
		// shouldShowAddAccount, so later changes are seen there.
		final EGuiVisibility hideButton = ClientConfig.get().getGuiVisibility(
				ClientConfig.get().getGuiKeyMap().getGuiKey( com.google.android.gms.R.string.AddAccountButton_GuiKey));

		mAddAccount.setOnClickListener(this);
		// The listener is set first because setting a click listener makes a view clickable again;
		// disabling afterwards keeps the button dimmed to half alpha and inert while it stays
		// visible.
		if( getSettingsUICtrl().getBool(ESetting.FeatureHideAddAccountButton) || hideButton == EGuiVisibility.Hidden ) {
			mAddAccount.setClickable(false);
			mAddAccount.setFocusable(false);
			mAddAccount.setAlpha(0.5f);
		}

		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(mListAdapter);
		mListView.setOnCreateContextMenuListener(mListAdapter);
		
		TextView t = (TextView) getScreenLayout().findViewById(R.id.account_list_no_accounts_header);
		// The header text takes the add-account label as its format argument.
		t.setText(LocalString.getStr(com.google.android.gms.R.string.tThereAreNoActiveAccounts,
				LocalString.getStr(com.google.android.gms.R.string.tAddAccount)));
		
		// Larger header text on specific device models
		String currentDeviceModel = Utils.getDeviceModel();
		Log.d(LOG_TAG, "Device model: " + currentDeviceModel);
		String[] devices = { "GT-I9505", "GT-I9500", "PN0711000", "PN0714000",
				"PN0710000", "PN0712000", "PN0720000", "PN0740000", "HTC One" };
		List<String> devicesList = Arrays.asList(devices);
		// The model is trimmed before matching, and a null model keeps the default size; only
		// listed models get 18sp.
		if (currentDeviceModel != null
				&& devicesList.contains(currentDeviceModel.trim()))
			t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		
		((TextView)mToolbar.findViewById(R.id.screen_toolbar_title)).setText(com.google.android.gms.R.string.tAccounts);
	}

	@Override
	public EScreen getScreen() {
		return EScreen.AccountListScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Settings;
	};

	@Override
	protected int getLayoutResourceId() {
		return R.layout.account_list_screen;
	}

	@Override
	public void onClick(View v) {
		// Only the empty-state add button registers this listener, so any other id is logged as
		// unexpected.
		switch (v.getId()) {

		case R.id.account_list_no_accounts_add:
			handleAddAccount();
			break;
		default:
			Log.e(LOG_TAG, "Unexpected button pressed on Accounts screen");
		}
	}

	@Override
	public void onSyncError(int statusCode, String statusMessage) {
		// Sync events invalidate rather than merely change the adapter data, so the list rebuilds
		// its rows.
		mListAdapter.notifyDataSetInvalidated();

	}

	@Override
	public void onDisconnected() {
		mListAdapter.notifyDataSetInvalidated();

	}

	/**
	 * No list update is needed when account sync is disabled.
	 */
	@Override
	public void onSyncAccountsDisabled() {
	}

	@Override
	public void onConnected() {
		mListAdapter.notifyDataSetInvalidated();

	}

	@Override
	protected void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onDestroy() {
		// Remote sync is also detached in onStop; all registrations end here before the base
		// teardown.
		getMainActivity().getUIController().getAccountsUICBase().getObservable().detachObserver(this);
		getSettingsUICtrl().detachObserver(this);
		Observables.get().remoteSync.detachObserver(this);
		super.onDestroy();
	}

	@Override
	protected boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.miAddAccount) {
			handleAddAccount();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// With zero accounts the menu item is omitted, since the empty-state button covers adding
		// then.
		if(shouldShowAddAccount()){
			menu.add(
					Menu.NONE, 
					R.id.miAddAccount, 
					0, 
					com.google.android.gms.R.string.tAddAccount)
				.setIcon(recolorForToolbar(R.drawable.icon_add))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return true;
	}
	
	
	@Override
	public void onAccountsChanged(AccountsChangeInfo aChangeInfo) {
		// Any account set change re-shows this screen, but only while it is the current details
		// screen, so the layout and list are rebuilt.
		if (getMainActivity().getScreenManager().getScreen( EScreenContainer.DetailsScreen ).getScreen() == EScreen.AccountListScreen) {
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountListScreen, false);
		}
	}

	@Override
	public void onAccountStatusChanged(Account aAccount) {
		// The adapter copies the new data before redraw is requested; reversing these would redraw
		// stale rows.
		mListAdapter.synchronizeViewWithData();
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aVMInfo) {
		//Not used here
	}

	@Override
	public void onPrimaryAccountChanged(Account aNewPrimary) {
		// A primary change only needs a redraw of existing rows, not a data resync.
		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * Example: with MaxAccounts 3 and 3 accounts, a non-cancelable dialog shows the limit message
	 * formatted with 3 and nothing is created. Below the limit, with ITSP off and exactly one
	 * template, the account is created from that template directly; any other case opens the
	 * template list.
	 */
	private void handleAddAccount() {
		int accountsSize = getAccountsUICtrl().getAccountsSize();
		int maxAccounts = getSettingsUICtrl().getInt(ESetting.MaxAccounts);
		if (accountsSize >= maxAccounts) {
			String title = LocalString.getStr(com.google.android.gms.R.string.tLimitReached);
			String msg = String.format(LocalString.getStr(com.google.android.gms.R.string.tLimitOfAccountsReached), maxAccounts);
			new AlertDialog.Builder(getMainActivity()) //
					.setTitle(title) //
					.setMessage(msg) //
					.setPositiveButton(LocalString.getStr(com.google.android.gms.R.string.tOk), null) //
					.setCancelable(false) //
					.create() //
					.show();
			return;
		} else {
			final List<AccTemplate> accTemplateList = getSettingsUICtrl().getAccountTemplates();
			if( (getSettingsUICtrl().getBool(ESetting.FeatureItsp) == false)  && (accTemplateList.size() == 1) ) {
				// Single template: create the account from it directly
				AccTemplate accTemplate = accTemplateList.get(0);
				// The template is stored on the shared eCreateNew constant before that constant is
				// set as the current account action.
				EAccountAction.eCreateNew.setAccTemplate(accTemplate);
				getAccountsUICtrl().setAccountAction(EAccountAction.eCreateNew);
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountDetailsScreen);
			} else { // ITSP or several templates: let the user pick one
				if (getMainActivity() != null)
					getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountTemplateListScreen);
			}
		}
	}

	/**
	 * Back is consumed here in two cases and returns true; everything else, including Back with a
	 * non-empty Settings back stack, goes to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			ScreenManager sm = getMainActivity().getScreenManager();
			// When the forced return is set, Settings is shown first and then the dialer in Dial
			// mode, leaving the dialer on top.
			if( sm.getForceGoingBackToIdleScreen() ) {
				sm.showScreen( EScreenContainer.DetailsScreen, EScreen.SettingsScreen, false );
				ScreenStateStorage.ScreenKey key = new ScreenStateStorage.ScreenKey( EScreen.DialerScreen.getScreenID(), DialerScreen.EDialerMode.Dial );
				getMainActivity().getScreenManager().showScreen( EScreenContainer.DetailsScreen, key, false );
				// The flag is cleared so the next Back follows the normal path.
				sm.setForceGoingBackToIdleScreen( false );
				return ret;
			}else if( sm.getScreenBackStack( EScreenGroup.Settings ).isEmpty()  ){
				sm.showScreen(EScreenContainer.DetailsScreen, EScreen.SettingsScreen, false);
				return ret;
			} 
		} 
		ret = super.onKeyDown( keyCode, event );
		return ret;
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		// Recoloring runs after the base refresh so it applies to the refreshed views.
		recolorScreen();
	}

	/**
	 * No per-screen state is kept; the list is rebuilt from account data on start.
	 */
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aScreenState) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {
	}


	@Override
	protected void onStart() {
		super.onStart();
		Observables.get().remoteSync.attachObserver(this);
		// Layout work is skipped when the activity or its screen manager is not available yet.
		if (getMainActivity() != null && getMainActivity().getScreenManager() != null) {
			
			mListAdapter.synchronizeViewWithData();
			mListAdapter.notifyDataSetChanged();

			final EGuiVisibility hideButton = ClientConfig.get().getGuiVisibility(ClientConfig.get().getGuiKeyMap().getGuiKey(com.google.android.gms.R.string.AddAccountButton_GuiKey));
			// Example: zero accounts with FeatureHideAddAccountButton set shows the list layout,
			// empty, instead of an add button that could not be used.
			if(getAccountsUICtrl().getAccountsSize() == 0
					&& !getSettingsUICtrl().getBool(ESetting.FeatureHideAddAccountButton)
					&& hideButton != EGuiVisibility.Hidden) {
				showNoAccountsLayout();
			} else {
				hideNoAccountsLayout();
			}

			// The navigation screen is hidden while this screen is started and shown again in
			// onStop.
			NavigationScreen navigationScreen = (NavigationScreen) getMainActivity().getScreenManager().getScreen( EScreenContainer.NavigationScreen );
			navigationScreen.hideNavigationScreen();

			Utils.applyFontsToAllChildViews(mHasAccountsLayout, true);
			Utils.applyFontsToAllChildViews(mNoAccountsLayout, false);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Observables.get().remoteSync.detachObserver(this);

		// Resetting to the list layout leaves onStart to choose afresh on the next start.
		hideNoAccountsLayout();
		
		NavigationScreen navigationScreen = (NavigationScreen) getMainActivity().getScreenManager().getScreen( EScreenContainer.NavigationScreen );
		navigationScreen.showNavigationScreen();
	}

	@Override
	public void onSettingsChanged(Set<ESetting> aChangedSettings) {
		// Changes to either add-button control re-show this screen when it is current, the same
		// path onAccountsChanged takes; a remote sync toggle only invalidates the list.
		if( aChangedSettings.contains( ESetting.FeatureHideAddAccountButton ) || aChangedSettings.contains( ESetting.GuiVisibilities ) ) {
			if (getMainActivity().getScreenManager().getScreen( EScreenContainer.DetailsScreen ).getScreen() == EScreen.AccountListScreen) {
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountListScreen, false);
			}
		}else if( aChangedSettings.contains( ESetting.FeatureRemoteSync ) ){
			mListAdapter.notifyDataSetInvalidated();
		}
	}

	private void showNoAccountsLayout() {
		mHasAccountsLayout.setVisibility(View.GONE);
		mNoAccountsLayout.setVisibility(View.VISIBLE);
	}

	private void hideNoAccountsLayout() {
		mNoAccountsLayout.setVisibility(View.GONE);
		mHasAccountsLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns false when either setting hides the button or no accounts exist, e.g. 2 accounts and
	 * nothing hidden gives true.
	 */
	private boolean shouldShowAddAccount() {
		int accountsSize = getAccountsUICtrl().getAccountsSize();
		final EGuiVisibility hideButton = ClientConfig.get().getGuiVisibility(ClientConfig.get().getGuiKeyMap().getGuiKey(com.google.android.gms.R.string.AddAccountButton_GuiKey));

		if(getSettingsUICtrl().getBool(ESetting.FeatureHideAddAccountButton)
				|| hideButton == EGuiVisibility.Hidden
				|| accountsSize == 0) {
			return false;
		}else{
			return true;
		}
	}
}
