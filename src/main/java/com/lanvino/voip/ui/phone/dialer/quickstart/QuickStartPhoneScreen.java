/*
 * Builds and shows the phone quick-start menu, a list of one-tap call actions. The actions are
 * chosen from the primary account's feature flags, the current call count, the push-to-cell state,
 * VoIP availability and a calling mode derived from the network type. onStart calls refreshList,
 * which rebuilds mQsItems through createDataLists and asks the adapter to redraw. The adapter
 * holds the same list object, so the in-place rebuild is what it displays. A tap looks up the item
 * by position in that list, dispatches on its id to the phone UI controller, and reports failure
 * text to the status bar. The navigation screen stays hidden while this screen is started.
 */
package com.lanvino.voip.ui.phone.dialer.quickstart;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;

public class QuickStartPhoneScreen extends BaseScreen implements AdapterView.OnItemClickListener {
    private final static String LOG_TAG = "QuickStartPhoneScreen";

    private ListView mLvMain;
    private ISettingsUiCtrlActions mSettings;
    private List<QSItem> mQsItems;
    private QuickStartPhoneScreenAdapter mAdapter;
    /**
     * Primary account, fetched once in the constructor and possibly null; each use below is
     * reached only after a null check, directly or through a flag that can only be true when the
     * account exists.
     */
    private Account mPrimaryAccount;
    /**
     * Nickname of that account, also read only at construction; it stays null when there is no
     * account, and then the voicemail tap does nothing.
     */
    private String mPrimAccNickName;
    /**
     * Set on each createDataLists run and reused by onItemClick for the call-grabber request, so a
     * tap sees the value from the last list rebuild.
     */
    private boolean mVoipAvailable;

    /**
     * Item ids matched by onItemClick's switch. They are not list positions, since list order and
     * membership change with every rebuild.
     */
    public final static int ITEM_VOICEMAIL = 0;
    public final static int ITEM_CALL_GRABBER = 1;
    public final static int ITEM_PUSH_TO_CELL = 2;
    public final static int ITEM_PUSH_TO_VOIP = 3;
    public final static int ITEM_MEET_ME_CONF = 4;
    public final static int ITEM_PULL_CALL = 5;



    public QuickStartPhoneScreen(MainActivity aMainActicity) {
        super(aMainActicity);

        mPrimaryAccount = aMainActicity.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
        if (mPrimaryAccount != null) {
            mPrimAccNickName = mPrimaryAccount.getStr(EAccSetting.Nickname);
        }
        else {
            Log.w(LOG_TAG, "No valid active account!");
        }

        mLvMain = (ListView) getScreenLayout().findViewById(R.id.quickstart_list);

        mSettings = aMainActicity.getUIController().getSettingsUICBase().getUICtrlEvents();
        // This one list instance is handed to the adapter in onCreate and is refilled in place
        // afterwards.
        mQsItems = new ArrayList<QSItem>();
    }

    /**
     * Refills mQsItems from scratch in the order meet-me conference, at most one push or grab
     * item, pull call, then voicemail, and returns the size. Voicemail is added unconditionally,
     * so the result is at least 1.
     */
    public int createDataLists(){ // returns the number of items in the list
        int callCount = getPhoneUICtrl().getCallCount();
        boolean isPushedToCell = getPhoneUICtrl().isPushedToCell();
        mVoipAvailable = getPhoneUICtrl().isVoIPOutgoingCallAvailable();

        boolean callGrabberEnabled = false;
        boolean meetMeConfEnabled = false;
        boolean grabCallEnabled = false;
        boolean pushToCellEnabled = false;
        // -1 marks an unknown calling mode. It fails every check below (> 0 or == 2), so without a
        // registered account no mode-dependent item is added.
        int callingMode = -1;

        if (mPrimaryAccount != null && mPrimaryAccount.isRegistered()) {
            callGrabberEnabled = mPrimaryAccount.getBool(EAccSetting.GenbandAccEnableCallGrabber);
            meetMeConfEnabled = mPrimaryAccount.getBool(EAccSetting.GenbandAccEnableMeetMeConference);
            grabCallEnabled = mPrimaryAccount.getBool(EAccSetting.GenbandAccGrabCallEnabled);
            pushToCellEnabled = mPrimaryAccount.getBool(EAccSetting.GenbandAccEnablePushToCell);
            callingMode = getCallingMode();
        }
        else {
            Log.w(LOG_TAG, "Primary account is null or not registered!");
        }

        mQsItems.clear();

        // Add 'meet-me' conference when the account has 'meet me conf' enabled, VoIP is available
        // and the calling mode allows it
        QSItem meetMeConfItem = null;
        // isMeetMeConfAllowed accepts positive modes other than 2. For example, with the flag set
        // and VoIP available, mode 1 adds the item, while mode 2 or -1 leave it out.
        if (meetMeConfEnabled && mVoipAvailable && isMeetMeConfAllowed(callingMode) ) {
            meetMeConfItem = new QSItem(ITEM_MEET_ME_CONF, com.google.android.gms.R.string.tMeetMeConferenceItem, R.drawable.ic_meet);
            mQsItems.add(meetMeConfItem);

            Log.d(LOG_TAG, "meet-me-conference Uri: " + mPrimaryAccount.getStr(EAccSetting.GenbandAccMeetMeConferenceSipUri));
            Log.d(LOG_TAG, "meet-me-conference access code: " + mPrimaryAccount.getStr(EAccSetting.GenbandAccMeetMeAccessCode));
        }

        // Log the added item
        if (meetMeConfItem != null) {
            Log.d(LOG_TAG, "Added item " + getMainActivity().getString(meetMeConfItem.mName));
        }

        // Add 'Call Grabber/Push to VoIP' item (if enabled) when no call is active
        // or add 'Push to Cell' item (if enabled) when one call is active
        QSItem pushItem = null;
        // The branches add at most one push item. With no call it is push-to-VoIP if calls were
        // pushed to cell, otherwise call grabber. With exactly one call it is push-to-cell, and
        // with two or more calls there is none.
        if (callCount == 0) {
            if (isPushedToCell) {
                if (grabCallEnabled && mVoipAvailable) {
                    if (callingMode > 0) {
                        pushItem = new QSItem(ITEM_PUSH_TO_VOIP, com.google.android.gms.R.string.tPushToVoIPItem, R.drawable.icon_callvoip);
                        mQsItems.add(pushItem);
                    }
                } else {
                    Log.w(LOG_TAG, "PushToVoIP is not available. Can not move back to VoIP!");
                }
            }
            else if (callGrabberEnabled && ((mVoipAvailable && callingMode > 0) || (callingMode == 2))) {
                pushItem = new QSItem(ITEM_CALL_GRABBER, com.google.android.gms.R.string.tCallGrabberItem, R.drawable.icon_callgrabber);
                mQsItems.add(pushItem);
            }
        } else if (callCount == 1) {
            if (pushToCellEnabled && getPhoneUICtrl().isCellServiceAvailable()) {
                pushItem = new QSItem(ITEM_PUSH_TO_CELL, com.google.android.gms.R.string.tPushToCellItem, R.drawable.icon_pushcell);
                mQsItems.add(pushItem);
            }
        }

        // Log the added item
        if (pushItem != null) {
            Log.d(LOG_TAG, "Added item " + getMainActivity().getString(pushItem.mName));
        }

        // Pull call re-reads the primary account instead of using mPrimaryAccount, and it does not
        // require registration. It needs only the global setting, the per-account flag and a
        // non-empty hand-off number.
        if (getSettingsC().isPullCallEnabled()) {
            Account account = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
            if (account != null && account.getBool(EAccSetting.PullCallEnabled) && account.getHandOffNumber() != null && !account.getHandOffNumber().equals("")) {
                QSItem pullCall = new QSItem(ITEM_PULL_CALL, com.google.android.gms.R.string.tPullCall, R.drawable.icon_pushcell);
                mQsItems.add(pullCall);
            }
        }

        // Voice mail option == always on
        QSItem voiceMail = new QSItem(ITEM_VOICEMAIL, com.google.android.gms.R.string.tVoiceMail, R.drawable.btn_dialpad_voice_mail);
        mQsItems.add(voiceMail);

        return mQsItems.size();
    }

    private IPhoneUIEvents getPhoneUICtrl() {
        return getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents();
    }

    /**
     * Precondition: mPrimaryAccount is non-null. On Wi-Fi the mode defaults to 1 and is replaced
     * by the account's Wi-Fi calling mode only when that option is enabled. On any other
     * connection type the account's mobile-data calling mode is used.
     */
    private int getCallingMode() {
        int callingMode;
        INetworkCtrlEvents connStatus = getMainActivity().getController().getNetworkCtrl().getEvents();

        if (connStatus.getConnectionStatus() == INetworkCtrlObserver.EConnType.Wifi) {
            callingMode = 1;
            if (mPrimaryAccount.getBool(EAccSetting.GenbandAccEnableWifiCM)) {
                callingMode = mPrimaryAccount.getInt(EAccSetting.GenbandAccWifiCallingMode);
            }
        } else {
            callingMode = mPrimaryAccount.getInt(EAccSetting.GenbandMobileDataCallingMode);
        }

        return callingMode;
    }

    /**
     * True only for positive modes other than 2, e.g. 1 or 3 give true, while 2, 0 and -1 give
     * false.
     */
    private boolean isMeetMeConfAllowed(int aCallingMode) {
        if (aCallingMode > 0) {
            if (aCallingMode != 2)
                return true;
        }

        return false;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // The adapter receives mQsItems itself, so the later clears and adds in createDataLists
        // reach it directly.
        mAdapter = new QuickStartPhoneScreenAdapter(getMainActivity(), R.layout.phone_quick_menu_item, mQsItems);
        mLvMain.setAdapter(mAdapter);
        mLvMain.setOnItemClickListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void mapColoringViews() {
        super.mapColoringViews();

        // The action bar takes the nav-bar color, the title the same color in inverse mode, and
        // the list the selection color.
        addColorViewMapping(R.id.quickstart_topActionBar, null, ESetting.ColorNavBar);
        addColorViewMapping(R.id.quickstart_title, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
        addColorViewMapping(R.id.quickstart_list, null, ESetting.ColorSelection);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.phone_quick_start;
    }

    @Override
    public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId) {
        String errorMsg = null;
        boolean callGrabberEnabled = false;
        boolean meetMeConfEnabled = false;

        // aPosition indexes mQsItems, the same list the adapter shows.
        QSItem quickStartItem = mQsItems.get(aPosition);

        // Feature flags are read again at tap time, so call grabber and meet-me do nothing if the
        // account is no longer registered or the flag was cleared after the list was built.
        if (mPrimaryAccount != null && mPrimaryAccount.isRegistered()) {
            callGrabberEnabled = mPrimaryAccount.getBool(EAccSetting.GenbandAccEnableCallGrabber);
            meetMeConfEnabled = mPrimaryAccount.getBool(EAccSetting.GenbandAccEnableMeetMeConference);
        }

        switch(quickStartItem.mId) {
            case ITEM_VOICEMAIL: {
                // Voicemail needs the nickname captured at construction; when it is null or empty
                // the tap has no effect.
                if(!TextUtils.isEmpty(mPrimAccNickName)) {
                    errorMsg = getPhoneUICtrl().callVoiceMail(mPrimAccNickName);
                }
            } break;
            case ITEM_CALL_GRABBER: {
                if (callGrabberEnabled) {
                    errorMsg = getPhoneUICtrl().callGrabber(mPrimAccNickName, mVoipAvailable);
                }
            } break;
            case ITEM_PUSH_TO_VOIP: {
                errorMsg = getPhoneUICtrl().pushToVoIP(mPrimAccNickName);
            } break;
            case ITEM_PUSH_TO_CELL: {
                // pushToCell reports only success or failure, so a failure is turned into a fixed
                // message.
                if (!getPhoneUICtrl().pushToCell(mPrimAccNickName)) {
                    errorMsg = "Failed to place Cell Call!";
                }
            } break;
            case ITEM_MEET_ME_CONF: {
                if (meetMeConfEnabled) {
                    errorMsg = getPhoneUICtrl().meetMeConference(mPrimAccNickName);
                }
            } break;
            // Pull call reports its own failure with a title and text from resources, and a
            // missing account counts as failure. errorMsg stays null here, so the common report
            // below does not fire a second time.
            case ITEM_PULL_CALL: {
                Account account = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
                boolean result = account != null && getPhoneUICtrl().pullCall(account.getStr(EAccSetting.Nickname));
                if (!result) {
                    String title = getMainActivity().getResources().getString(com.google.android.gms.R.string.tPullCallFailed);
                    String text = getMainActivity().getResources().getString(com.google.android.gms.R.string.tPullCall);
                    getMainActivity().getUIController()
                                     .getStatusBarUICBase()
                                     .getUICtrlEvents()
                                     .sendNewErrorMsg(text, title, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
                }
                break;
            }
            default: Log.w(LOG_TAG, " Pressed an inactive option!"); break;
        }

        // Show the error message in the status bar
        if (errorMsg != null) {
            // Single reporting point for the controller calls that return error text; a null
            // result means success or no action.
            getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewErrorMsg(errorMsg, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
        }
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState aOutState) {
    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState aState) {
    }

    /**
     * Back is always consumed here. The value of getScreen selects one of three paths: the phone
     * UI goes idle; the phone UI returns to in-call and the details screen is removed; or only the
     * details screen is removed. Other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int aKeyCode, KeyEvent aEvent) {
        boolean res = false;
        if(aKeyCode == KeyEvent.KEYCODE_BACK) {
            if (getScreen() == EScreen.eQuickStart) {
                res = true;
                getPhoneUICtrl().switchToState(IPhoneUIEvents.EPhoneUIState.eIdle);
            }
            else if (getScreen() == EScreen.eQuickStartInCall) {
                res = true;
                getPhoneUICtrl().switchToState(IPhoneUIEvents.EPhoneUIState.eInCall);
                getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
            }
            else {
                res = true;
                getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
            }
        }
        else {
            res = super.onKeyDown(aKeyCode, aEvent);
        }
        return res;
    }

    @Override
    public EScreen getScreen() {
        return EScreen.eQuickStart;
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Phone;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The menu is rebuilt every time the screen starts, so it reflects calls and network state
        // at that moment.
        refreshList();

        NavigationScreen nav = (NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
        // Navigation is hidden while this screen is up and shown again in onStop.
        nav.hideNavigationScreen();
    }

    @Override
    protected void onStop() {
        super.onStop();

        NavigationScreen nav = (NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
        nav.showNavigationScreen();
    }

    /**
     * Requires onCreate to have run, since mAdapter is created there.
     */
    public void refreshList() {
        createDataLists();
        mAdapter.updateItems(mQsItems);
        mAdapter.notifyDataSetChanged();
    }

    public ISettingsUiCtrlActions getSettingsC() {
        return getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
    }
}
