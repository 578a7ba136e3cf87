/*
 * Shows the buddy list screen: filter tabs, a spinner that picks All, Online or Requests, a buddy
 * list with an alphabet index, a list of pending buddy requests, an elevated search bar, and an
 * add-buddy flow that branches into SIP or XMPP. The constructor gets the controllers and wires
 * the views. onStart attaches the screen as an observer to the buddy, contacts, settings and
 * presence observables, plus the accounts observable when RCS is on, and onStop detaches the same
 * set. Filter changes arrive through onBuddyFilterChanged, which calls updateRequestsUi to switch
 * between the buddy list and the requests list. List refreshes go through refreshBuddyAdapter and
 * then refreshEmptyView. mDialog and mAccountList carry state across the add-buddy steps: the
 * account list must be loaded before a chooser position is turned into an account.
 */
package com.lanvino.voip.ui.contacts.buddies;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents.EBuddyFilterType;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.internal.AnimationUtils;
import com.lanvino.common.customelements.internal.views.ObservableListView;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.all.ContactEditScreen;
import com.lanvino.voip.ui.contacts.base.ContactBaseScreen;
import com.lanvino.voip.ui.contacts.helpers.SearchControlHandler;
import com.lanvino.voip.ui.contacts.wrappers.BuddyListScreenWrapper;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents.EContactFilterType;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.presence.IPresenceUIActions;
import com.lanvino.voip.uicontroller.presence.IPresenceUIObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.solmetro.gd.R;

import java.util.List;
import java.util.Set;

/**
 * onClick serves the filter tabs, the spinner, the empty-list add button and the two entries of
 * the SIP/XMPP chooser dialog. onItemClick is set only on the XMPP account chooser list; rows of
 * the buddy list go to its adapter instead.
 */
public class BuddiesListScreen extends ContactBaseScreen implements OnClickListener,
      OnItemClickListener, IBuddyUICtrlObserver, IContactsUICtrlObserver,
      IPresenceUIObserver, ISettingsUiObserver {

   private static final String LOG_TAG = BuddiesListScreen.class.getSimpleName();

   // controllers
   private IAccountsUiCtrlActions mAccountsUIController;
   private IDialogUiCtrlActions mDialogUICtrl;
   private ISettingsUiCtrlActions mSettingsUiCtrl;
   private IBuddyUICtrlEvents mBuddyUiCtrl;
   private IPresenceUIActions mPresenceUiCtrl;

   /**
    * Filled by handleNewXmppBuddyClicked with the active XMPP accounts. newXmppBuddy indexes into
    * it with a chooser position, so the dialog rows must keep this list's order.
    */
   private List<Account> mAccountList; // initialized when needed
   private BuddyListScreenWrapper mScreen;

   @Inject(col = false, id = R.id.buddies_screen_filter_buddies)
   private TextView mSwitchToBuddies;
   @Inject(col = false, id = R.id.buddies_screen_filter_contacts)
   private TextView mSwitchToAllContacts;
   @Inject(col = false, id = R.id.buddies_screen_filter_ldap)
   private TextView mSwitchToLdap;
   @Inject(col = false, id = R.id.buddies_screen_filter_fav)
   private TextView mSwitchToFavourites;
   @Inject(col = false, id = R.id.buddies_screen_filter_broadworks)
   private TextView mSwitchToBroadWorks;
   /**
    * Each tap opens a fresh PopupMenu over this view. Its text is set from the current buddy
    * filter in updateRequestsUi.
    */
   @Inject(back = ESetting.ColorNavBar, inv = true, id = R.id.buddies_screen_spinner, tag = 13)
   private TextView mSpinner;
   private PopupMenu mSpinnerMenu;

   @Inject(back = ESetting.ColorNavBar, id = R.id.buddies_screen_filter_bar, tag = 5)
   private ViewGroup mFilterBar;
   @Inject(back = ESetting.ColorSelection, id = R.id.buddies_screen_list)
   private ObservableListView mBuddiesListView;
   @Inject(back = ESetting.ColorSelection, id = R.id.buddies_screen_requests_list)
   private ListView mRequestsListView;
   @Inject(id = R.id.buddy_screen_add_buddy, tag = 1, back = ESetting.ColorBrandDefault, fore = ESetting.ColorBlack, fade = true)
   private TextView mEmptyAddBuddyButton;
   @Inject(id = R.id.buddies_screen_empty_list, col = false, thin = true)
   private TextView mEmptyView;
   /**
    * Looked up by id in the constructor rather than injected. setupIndexLetters fills it with one
    * letter view per adapter section.
    */
   private ViewGroup mBuddyListIndex;

   // search UI
   @Inject(id = R.id.search_elevated_box, col = false)
   private EditText mSearchBox;
   @Inject(id = R.id.search_elevated_clear, back = ESetting.ColorBrandDefault, fade = true)
   private ImageView mSearchClear;
   @Inject(id = R.id.search_elevated_back, back = ESetting.ColorBrandDefault, fade = true)
   private ImageView mSearchBack;
   @Inject(id = R.id.search_elevated_layout, col = false)
   private ViewGroup mSearchLayout;
   private SearchControlHandler mSearchHandler;

   private BuddiesListScreenAdapter mBuddyListAdapter;
   private BuddyRequestsListAdapter mBuddyRequestsAdapter;
   /**
    * Set by updateRequestsUi from the presence controller's request count. It decides whether the
    * spinner menu offers the Requests entry.
    */
   private boolean mRequestsVisible;
   /**
    * Delayed index builds are posted here, and onStop removes all of its callbacks so none runs
    * after the screen stops.
    */
   private Handler mUiHandler;
   /**
    * Holds whichever add-buddy dialog is current, either the SIP/XMPP chooser or the XMPP account
    * list, so dismissDialog and onStop can close it through a single field.
    */
   private Dialog mDialog;
   /**
    * Read once here, so onStart and onStop make the same decision about attaching and detaching
    * the accounts observable.
    */
   private boolean mFeatureRcs;

   public BuddiesListScreen(MainActivity activity) {
      super(activity);
      mAccountsUIController =
            getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
      mDialogUICtrl = getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents();
      mSettingsUiCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
      mBuddyUiCtrl = getMainActivity().getUIController().getBuddyUICBase().getUICtrlEvents();
      mPresenceUiCtrl = getMainActivity().getUIController().getPresenceUICBase().getUICtrlEvents();
      mBuddyListIndex = (ViewGroup) getScreenLayout().findViewById(R.id.buddies_list_index);
      mScreen = new BuddyListScreenWrapper(getScreenLayout());

      // Buddies list.
      mBuddyListAdapter = new BuddiesListScreenAdapter(activity, this);
      // The ListView shows mEmptyView while the adapter is empty; refreshEmptyView later overrides
      // that visibility itself.
      mBuddiesListView.setEmptyView(mEmptyView);
      mBuddiesListView.setAdapter(mBuddyListAdapter);
      // The buddy adapter handles its own row taps and context menus, so buddy rows never reach
      // this screen's onItemClick.
      mBuddiesListView.setOnItemClickListener(mBuddyListAdapter);
      mBuddiesListView.setOnCreateContextMenuListener(mBuddyListAdapter);
      mSwitchToAllContacts.setOnClickListener(this);
      mSwitchToLdap.setOnClickListener(this);
      mSwitchToBuddies.setOnClickListener(this);
      mSwitchToFavourites.setOnClickListener(this);
      mSwitchToBroadWorks.setOnClickListener(this);
      mSpinner.setOnClickListener(this);

      // Requests
      mBuddyRequestsAdapter = new BuddyRequestsListAdapter(activity);
      mRequestsListView.setAdapter(mBuddyRequestsAdapter);
      mRequestsListView.setOnItemClickListener(mBuddyRequestsAdapter);
      // The accept-all and decline-all buttons act on the requests adapter directly.
      mScreen.getButtonAcceptAll().setOnClickListener(mBuddyRequestsAdapter);
      mScreen.getButtonDeclineAll().setOnClickListener(mBuddyRequestsAdapter);

      mFeatureRcs =
            getMainActivity().getUIController().getSettingsUICBase()
                  .getUICtrlEvents().getBool(ESetting.FeatureRCS);
      mUiHandler = new Handler();
      AnimationUtils.clear();
      initElevatedSearch();
      // The older inline search bar is hidden because this screen uses the elevated search views
      // set up just above.
      getScreenLayout().findViewById(R.id.search_box_search_bar).setVisibility(View.GONE);
      ((TextView) mToolbar.findViewById(R.id.screen_toolbar_title))
            .setText(com.google.android.gms.R.string.tContacts);

      // A null filter is treated as empty, so if the list starts out empty the add-buddy button
      // shows instead of empty text.
      refreshEmptyView(null);

   }

   /**
    * Hands the injected search views to the base class before configureSearchView runs. Turning
    * elevated search on also makes onBuddiesChanged and refreshEmptyView skip the
    * SearchControlHandler and search-layout toggling.
    */
   protected void initElevatedSearch() {
      setUseElevatedSearch(true);
      setSearchLayout(mSearchLayout);
      setSearchBox(mSearchBox);
      setSearchClose(mSearchBack);
      setSearchClear(mSearchClear);
      configureSearchView();
   }

   /**
    * Only eContacts leaves this screen, moving to UnifiedContactsScreen. The LDAP and favourites
    * tabs show their own screens from onClick, so for those filters this method only logs.
    */
   private void contactFilterChanged(EContactFilterType filter) {
      if (filter == EContactFilterType.eContacts) {
         Log.d(LOG_TAG,
               "contactFilterChanged(eContacts) - change active screen!");
         getMainActivity().getScreenManager().showScreen(
               EScreenContainer.DetailsScreen, EScreen.UnifiedContactsScreen,
               false);
      } else
         Log.d(LOG_TAG,
               "contactFilterChanged() - just setting up envirement!");
   }

   /**
    * Ignores null and non-showing dialogs, so click handlers and onStop can call it without
    * checking first.
    */
   private void dismissDialog(Dialog dialog) {
      if (dialog != null && dialog.isShowing()) {
         mDialogUICtrl.dismiss(dialog);
      }
   }

   /**
    * When there is both an active SIP account with IM presence and an active XMPP account, it
    * shows a chooser whose two entries come back through onClick. With only one kind it goes
    * straight to that flow, and with neither it shows a toast. Example: one SIP account with
    * IsIMPresence false plus one XMPP account gives sip=false and xmpp=true, which opens the XMPP
    * flow directly.
    */
   private void handleAddBuddy() {
      boolean sipAccount = hasSipAccountsWithIM();
      boolean xmppAccount = hasXmppAccounts();

      if (sipAccount && xmppAccount) {
         mDialog = new Dialog(getMainActivity());
         mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
         mDialog.setContentView(R.layout.buddy_new_chooser);
         mDialog.findViewById(R.id.buddy_chooser_tvNewSip).setOnClickListener(this);
         mDialog.findViewById(R.id.buddy_chooser_tvNewXmpp).setOnClickListener(this);
         mDialogUICtrl.show(mDialog);
      } else if (sipAccount) {
         handleNewSipBuddyClicked();
      } else if (xmppAccount) {
         handleNewXmppBuddyClicked();
      } else
         CustomToast.makeCustText(getMainActivity(),
               com.google.android.gms.R.string.tMissingXmppAndSipAccounts, Toast.LENGTH_LONG).show();
   }

   /**
    * Stores an empty ContactFullInfo flagged as a buddy, and the SIP_BUDDY edit type, in the
    * contact UI controller before opening ContactEditScreen. The screen key also carries
    * SIP_BUDDY.
    */
   private void handleNewSipBuddyClicked() {
      ContactFullInfo f = new ContactFullInfo();
      f.setBuddyContact(true);
      getContactUICtrl().setContactForScreens(f);
      getContactUICtrl().setContactType(ContactEditScreen.ContactEditScreenType.SIP_BUDDY);
      getMainActivity().getScreenManager().showScreen(
            EScreenContainer.DetailsScreen,
            new ScreenStateStorage.ScreenKey(EScreen.ContactEditScreen.getScreenID(),
                  ContactEditScreen.ContactEditScreenType.SIP_BUDDY));
   }

   /**
    * Dismisses the chooser first, so a new account dialog assigned to mDialog below is not the one
    * closed. With exactly one active XMPP account it skips the list. Otherwise it shows a dialog
    * of account names.
    */
   private void handleNewXmppBuddyClicked() {
      dismissDialog(mDialog);
      mAccountList = mAccountsUIController.getActiveAccounts(EAccountType.Xmpp);
      if (mAccountList.size() == 1) {
         newXmppBuddy(0);
      } else {
         Context context = getMainActivity();
         // Uses the Material light alert theme on API 21 and above; 0 lets Dialog fall back to its
         // default theme.
         int style = (Utils.isCompatible(21)?android.R.style.Theme_Material_Light_Dialog_Alert:0);
         mDialog = new Dialog(context, style);
         mDialog.setContentView(R.layout.buddy_list_of_xmpp_accounts);
         mDialog.setTitle(com.google.android.gms.R.string.tMenuItemNewXmppBuddyChooseAccount);
         ListView newXmppAccountList = (ListView) mDialog.findViewById(R.id.buddy_list_of_xmpp_accounts);
         // Names are filled in list order, so row i of the dialog matches mAccountList.get(i) in
         // newXmppBuddy.
         String[] accountNames = new String[mAccountList.size()];
         int idx = 0;
         for (Account account : mAccountList) {
            accountNames[idx] = account.getStr(EAccSetting.AccountName);
            idx++;
         }
         newXmppAccountList.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
               accountNames));
         mDialogUICtrl.show(mDialog);
         // Registers this screen as the row listener, so onItemClick receives the chosen position.
         newXmppAccountList.setOnItemClickListener(this);
      }
   }

   /**
    * Only changes the buddy controller's filter type; the visible list is switched where the
    * filter change is handled. For Requests it refreshes the requests adapter first so that list
    * has current data. It returns true for every item, including unknown ones, so the click is
    * always consumed.
    */
   private boolean handleSpinnerMenuClick(MenuItem item) {
      switch (item.getItemId()) {
      case R.id.miBuddiesAll:
         getBuddyUICtrl().setBuddyFilterType(EBuddyFilterType.ALL);
         break;
      case R.id.miBuddiesOnline:
         getBuddyUICtrl().setBuddyFilterType(EBuddyFilterType.ONLINE);
         break;
      case R.id.miBuddiesRequests:
         mBuddyRequestsAdapter.refreshData();
         getBuddyUICtrl().setBuddyFilterType(EBuddyFilterType.REQUESTS);
         break;
      default:
         Log.i(LOG_TAG, "Which menu item was selected? Text = " + item.getTitle());
         break;
      }

      return true;
   }

   /**
    * Returns true at the first active SIP account with IsIMPresence set; no SIP accounts gives
    * false.
    */
   private boolean hasSipAccountsWithIM() {
      boolean result = false;
      for (Account a : mAccountsUIController.getActiveAccounts(EAccountType.Sip)) {
         if (a.getBool(EAccSetting.IsIMPresence)) {
            result = true;
            break;
         }
      }
      return result;
   }

   private boolean hasXmppAccounts() {
      return mAccountsUIController.getActiveAccounts(EAccountType.Xmpp).size() > 0;
   }

   /**
    * Both the LDAP feature flag and the settings controller's ldapEnabled must be true.
    */
   private boolean isLdapOn() {
      return mSettingsUiCtrl.getBool(ESetting.FeatureLdap)
            && mSettingsUiCtrl.ldapEnabled();
   }

   /**
    * The new XmppBuddy is bound to the account's Nickname setting, not the AccountName shown in
    * the chooser. It is handed to the buddy controller before the add-XMPP-buddy screen is shown.
    */
   private void newXmppBuddy(int arrayPos) {
      Account selectedAccount = mAccountList.get(arrayPos);

      if (selectedAccount != null) {
         XmppBuddy newXmppBuddy = new XmppBuddy();
         newXmppBuddy.setAccount(selectedAccount.getStr(EAccSetting.Nickname));
         getBuddyUICtrl().setBuddyForDisplay(newXmppBuddy);
         getMainActivity().getScreenManager().showScreen(
               EScreenContainer.DetailsScreen, EScreen.eAddXMPPBuddy);
      }
   }

   /**
    * Does nothing while the REQUESTS filter is active, because the buddy list is hidden then. A
    * null filter means no search text.
    */
   private void refreshBuddyAdapter(String filter) {
      EBuddyFilterType filterType = getBuddyUICtrl().getBuddyFilterType();

      if (filterType != EBuddyFilterType.REQUESTS) {
         mBuddyListAdapter.refreshData(filterType, filter);
         refreshEmptyView(filter);
      }
   }

   /**
    * Clears the index, then adds one equally weighted TextView per adapter section, each with
    * height 0 and weight 1, so the letters share the index height. Tapping a letter scrolls to
    * that section's list position, and a position of -1 is ignored. Exceptions are swallowed: a
    * failure in the outer part prints a stack trace, and one inside the loop stops it and keeps
    * the letters already added.
    */
   private void setupIndexLetters() {
      try {
         mBuddyListIndex.removeAllViews();
         int screenHeight = ((ViewGroup) mBuddiesListView.getParent()).getHeight();
         String[] sections = (String[])mBuddyListAdapter.getSections();
         // The height share uses integer division before scaling by 0.7 and is then capped at
         // mMaxLetterSize. Example: a 1000 px parent with 30 sections gives 1000/30 = 33, and 33 ×
         // 0.7 = 23.1 px. A parent not yet laid out reports height 0, which yields size 0.
         float letterSize = (sections.length) == 0 ? 0 : ((screenHeight / sections.length) * 0.7f);
         if (letterSize > mMaxLetterSize)
            letterSize = mMaxLetterSize;
         ISettingsUiCtrlActions settingsUI = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
         if (settingsUI == null) return;

         for (int i = 0; i < sections.length; i++) {
            // a failure while building the letters silently stops the index
            try {
               TextView dummy = new TextView(getMainActivity());
               dummy.setText(sections[i]);
               dummy.setTextColor(ColoringHelper.convertToColorInt(settingsUI.getStr(ESetting.ColorBrandTint)));
               dummy.setTextSize(TypedValue.COMPLEX_UNIT_PX, letterSize);
               dummy.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
               dummy.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
               dummy.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                     0, 1));
               Utils.applyFontToTextView(dummy, false);
               mBuddyListIndex.addView(dummy);
               dummy.setOnClickListener(new OnClickListener() {

                  @Override
                  public void onClick(View v) {
                     TextView tmpV = (TextView) v;
                     int pos = mBuddyListAdapter.getListPositionForSection(tmpV.getText().toString());

                     if (pos > -1) {
                        mBuddiesListView.setSelection(pos);
                     }

                  }
               });
            } catch (Exception e) {
               return;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * The All tab is shown first. If the buddies tab is hidden and LDAP is off, All is hidden too
    * and the method returns GONE early, leaving the LDAP, BroadWorks and favourites tabs as they
    * were. The BroadWorks tab is only ever made visible here; onStart sets both of its states.
    */
   private int updateFilterButtons() {
      mSwitchToAllContacts.setVisibility(View.VISIBLE);
      if (mSettingsUiCtrl.checkAppFeature(ESetting.FeatureImps)
            && mSettingsUiCtrl.getBool(ESetting.ImPresence)) {
         mSwitchToBuddies.setVisibility(View.VISIBLE);
         mSwitchToBuddies.setOnClickListener(this);
      } else {
         mSwitchToBuddies.setVisibility(View.GONE);
         // ...if LDAP is on, make 'All' visible
         if (!isLdapOn()) {
            mSwitchToAllContacts.setVisibility(View.GONE);
            return View.GONE;
         }
      }

      if (isLdapOn()) {
         mSwitchToLdap.setOnClickListener(this);
         mSwitchToLdap.setVisibility(View.VISIBLE);
      } else
         mSwitchToLdap.setVisibility(View.GONE);

      if (mSettingsUiCtrl.broadWorksEnabled()) {
         mSwitchToBroadWorks.setVisibility(View.VISIBLE);
         mSwitchToBroadWorks.setOnClickListener(this);
      }

      if (mSettingsUiCtrl.getBool(ESetting.FeatureFavourites)) {
         mSwitchToFavourites.setVisibility(View.VISIBLE);
         mSwitchToFavourites.setOnClickListener(this);
      } else
         mSwitchToFavourites.setVisibility(View.GONE);

      return View.VISIBLE;
   }

   /**
    * A positive request count enables the spinner's Requests entry; zero disables it and dismisses
    * any open request dialog. In REQUESTS mode accept/decline-all appears only for more than one
    * request: a count of 1 hides it and 2 shows it. Other filters reload the buddy list with no
    * search text. The final invalidateOptionsMenu re-runs onPrepareOptionsMenu so the search item
    * follows the filter.
    */
   private void updateRequestsUi(EBuddyFilterType filter) {
      int count = mPresenceUiCtrl.getBuddyRequestsCount();

      if (count > 0)
         mRequestsVisible = true;
      else {
         mRequestsVisible = false;
         mBuddyRequestsAdapter.dismissRequestDialog();
      }

      // Layout visibility
      if (filter == EBuddyFilterType.REQUESTS) {
         mBuddiesListView.setVisibility(View.GONE);
         mScreen.getLayoutBuddiesList().setVisibility(View.GONE);
         mRequestsListView.setVisibility(View.VISIBLE);
         mScreen.getLayoutBuddyRequests().setVisibility(View.VISIBLE);
         mScreen.getLayoutAcceptDeclineAll().setVisibility(View.GONE);
         if (count > 1)
            mScreen.getLayoutAcceptDeclineAll().setVisibility(View.VISIBLE);
      } else { // filter != REQUESTS
         mBuddiesListView.setVisibility(View.VISIBLE);
         mScreen.getLayoutBuddiesList().setVisibility(View.VISIBLE);
         mRequestsListView.setVisibility(View.GONE);
         mScreen.getLayoutBuddyRequests().setVisibility(View.GONE);
         mBuddyListAdapter.refreshData(filter, null);
      }

      switch (filter) {
      case ALL:
         mSpinner.setText(com.google.android.gms.R.string.tDisplayAllBuddies);
         break;
      case ONLINE:
         mSpinner.setText(com.google.android.gms.R.string.tDisplayOnlyOnlineBuddies);
         break;
      case REQUESTS:
         mSpinner.setText(com.google.android.gms.R.string.tDisplayOnlyBuddyRequests);
         break;
      default:
         break;
      }

      if (getMainActivity().getSupportActionBar() != null)
         getMainActivity().getSupportActionBar().invalidateOptionsMenu();
   }

   /**
    * Clearing first stops items from piling up. The Requests item is added only when
    * mRequestsVisible is true.
    */
   private void updateSpinnerMenu(Menu menu) {
      menu.clear();
      menu.add(Menu.NONE, R.id.miBuddiesAll, Menu.NONE, com.google.android.gms.R.string.tDisplayAllBuddies);
      menu.add(Menu.NONE, R.id.miBuddiesOnline, Menu.NONE, com.google.android.gms.R.string.tDisplayOnlyOnlineBuddies);

      if (mRequestsVisible) {
         menu.add(Menu.NONE, R.id.miBuddiesRequests, Menu.NONE,
               com.google.android.gms.R.string.tDisplayOnlyBuddyRequests);
      }
   }

   @Override
   protected BaseAdapter getCurrentAdapter() {
      return mBuddyListAdapter;
   }

   @Override
   protected int getLayoutResourceId() {
      return R.layout.buddies_screen;
   }

   @Override
   public EScreen getScreen() {
      return EScreen.BuddyListScreen;
   }

   @Override
   public EScreenGroup getScreenGroup() {
      return EScreenGroup.Contact;
   }

   @Override
   protected void mapColoringViews() {
      super.mapColoringViews();
      addColorViewMapping(R.id.buddy_screen_search_box_layout,
            null,
            ESetting.ColorSearchBar);
      addColorViewMapping(
            R.id.buddies_screen_requests_accept_all, null, ESetting.ColorBrandDefault);
      addColorViewMapping(
            R.id.buddies_screen_requests_decline_all, null, ESetting.ColorBrandDefault);
   }

   /**
    * This callback only arrives when RCS is on, since that is the only case in which the accounts
    * observable is attached.
    */
   @Override
   public void onAccountStatusChanged(Account account) {
      if (mFeatureRcs)
         mBuddyListAdapter.notifyDataSetInvalidated();
   }

   @Override
   public void onAccountVMNumberChanged(VoiceMail vmMsg) {
   }

   @Override
   public void onAccountsChanged(AccountsChangeInfo info) {
   }

   /**
    * On a non-empty list, a SearchControlHandler is created once, and only when elevated search is
    * off. On API levels above 10 the index is shown and its letters are built 500 ms later, so the
    * parent height read in setupIndexLetters comes after layout. An empty list clears and hides
    * the index.
    */
   public void onBuddiesChanged() {
      if (mBuddyListAdapter.getCount() > 0) {
         if (mSearchHandler == null) {
            if ((getMainActivity() != null)) {
               if (!getUseElevatedSearch())
                  mSearchHandler = new SearchControlHandler(getSearchLayout(), mBuddiesListView, getMainActivity());
            }
         }
         if (Utils.getApiLevel() > 10) {

            mBuddyListIndex.setVisibility(View.VISIBLE);
            mUiHandler.postDelayed(new Runnable() {

               @Override
               public void run() {
                  setupIndexLetters();
               }
            }, 500);
         }
      } else {
         mBuddyListIndex.removeAllViews();
         mBuddyListIndex.setVisibility(View.GONE);
      }
   }

   /**
    * Filter tabs and the list/requests layout are updated first. Any existing search text is then
    * written back into the box through searchContactsGlobal. The empty view is refreshed with that
    * text, or with "" when there is none.
    */
   @Override
   public void onBuddyFilterChanged(EBuddyFilterType filter) {
      String searchText = "";
      getMainActivity().forceHideKeyboard();

      updateFilterButtons();
      updateRequestsUi(filter);
      if ((getSearchBox() != null) && (!TextUtils.isEmpty(getSearchBox().getText().toString()))) {
         searchText = getSearchBox().getText().toString();
         searchContactsGlobal(searchText);
      }
      refreshEmptyView(searchText);
   }

   /**
    * refreshBuddyAdapter also refreshes the empty view unless REQUESTS is active; the second call
    * here covers that case with a null filter.
    */
   @Override
   public void onBuddyListUpdated() {
      refreshBuddyAdapter(null);
      refreshEmptyView(null);
      onBuddiesChanged();
   }

   /**
    * The requests adapter reloads only when its count differs from totalItems. Any pending request
    * updates the requests UI under the current filter, which sets mRequestsVisible, and then
    * switches the controller to REQUESTS.
    */
   @Override
   public void onBuddyRequestNumberChanged(int numberInRequest, int totalItems) {
      if (mBuddyRequestsAdapter.getCount() != totalItems)
         mBuddyRequestsAdapter.refreshData();

      if(totalItems > 0) {
         updateRequestsUi(getBuddyUICtrl().getBuddyFilterType());
         getBuddyUICtrl().setBuddyFilterType(EBuddyFilterType.REQUESTS);
      }
   }

   /**
    * The contacts tab only sets the filter; moving to the unified contacts screen happens in
    * contactFilterChanged. The LDAP and favourites tabs set the filter and also show their screen,
    * and BroadWorks only shows its screen.
    */
   @Override
   public void onClick(View v) {
      switch (v.getId()) {
      case R.id.buddies_screen_filter_contacts:
         hideSoftKeyboard();
         getBuddyUICtrl()
               .setContactFilterType(EContactFilterType.eContacts);
         break;
      case R.id.buddies_screen_filter_ldap:
         hideSoftKeyboard();
         getBuddyUICtrl()
               .setContactFilterType(EContactFilterType.eLdap);
         getMainActivity().getScreenManager().showScreen(
               EScreenContainer.DetailsScreen,
               EScreen.LdapContactsScreen, false);
         break;
      case R.id.buddies_screen_filter_broadworks:
         hideSoftKeyboard();
         getMainActivity().getScreenManager().showScreen(
               EScreenContainer.DetailsScreen,
               EScreen.BroadworksContactsScreen, false);
         break;
      case R.id.buddies_screen_filter_fav:
         hideSoftKeyboard();
         getBuddyUICtrl().setContactFilterType(EContactFilterType.eFavourites);
         getMainActivity().getScreenManager().showScreen(
               EScreenContainer.DetailsScreen, EScreen.FavouritesScreen, false);
         break;
      case R.id.buddies_screen_spinner:
         // The menu is rebuilt on every tap from the current mRequestsVisible. It is kept in a
         // field so onStop can dismiss it and drop its listener.
         mSpinnerMenu = new PopupMenu(getMainActivity(), mSpinner);
         updateSpinnerMenu(mSpinnerMenu.getMenu());
         mSpinnerMenu.show();
         mSpinnerMenu.setOnMenuItemClickListener(new OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
               return handleSpinnerMenuClick(item);
            }
         });
         break;
      case R.id.buddy_screen_add_buddy:
         handleAddBuddy();
         break;
      // SIP dismisses the chooser after navigating. The XMPP entry leaves dismissal to
      // handleNewXmppBuddyClicked, which must close the chooser before it may open the account
      // dialog in mDialog.
      case R.id.buddy_chooser_tvNewSip:
         handleNewSipBuddyClicked();
         dismissDialog(mDialog);
         break;
      case R.id.buddy_chooser_tvNewXmpp:
         handleNewXmppBuddyClicked();
         break;
      }

   }

   @Override
   public void onContactDeleted() {
   }

   @Override
   public void onContactFilterChanged(EContactFilterType newFilter) {
      contactFilterChanged(newFilter);
   }

   @Override
   public void onContactListChanged() {
      // A Handler created here uses the calling thread's Looper, so the refresh runs after the
      // current callback returns rather than inside it.
      new Handler().post(new Runnable() {

         @Override
         public void run() {
            refreshBuddyAdapter(null);
         }
      });
   }

   /**
    * Reached only from the XMPP account chooser; position is an index into mAccountList.
    */
   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      newXmppBuddy(position);
      dismissDialog(mDialog);
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // While the elevated search is open, Back closes it instead of leaving the screen.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         if (getSearchLayout().getVisibility() == View.VISIBLE) {
            getSearchClose().performClick();
            return true;
         }
      }
      return super.onKeyDown(keyCode, event);
   }

   @Override
   protected boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == R.id.miAddBuddy)
         handleAddBuddy();
      else if (item.getItemId() == R.id.miSearch) {
         // The reveal starts at 70% of the search layout's width and half its height. Example: a
         // 400 × 56 layout reveals from (280, 28).
         int revealX = (int) (getSearchLayout().getWidth() * 0.7f);
         int revealY = getSearchLayout().getHeight() / 2;
         Point p = new Point(revealX, revealY);
         AnimationUtils.revealShowView(getSearchLayout(), p);
         showSoftKeyboard(getSearchBox());
      } else
         return super.onOptionsItemSelected(item);

      return true;
   }

   @Override
   protected boolean onPrepareOptionsMenu(Menu menu) {
      super.onPrepareOptionsMenu(menu);

      // In REQUESTS mode the search item is removed; otherwise it is added. The add-buddy item is
      // added only if the menu lacks it.
      if (getBuddyUICtrl().getBuddyFilterType() == EBuddyFilterType.REQUESTS)
         menu.removeItem(R.id.miSearch);
      else
         menu.add(0, R.id.miSearch, 0, com.google.android.gms.R.string.tSearch)
            .setIcon(recolorForToolbar(R.drawable.search_icon))
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      if (menu.findItem(R.id.miAddBuddy) == null)
         menu.add(0, R.id.miAddBuddy, 0, com.google.android.gms.R.string.tAddBuddy)
            .setIcon(recolorForToolbar(R.drawable.icon_add))
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      return true;
   }

   @Override
   public void onPresenceUpdate(Presence presence) {
   }

   @Override
   public void onPrimaryAccountChanged(Account account) {
   }

   /**
    * The requests adapter reloads only while its list is visible, and the buddy list is reloaded
    * with the current search text.
    */
   @Override
   protected void onRefresh() {
      super.onRefresh();

      if (mRequestsListView.getVisibility() == View.VISIBLE)
         mBuddyRequestsAdapter.refreshData();
      if (null != getSearchBox())
         refreshBuddyAdapter(getSearchBox().getText().toString());
      updateFilterButtons();
      updateRequestsUi(getBuddyUICtrl().getBuddyFilterType());

   }

   @Override
   public void onRemoteEndPresenceChanged(
         String localContact,
         String remoteContact,
         Presence.EPresenceStatus newState,
         String description) {
   }

   @Override
   protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState) {
   }

   @Override
   protected void onSaveScreenState(ScreenStateStorage.ScreenState screenState) {
   }

   /**
    * Reacts only when ImPresence is among the changed settings and is now off. It then reloads
    * requests and leaves for the unified contacts screen.
    */
   @Override
   public void onSettingsChanged(Set<ESetting> changedSettings) {
      if (changedSettings.contains(ESetting.ImPresence)
            && !mSettingsUiCtrl.getBool(ESetting.ImPresence)) {
         mBuddyRequestsAdapter.refreshData();
         getMainActivity().getScreenManager().showScreen(
               EScreenContainer.DetailsScreen, EScreen.UnifiedContactsScreen);
      }

   }

   /**
    * Observers are attached before any state is read, and onStop detaches them. With IMPS and IM
    * presence both on, new requests force the REQUESTS filter, then tabs, layouts and the list are
    * refreshed with the current search text. The window is set to pan for the keyboard, and onStop
    * resets that mode. Otherwise the screen switches to contacts and unified contacts.
    */
   @Override
   protected void onStart() {
      super.onStart();
      getMainActivity().getUIController().getBuddyUICBase().getObservable()
            .attachObserver(this);
      getMainActivity().getUIController().getContactsUICBase().getObservable()
            .attachObserver(this);
      getMainActivity().getUIController().getSettingsUICBase().getObservable()
            .attachObserver(this);
      getMainActivity().getUIController().getPresenceUICBase().getObservable()
            .attachObserver(this);
      if (mFeatureRcs) {
         getMainActivity().getUIController().getAccountsUICBase()
               .getObservable().attachObserver(this);
      }
      ISettingsUiCtrlActions sUICtrl =
            getMainActivity().getUIController().getSettingsUICBase()
                  .getUICtrlEvents();
      if ((sUICtrl.getBool(ESetting.FeatureImps) && sUICtrl.getBool(ESetting.ImPresence))) {
         if (mPresenceUiCtrl.getNewRequestsCount() > 0) {
            mBuddyUiCtrl.setBuddyFilterType(EBuddyFilterType.REQUESTS);
            mBuddyRequestsAdapter.refreshData();
         }

         updateFilterButtons();
         updateRequestsUi(getBuddyUICtrl().getBuddyFilterType());
         TextView[] tv = {mSwitchToAllContacts, mSwitchToBroadWorks, mSwitchToLdap,
               mSwitchToFavourites};
         recolorFilters(mSwitchToBuddies, tv);
         mSwitchToLdap.setVisibility(isLdapOn() ? View.VISIBLE : View.GONE);
         mSwitchToBroadWorks
               .setVisibility(sUICtrl.broadWorksEnabled() ?
                     View.VISIBLE :
                     View.GONE);

         if (null != getSearchBox())
            refreshBuddyAdapter(getSearchBox().getText().toString());
         getMainActivity().getWindow().setSoftInputMode(
               WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
      } else {
         getBuddyUICtrl().setContactFilterType(
               EContactFilterType.eContacts);
         getMainActivity().getScreenManager().showScreen(
               EScreenContainer.DetailsScreen,
               EScreen.UnifiedContactsScreen,
               false);
      }

   }

   @Override
   protected void onStop() {
      // Search, dialog and spinner are closed before detaching, and the pending index build is
      // cancelled. The observer set matches onStart, including the RCS-only accounts observable.
      if (getSearchLayout().getVisibility() == View.VISIBLE)
         getSearchClose().performClick();

      dismissDialog(mDialog);
      if (mSpinnerMenu != null) {
         mSpinnerMenu.dismiss();
         mSpinnerMenu.setOnMenuItemClickListener(null);
         mSpinnerMenu = null;
      }

      mUiHandler.removeCallbacksAndMessages(null);

      getMainActivity().getUIController().getBuddyUICBase().getObservable()
            .detachObserver(this);
      getMainActivity().getUIController().getContactsUICBase().getObservable()
            .detachObserver(this);
      getMainActivity().getUIController().getSettingsUICBase().getObservable()
            .detachObserver(this);
      getMainActivity().getUIController().getPresenceUICBase().getObservable()
            .detachObserver(this);
      if (mFeatureRcs) {
         getMainActivity().getUIController().getAccountsUICBase()
               .getObservable().detachObserver(this);
      }
      super.onStop();
      getMainActivity().forceHideKeyboard();
      getMainActivity().getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

   }

   /**
    * A null filter becomes "". Empty filter text clears the empty view, and any other text shows a
    * no-matches warning. Example: an empty list with filter "bob" shows the warning and hides the
    * add button, while an empty list with filter "" swaps the empty view for the add-buddy button.
    * The add button is hidden on every call before that check.
    */
   protected void refreshEmptyView(String filter) {
      Log.d(LOG_TAG, "refreshEmptyView(" + filter + ") called");
      if (filter == null) {
         filter = "";
      }
      if (filter.isEmpty()) {
         mEmptyView.setText("");
      } else {
         mEmptyView.setText(com.google.android.gms.R.string.cl_warning_no_matches);
      }

      if (mBuddyListAdapter.getCount() > 0) {
         // Hide empty view, show search box
         mEmptyView.setVisibility(View.GONE);
         if (!getUseElevatedSearch())
            getSearchLayout().setVisibility(View.VISIBLE);
      } else {
         // Show empty view, hide search box
         mEmptyView.setVisibility(View.VISIBLE);
         if (!getUseElevatedSearch())
            getSearchLayout().setVisibility(filter.isEmpty() ? View.INVISIBLE : View.VISIBLE);
      }

      // "Add buddy" button replaces the empty view when there is no search text
      mEmptyAddBuddyButton.setVisibility(View.GONE);
      if ((filter.isEmpty()) && mEmptyView.getVisibility() == View.VISIBLE) {
         mEmptyView.setVisibility(View.GONE);
         mEmptyAddBuddyButton.setVisibility(View.VISIBLE);
         mEmptyAddBuddyButton.setOnClickListener(this);
      }
   }

   /**
    * Receives the typed query and reloads the buddy list filtered by it.
    */
   @Override
   public void searchContacts(CharSequence query) {
      refreshBuddyAdapter(query.toString());
   }

   /**
    * Writes the query into the search box and moves the cursor to its end; it does nothing when
    * there is no search box.
    */
   public void searchContactsGlobal(CharSequence query) {
      if (getSearchBox() != null) {
         getSearchBox().setText(query);
         getSearchBox().setSelection(query.length());
      }
   }
}
