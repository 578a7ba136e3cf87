/*
 * Builds and runs a settings menu list. The adapter asks the presenter which entries are visible,
 * puts divider rows around the call-management group, and draws each row with a branded label and
 * an optional icon. Taps become screen switches, activity launches, web views or presenter calls.
 * The screen owns the adapter and passes presenter and observer callbacks to it, which either
 * rebuild the list or refresh call-management web views through the web-view UI controller.
 * Observers on the call-management and emergency-address controllers are attached here and
 * detached in onDestroy, each only when its feature setting is on.
 */
package com.lanvino.voip.ui.settings.screen;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.uiframework.coloring.ColoringHelper.EColoringMode;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BasePresenter;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.dialogs.NotificationDialog;
import com.lanvino.voip.ui.helpers.WebViewActivity;
import com.lanvino.voip.ui.settings.other.AboutDialog;
import com.lanvino.voip.ui.settings.presenter.MainMorePresenter;
import com.lanvino.voip.ui.settings.presenter.MainMorePresenter.EMainMoreScreenItem;
import com.lanvino.voip.ui.settings.presenter.MainMorePresenter.IMainMorePresenterListener;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlActions;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.webview.IWebViewUICtrlEvents;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

@Deprecated
public class MainMoreScreen extends BaseScreen
		implements
		OnItemSelectedListener,
		IMainMorePresenterListener,
		ICallManagementUICtrlObserver,
		IE911AddressManagementUICtrlObserver {
	private NotificationDialog mNotificationDialog;

	private MainMorePresenter.EMainMoreScreenItem mSelectedItem = null;
	private MainMoreScreenListAdapter mMainMoreScreenListAdapter;
	private ListView mListView;
	private String mHelpDeskCachedMessage;

	private Dialog remoteDebugDialog;

	private IGuiKey mAboutAppendAppNameGuiKey;
	private IGuiKey mAboutCopyRightsLicensorsGuiKey;
	private IGuiKey mAboutCounterPathCopyRightsGuiKey;
	private IGuiKey mAboutThirdPartyCreditsGuiKey;
	private IGuiKey mCoBrandingLogo;

	/**
	 * The adapter is filled before it is set on the ListView, so the first layout already has
	 * rows. Filling it calls getPresenterOld, so the presenter must be reachable once the super
	 * constructor returns.
	 */
	public MainMoreScreen(MainActivity activity) {
		super(activity);
		mListView = (ListView) getScreenLayout().findViewById(R.id.settings_screen_list);
		mMainMoreScreenListAdapter = new MainMoreScreenListAdapter(activity, this);
		mMainMoreScreenListAdapter.synchronizeViewWithData();

		// The adapter handles taps itself. Focus selection goes to this screen, which only records
		// the selected item type.
		mListView.setOnItemClickListener(mMainMoreScreenListAdapter);
		mListView.setAdapter(mMainMoreScreenListAdapter);
		mListView.setOnItemSelectedListener(this);

		// Each observer is attached only when its feature setting is on. onDestroy checks the same
		// two settings to decide what to detach.
		if(getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureRogersCallManagement)){
			getMainActivity().getUIController().getCallManagementUICBase().getObservable().attachObserver(this);
		}
		if(getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureRogersE911Address)){
			getMainActivity().getUIController().getE911AddressManagementUICBase().getObservable().attachObserver(this);
		}
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.settings_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.MainMoreScreen;
	}

	@Override
	protected BasePresenter createPresenterInstance() {
		// Registering this screen as listener is what routes the presenter's onRefreshItems calls
		// back into refresh().
		MainMorePresenter presenter = new MainMorePresenter(getMainActivity().getController());
		presenter.setListener(this);
		return presenter;
	}

	// //////////////////////////////////////////////////////////////////////////
	// support functions
	public void refresh() {
		mMainMoreScreenListAdapter.synchronizeViewWithData();
		mMainMoreScreenListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActiveRuleUpdated(boolean justCallRuleUpdated) {
		refresh();
		if(justCallRuleUpdated) {
			mMainMoreScreenListAdapter.refreshAllExceptCurrent(getMainActivity().getUIController().getCallManagementUICBase().getUICtrlEvents().getCallManagementItem());
		} else {
			mMainMoreScreenListAdapter.refreshAll();
		}
	}

	@Override
	public void onRefreshWebview(CallManagementItem item) {
		mMainMoreScreenListAdapter.refreshWebview(item);
	}

	@Override
	public void onClearWebViews() {
		mMainMoreScreenListAdapter.clearWebViews();
	}
	
	/**
	 * Holds the visible rows as an ordered list of item types, where Divider can occur more than
	 * once. Two enum maps give each type its label string id and icon drawable id. A value of 0
	 * means no resource.
	 */
	class MainMoreScreenListAdapter extends BaseAdapter implements OnItemClickListener {
		private MainActivity mMainActivity;
		private MainMoreScreen mMainMoreScreen;

		private ArrayList<EMainMoreScreenItem> mItems = new ArrayList<EMainMoreScreenItem>();
		/**
		 * Divider maps to 0 because divider rows never read a label.
		 */
		private EnumMap<EMainMoreScreenItem, Integer> mStringResIds = new EnumMap<EMainMoreScreenItem, Integer>(EMainMoreScreenItem.class);
		private EnumMap<EMainMoreScreenItem, Integer> mImageResIds = new EnumMap<EMainMoreScreenItem, Integer>(EMainMoreScreenItem.class);
		
		/**
		 * Taken once at construction. Every web-view refresh, clear and show call from this
		 * adapter goes through it.
		 */
		private IWebViewUICtrlEvents mWebviewUICtrl;
		
		public MainMoreScreenListAdapter(MainActivity mainActivity, MainMoreScreen screen) {
			mMainActivity = mainActivity;
			mMainMoreScreen = screen;
			mWebviewUICtrl = mainActivity.getUIController().getWebViewUICBase().getUICtrlEvents();
			initStringResourceMap();
			initImageResourceMap();
		}

		/**
		 * Rows mapped to 0 show no image, because setImageResource(0) leaves the ImageView empty.
		 * Here that applies to the call-management rows.
		 */
		private void initImageResourceMap() {
			mImageResIds.put(EMainMoreScreenItem.ExtraSettingsItemOne, R.drawable.more_about);
			mImageResIds.put(EMainMoreScreenItem.Accounts, R.drawable.more_accounts);
			mImageResIds.put(EMainMoreScreenItem.Preferences, R.drawable.more_preferences);
			mImageResIds.put(EMainMoreScreenItem.BroadWorks, R.drawable.more_broadband);
			mImageResIds.put(EMainMoreScreenItem.AdvancedSettings, R.drawable.more_settings);
			mImageResIds.put(EMainMoreScreenItem.DoNotDisturb, 0);
			mImageResIds.put(EMainMoreScreenItem.ForwardMyCalls, 0);
			mImageResIds.put(EMainMoreScreenItem.RingMyNumbers, 0);
			mImageResIds.put(EMainMoreScreenItem.BlockedNumbersWebView, 0);
			mImageResIds.put(EMainMoreScreenItem.WebView911, 0);
			mImageResIds.put(EMainMoreScreenItem.Help, R.drawable.more_help);
			mImageResIds.put(EMainMoreScreenItem.RemoteDebug, R.drawable.more_helpdesk);
			mImageResIds.put(EMainMoreScreenItem.About, R.drawable.more_about);
			mImageResIds.put(EMainMoreScreenItem.SignOut, R.drawable.more_signout);
			mImageResIds.put(EMainMoreScreenItem.BaseLicence, R.drawable.more_base_license);
			mImageResIds.put(EMainMoreScreenItem.UpgradeToPremium, R.drawable.more_premium_features);
			mImageResIds.put(EMainMoreScreenItem.UpgradeToPremiumInApp, R.drawable.more_premium_features);
			mImageResIds.put(EMainMoreScreenItem.SocialMediaShare, R.drawable.more_share);
			mImageResIds.put(EMainMoreScreenItem.Divider, 0);
		}

		/**
		 * Each label id is later resolved and passed through branding in getString.
		 */
		private void initStringResourceMap() {
			mStringResIds.put(EMainMoreScreenItem.ExtraSettingsItemOne, com.google.android.gms.R.string.tExtraSettingsItemOne);
			mStringResIds.put(EMainMoreScreenItem.Accounts, com.google.android.gms.R.string.tAccounts);
			mStringResIds.put(EMainMoreScreenItem.Preferences, com.google.android.gms.R.string.tPreferences);
			mStringResIds.put(EMainMoreScreenItem.BroadWorks, com.google.android.gms.R.string.tBroadWorks);
			mStringResIds.put(EMainMoreScreenItem.AdvancedSettings, com.google.android.gms.R.string.tAdvancedSettings);
			mStringResIds.put(EMainMoreScreenItem.DoNotDisturb, com.google.android.gms.R.string.call_management_DoNotDisturb);
			mStringResIds.put(EMainMoreScreenItem.ForwardMyCalls, com.google.android.gms.R.string.call_management_CallForwarding);
			mStringResIds.put(EMainMoreScreenItem.RingMyNumbers, com.google.android.gms.R.string.call_management_RingMyNumbers);
			mStringResIds.put(EMainMoreScreenItem.BlockedNumbersWebView, com.google.android.gms.R.string.call_management_BlockNumbers);
			mStringResIds.put(EMainMoreScreenItem.WebView911, com.google.android.gms.R.string.call_management_911);
			mStringResIds.put(EMainMoreScreenItem.Help, com.google.android.gms.R.string.tHelp);
			mStringResIds.put(EMainMoreScreenItem.RemoteDebug, com.google.android.gms.R.string.tSupportService);
			mStringResIds.put(EMainMoreScreenItem.About, com.google.android.gms.R.string.tAboutApp);
			mStringResIds.put(EMainMoreScreenItem.SignOut, com.google.android.gms.R.string.tLogoutButton);
			mStringResIds.put(EMainMoreScreenItem.BaseLicence, com.google.android.gms.R.string.tEnterLicenceKey);
			mStringResIds.put(EMainMoreScreenItem.UpgradeToPremium, com.google.android.gms.R.string.tPremiumFeatures);
			mStringResIds.put(EMainMoreScreenItem.UpgradeToPremiumInApp, com.google.android.gms.R.string.tPremiumFeatures);
			mStringResIds.put(EMainMoreScreenItem.SocialMediaShare, com.google.android.gms.R.string.tSocialMediaShareTitle);
			mStringResIds.put(EMainMoreScreenItem.Divider, 0);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		/**
		 * The stored Integer is unboxed. Any type that gets rendered must therefore have an entry,
		 * or this throws a NullPointerException.
		 */
		public int getImageResId(EMainMoreScreenItem type) {
			return mImageResIds.get(type);
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the item type. Code that needs the type calls
			// getItemType.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public EMainMoreScreenItem getItemType(int position) {
			return mItems.get(position);
		}

		/**
		 * A linear scan that returns the first match, or -1 when the type is not currently shown.
		 * For Divider, which can appear twice, it returns the first divider's index.
		 */
		public int getPositionOfItemType(EMainMoreScreenItem type) {
			for (int i = 0; i < mItems.size(); i++) {
				if (mItems.get(i) == type)
					return i;
			}

			return -1;
		}

		/**
		 * Resolves the resource string first, then applies the branding substitution to it.
		 */
		public String getString(EMainMoreScreenItem type) {
			return LocalString.getBrandedString(LocalString
					.getStr(mStringResIds.get(type)));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout view = (LinearLayout) View.inflate(mMainActivity,
					R.layout.settings_screen_list_item, null);
			boolean isDivider = false;

			// Determine type
			EMainMoreScreenItem type = mItems.get(position);
			if (type == EMainMoreScreenItem.Divider) {
				isDivider = true;
			}

			// Show/hide controls
			view.findViewById(R.id.settings_list_item_divider).setVisibility(
					isDivider ? View.VISIBLE : View.GONE);
			// One row layout serves both kinds. Divider rows show only the divider view, and
			// content rows show only the content block.
			view.findViewById(R.id.settings_list_item_content).setVisibility(
					isDivider ? View.GONE : View.VISIBLE);

			if (isDivider) {
				// Handle divider
				List<ColoringData> coloringData = new ArrayList<ColoringData>();
				// The divider is tinted with the ColorSelection setting in simple coloring mode.
				coloringData.add(new ColoringData(
						R.id.settings_list_item_divider, null,
						ESetting.ColorSelection, EColoringMode.Simple));
				ColoringHelper.colorViews(view, coloringData);
			} else {
				ImageView imageView = (ImageView) view.findViewById(R.id.settings_list_item_icon);
				
				// With ShowIconsInSettings off, the icon is set to GONE, not merely left empty, so
				// it takes no space and the label shifts left.
				if(mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ShowIconsInSettings)) {
					imageView.setImageResource(getImageResId(type));
				} else {
					imageView.setVisibility(android.view.View.GONE);
				}
				TextView textView = (TextView) view
						.findViewById(R.id.settings_list_item_name);
				// For the About row, when the presenter asks for the app name to be appended, the
				// branded about-app text is used. Otherwise the plain about string is used without
				// branding.
				if (type == EMainMoreScreenItem.About) {
					boolean appendAppName = mMainMoreScreen.getPresenterOld()
							.isAboutAppendAppName();
					textView.setText(appendAppName ? LocalString
							.getBrandedString(LocalString.getStr(com.google.android.gms.R.string.tAboutApp))
							: LocalString.getStr(com.google.android.gms.R.string.tAbout));
				} else if (mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureShowWebTab)) {
					if (type == EMainMoreScreenItem.ExtraSettingsItemOne) {
						textView.setText(mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getStr(ESetting.WebName));
					} else {
						textView.setText(getString(type));
					}					
				} else {
					textView.setText(getString(type));
				}

				// Show Rule active icon if needed
				if (mMainMoreScreen.getPresenterOld().isRmr(type)) {
					ImageView imageRuleIcon = (ImageView) view.findViewById(R.id.settings_list_item_rule_icon);
					imageRuleIcon.setVisibility(View.VISIBLE);
					if(mMainMoreScreen.getPresenterOld().isRmrActive(type)){
						imageRuleIcon.setImageResource(R.drawable.icon_rmr_active);
					} else {
						imageRuleIcon.setImageResource(R.drawable.icon_rmr_inactive);
					}
				}
				// Apply fonts
				Utils.applyFontsToAllChildViews(view, true);
			}
			return view;
		}

		@Override
		public boolean isEnabled(int position) {
			// Every row counts as enabled, dividers included. A tap on a divider reaches
			// onItemClick and falls into the empty Divider case.
			return true;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position indexes the same mItems list that getView drew. Taps therefore match
			// the rendered rows as long as every rebuild is followed by notifyDataSetChanged.
			EMainMoreScreenItem command = mItems.get(position);
			switch (command) {
			case ExtraSettingsItemOne: {

				// Open the Extra Settings Item One URL in the web view activity.
				String urlUrl = mMainMoreScreen.getPresenterOld()
						.getExtraSettingsItemUrl();
				Log.d("MainMoreScreen",
						"onItmeClick() to launch the web broswer: URL =  "
								+ urlUrl);
				// The URL travels in a Bundle under the key "webview_url" to whichever class
				// WebViewActivity.getIntentClass returns.
				Intent i = new Intent(mMainActivity,
						WebViewActivity.getIntentClass());
				Bundle b = new Bundle();
				b.putString("webview_url", urlUrl);
				i.putExtras(b);
				mMainActivity.startActivity(i);
			}
				break;
			case Accounts: {
				Log.d("MoreScreen", "onItemClick() Accounts");
				mMainActivity
						.getScreenManager()
						.showScreen(EScreenContainer.DetailsScreen,
								EScreen.AccountListScreen);
			}
				break;
			case Preferences: {
				Log.d("MoreScreen", "onItemClick() Preferences");
				mMainMoreScreen
						.getPresenterOld()
						.sendAnalyticsReport(
								EAnalyticsEvents.EAnalyticsEvent_AccessPreferenceSettings);
				mMainActivity
						.getScreenManager()
						.showScreen(EScreenContainer.DetailsScreen,
								EScreen.PreferencesScreen);
			}
				break;
			case AdvancedSettings: {
				Log.d("MoreScreen", "onItemClick() Advanced Settings");
				mMainActivity
						.getScreenManager()
						.showScreen(
								EScreenContainer.DetailsScreen,
								EScreen.AdvancedSettingsScreen);
			}
				break;
			// Each call-management case looks its item up by a string key matching its label
			// resource name. It marks the item as current in the controller, then shows its web
			// view. Marking it first matters because onActiveRuleUpdated later skips the current
			// item when it refreshes.
			case DoNotDisturb: {
				Log.d("MoreScreen", "onItemClick() Do Not Disturb webview");
				ICallManagementUICtrlActions uiCtrl = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
				CallManagementItem item = uiCtrl.getItem("call_management_DoNotDisturb");
				uiCtrl.setCallManagementItem(item);
				showWebScreen(item);
			}
				break;
			case ForwardMyCalls: {
				Log.d("MoreScreen", "onItemClick() Forward My Calls webview");
				ICallManagementUICtrlActions uiCtrl = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
				CallManagementItem item = uiCtrl.getItem("call_management_CallForwarding");
				uiCtrl.setCallManagementItem(item);
				showWebScreen(item);
			}
				break;
			case RingMyNumbers: {
				Log.d("MoreScreen", "onItemClick() Ring My Numbers webview");
				ICallManagementUICtrlActions uiCtrl = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
				CallManagementItem item = uiCtrl.getItem("call_management_RingMyNumbers");
				uiCtrl.setCallManagementItem(item);
				showWebScreen(item);
			}
				break;
			case WebView911: {
				Log.d("MoreScreen", "onItemClick() e911 webview");
				ICallManagementUICtrlActions uiCtrl = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
				CallManagementItem item = uiCtrl.getItem("call_management_911");
				uiCtrl.setCallManagementItem(item);
				showWebScreen(item);
			}
				break;
			case BlockedNumbersWebView: {
				Log.d("MoreScreen", "onItemClick() block numbers webview");				
				ICallManagementUICtrlActions uiCtrl = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
				CallManagementItem item = uiCtrl.getItem("call_management_BlockNumbers");
				uiCtrl.setCallManagementItem(item);
				showWebScreen(item);
			}
				break;
			// Opens EScreen.HdaScreen in the details container.
			case RemoteDebug: {
				Log.d("MoreScreen", "onItemClick() remote debug");
				mMainMoreScreen.getMainActivity().getScreenManager()
						.showScreen(EScreenContainer.DetailsScreen, EScreen.HdaScreen);
				break;
			}
			case About: {
				Log.d("MoreScreen", "onItemClick() About");

				// A new dialog object is built on every tap.
				AboutDialog about = new AboutDialog(mMainActivity);
				about.showAboutDialog();
				break;
			}
			case Help: {
				mMainMoreScreen.getPresenterOld().sendAnalyticsReport(
						EAnalyticsEvents.EAnalyticsEvent_AccessHelpSettings);
				Log.d("MoreScreen", "onItemClick() Help");
				String url;

				// The help URL is chosen from the device's configured locale. The analytics report
				// is always sent, but the external browser opens only when the presenter's
				// web-help feature is on and the URL is non-empty. Otherwise the tap has no
				// visible effect.
				ISettingsUiCtrlActions settingsUICtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
				url = mMainMoreScreen.getPresenterOld().getWebHelpUrl(
						mMainActivity.getResources().getConfiguration().locale);
				if (mMainMoreScreen.getPresenterOld().isFeatureWebHelp() && !TextUtils.isEmpty(url)) {
					Log.d("MoreScreen", "Opening URL '" + url + "' in web browser");
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// NEW_TASK is needed here because the intent targets an external browser.
					// REORDER_TO_FRONT brings an existing instance forward instead of stacking a
					// new one.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					mMainActivity.startActivity(intent);
				}
			}
				break;
			case BaseLicence: {
				Log.d("MoreScreen", "onItemClick() BaseLicence");
				// BaseLicence and UpgradeToPremium open the same license screen. The ScreenKey's
				// license type tells them apart: base license versus the G729 license.
				mMainActivity
						.getScreenManager()
						.showScreen(
								EScreenContainer.DetailsScreen,
								new ScreenKey(EScreen.LicenseMoreScreen
										.getScreenID(),
										ELicenseType.eBaseLicense));
			}
				break;
			case UpgradeToPremium: {
				Log.d("MoreScreen", "onItemClick() UpgradeToPremium");
				mMainActivity
						.getScreenManager()
						.showScreen(
								EScreenContainer.DetailsScreen,
								new ScreenKey(
										EScreen.LicenseMoreScreen.getScreenID(),
										ELicenseType.eG729License));
			}
				break;
			case UpgradeToPremiumInApp: {
				Log.d("MoreScreen", "onItemClick() UpgradeToPremiumInApp");
				mMainActivity
						.getScreenManager()
						.showScreen(EScreenContainer.DetailsScreen,EScreen.InAppBillingPremiumFeaturesMoreScreen);
			}
				break;
			case BroadWorks: {
				Log.d("MoreScreen", "onItemClick() BroadWorks");
				// The toast is shown before launch. The activity is addressed by an explicit
				// component built from the app's own package name and a fixed class name, so that
				// class must be declared in this package's manifest.
				CustomToast.makeCustText(mMainActivity,
						com.google.android.gms.R.string.tBroadWorksSettingsLoad, Toast.LENGTH_SHORT).show();
				Intent it = new Intent();
				ComponentName componentName = new ComponentName(Utils.getPackageName(), "com.lanvino"
						+ ".voip.ui.bw.ServiceMgtActivity");
				it.setComponent(componentName);
				mMainActivity.startActivity(it);
			}
				break;
			case SignOut: {
				Log.d("MoreScreen", "onItemClick() Sign Out");
				// Sign-out is handed entirely to the presenter.
				mMainMoreScreen.getPresenterOld().provisioningLogOut();
			}
				break;
			case SocialMediaShare: {
				Log.d("MoreScreen", "onItemClick() SocialMediaShare");
			}
				break;
			case Divider:
				break;
			// Catches any enum value that has no case above; it only logs.
			default: {
				Log.e("UI", "unexpected EMainMoreScreenItemType value");
			}
				break;
			}
		}
		/**
		 * The four refresh and clear methods just forward to the web-view controller with the
		 * activity or item they need.
		 */
		public void refreshAll() {
			mWebviewUICtrl.refreshAllCallManagementWebViews();
		}
		public void refreshAllExceptCurrent(CallManagementItem item){
			mWebviewUICtrl.refreshAllCallManagementWebViewsExceptCurrent(item);
		}
		public void refreshWebview(CallManagementItem item){
			mWebviewUICtrl.refreshCallManagementWebView(item);
		}
		
		public void clearWebViews(){
			mWebviewUICtrl.clearWebViews(mMainActivity);
		}
		private void showWebScreen(CallManagementItem item){
			mWebviewUICtrl.showWebView(mMainActivity, item);
		}

		/**
		 * Updates list content
		 */
		public void synchronizeViewWithData() {
			// Dividers are added around the call-management block in enum declaration order. For
			// example, visible Accounts, DoNotDisturb, WebView911 and Help give Accounts, Divider,
			// DoNotDisturb, WebView911, Divider, Help. If DoNotDisturb is hidden, its leading
			// divider is not added.
			mItems.clear();

			for (EMainMoreScreenItem type : EMainMoreScreenItem.values()) {
				if (mMainMoreScreen.getPresenterOld().isItemVisible(type)) {
					if(type == EMainMoreScreenItem.DoNotDisturb){
						mItems.add(EMainMoreScreenItem.Divider);
					}
					mItems.add(type);
					if(type == EMainMoreScreenItem.WebView911){
						mItems.add(EMainMoreScreenItem.Divider);
					}
				}
			}
		}
	}

	// ////////////////////////////////////////////////
	// Util
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState screenState) {

	}

	@Override
	protected void onRefresh() {
		super.onRefresh();

		refresh();
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState) {

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Fonts are applied to the whole screen layout each time the screen starts.
		Utils.applyFontsToAllChildViews(getScreenLayout(), true);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The position must be valid in the current mItems list, because getItemType indexes it
		// directly.
		mSelectedItem = mMainMoreScreenListAdapter.getItemType(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		mSelectedItem = null;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Settings;
	}

	@Override
	public void onRefreshItems() {
		refresh();
	}

	public void onE911WebViewDisplayRequested() {
	}
	@Override
	protected MainMorePresenter getPresenterOld() {
		return (MainMorePresenter) super.getPresenterOld();
	}

	@Override
	protected void onDestroy() {
		// Detaching uses the same two feature checks as attaching in the constructor. Each
		// observable should then lose only an observer that was actually added.
		super.onDestroy();
		if(getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureRogersCallManagement)){
			getMainActivity().getUIController().getCallManagementUICBase().getObservable().detachObserver(this);
		}
		if(getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureRogersE911Address)){
			getMainActivity().getUIController().getE911AddressManagementUICBase().getObservable().detachObserver(this);
		}
	}

	@Override
	public void onE911AddressUpdated() {
		ICallManagementUICtrlActions uiCtrl = getMainActivity().getUIController().getCallManagementUICBase().getUICtrlEvents();
		if(uiCtrl != null){
			CallManagementItem item911 = uiCtrl.getItem("call_management_911");
			if(item911 != null){
				mMainMoreScreenListAdapter.refreshWebview(item911);
			}
			
		}
		
	}
}
