/*
 * Shows the call history as a list with "All" and "Missed" filter tabs, and turns taps and
 * long-presses on entries into calls, contact edits, messages and deletions. The constructor wires
 * the list, adapter and filter tabs. onStart attaches this screen to the call log, contacts and,
 * when enabled, accounts and provisioning observables, and onStop detaches them with the same
 * conditions. A long-press runs onCreateContextMenu, which stores the chosen entry in
 * mSelectedCallLogDataObject and adds only the actions that the settings, account and phone state
 * allow. onMenuItemClick and the handle* helpers then read that stored entry, so a context menu
 * must be built before any of them runs. Contact actions first check the contacts permission and
 * otherwise resume through onRequestPermissionsResult.
 */
package com.lanvino.voip.ui.calllog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenState;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.local.LocalCallLogController.ECallLogFilterType;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen.ContactViewScreenType;
import com.lanvino.voip.ui.contacts.all.ContactTabScreenListAdapter;
import com.lanvino.voip.ui.contacts.all.ContactsAddToExisting;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.im.conversation.ImConversationScreen;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.calllog.ICallLogUiCtrlEvents;
import com.lanvino.voip.uicontroller.calllog.ICallLogUiCtrlObserver;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents.EPhoneUIState;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiControllerObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.solmetro.gd.R;

import java.util.List;

/**
 * Serves as its own listener for the filter tabs, list taps, context menu items and permission
 * results. It also observes the call log, contacts, provisioning and status bar controllers, so
 * most UI refreshes arrive here as controller callbacks rather than being polled.
 */
public class CallLogListScreen extends AbstractCallLogScreen implements MenuItem.OnMenuItemClickListener, View.OnClickListener,
        View.OnCreateContextMenuListener, AdapterView.OnItemClickListener, IPermissionCallback, ICallLogUiCtrlObserver,
        IContactsUICtrlObserver, IProvisioningUiCtrlObserver, INotificationsUiControllerObserver {
    private final static String LOG_TAG = CallLogListScreen.class.getSimpleName();

    /**
     * Context menu item ids. Each is added in onCreateContextMenu and used as a case in
     * onMenuItemClick. The values must stay distinct from each other, but their order does not
     * matter.
     */
    private final static int MENU_ITEM_CALL = 2;
    private final static int MENU_ITEM_PREFIX_CALL = 16;
    private final static int MENU_ITEM_VIDEOCALL = 8;
    private final static int MENU_ITEM_ADD = 3;
    private final static int MENU_ITEM_VIEW = 4;
    private final static int MENU_ITEM_DELETE = 1;
    private final static int MENU_ITEM_DELETE_CALL_RECORDING = 12;
    private final static int MENU_ITEM_TRANSFER = 6;
    private final static int MENU_ITEM_UPDATE = 7;
    private final static int MENU_ITEM_SEND_IM = 14;
    private final static int MENU_ITEM_SEND_SMS = 13;
    private final static int MENU_ITEM_FILE_TRANSFER = 15;

    private final static int ONE_SECOND = 1000;
    /**
     * 10 × 1000 = 10000 ms. This is the delay before onStart's one-shot refresh of entry names.
     */
    private final static int TEN_SECONDS = ONE_SECOND * 10;

    /**
     * Created in the constructor and set to null in onDestroy. updateFilters, onContactListChanged
     * and the delayed name refresh check it for null, while the other callbacks use it directly.
     */
    private CallLogListAdapter mAdapter;
    /**
     * Same call log controller as the one used in onItemClick and onCreateContextMenu. It is
     * fetched once in the constructor and reused for item lookups and recording deletion.
     */
    private ICallLogUiCtrlEvents mLogUiCtrl = null;

    private ISettingsUiCtrlActions mSettingsUiCtrl;
    private IContactsUICtrlEvents mContactsUiCtrl;
    private IAccountsUiCtrlActions mAccountsUiCtrl;
    private IImUICtrlEvents mImUiCtrl;
    private IBuddyUICtrlEvents mBuddyUiCtrl;

    /**
     * The constructor uses these views right after calling super, so they must already be bound by
     * the time its body runs.
     */
    @Inject(
        id = R.id.call_log_filter_bar,
        back = ESetting.ColorNavBar,
        tag = 5
    )
    private ViewGroup mFilterBar;

    @Inject(
        id = R.id.call_log_filter_all,
        col = false
    )
    private TextView mFilterAll;

    @Inject(
        id = R.id.call_log_filter_missed,
        col = false
    )
    private TextView mFilterMissed;

    @Inject(
        id = R.id.call_log_list,
        back = ESetting.ColorSelection,
        fade = true
    )
    private ListView mListView;
    /**
     * Assigned only in onCreateContextMenu. onMenuItemClick, the handle* helpers and the
     * permission results all read this entry, so they depend on a context menu having been opened
     * first.
     */
    private CallLogDataObject mSelectedCallLogDataObject;
    private MainActivity mMainActivity;
    /**
     * Set to true by initiateLogReaderTask and back to false by removeLogReaderTask. While it is
     * true, onChangeCallLogFilterType does not call markAllRead.
     */
    private boolean mActivatedReaderCallback;
    /**
     * mUpdateFilterType and mUpdateLogEntryNames are created again on each onStart and removed
     * from the handler in onStop, so none of them runs after the screen stops.
     */
    private Runnable mMarkLogsReadTask,
                     mUpdateFilterType,
                     mUpdateLogEntryNames;
    /**
     * Updated only when Genband is enabled and a primary account exists. Otherwise it keeps its
     * previous value, which starts as false. When it is true, the transfer item is left out of the
     * context menu.
     */
    private boolean mCallTransferDisabled;
    private boolean mFeatureProvisioning;
    /**
     * Created in onStart. The posting helpers and onStop therefore depend on onStart having run at
     * least once.
     */
    private Handler mHandler;
    /**
     * The single "call in progress, please wait" dialog opened from a call action. A new one
     * replaces and dismisses the old one. It is cleared when OK is pressed or when any new status
     * message arrives.
     */
    private AlertDialog mGBAlertDialog = null;
    private boolean mIsMetaswitch;
    
    /**
     * Wires the list's empty view, the adapter (which also listens for scrolling) and the tab
     * click listeners, and caches the controller interfaces used by later callbacks.
     */
    public CallLogListScreen( MainActivity aContext ) {
        super( aContext );
        mMainActivity = aContext;

        View emptyView = getScreenLayout().findViewById( R.id.call_log_empty_view );
        // The ListView shows this view instead of rows whenever the adapter reports zero items,
        // for example when the Missed filter has no entries.
        mListView.setEmptyView( emptyView );

        mAdapter = new CallLogListAdapter( getMainActivity(), mListView );
        mListView.setAdapter( mAdapter );
        mListView.setOnCreateContextMenuListener( this );
        mListView.setOnItemClickListener( this );
        mListView.setOnScrollListener( mAdapter );

        mFilterAll.setOnClickListener( this );
        mFilterMissed.setOnClickListener( this );

        mLogUiCtrl = mMainActivity.getUIController().getLogUICBase().getUICtrlEvents();
        mSettingsUiCtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
        mContactsUiCtrl = mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
        mAccountsUiCtrl = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
        mImUiCtrl = mMainActivity.getUIController().getImUICBase().getUICtrlEvents();
        mBuddyUiCtrl = mMainActivity.getUIController().getBuddyUICBase().getUICtrlEvents();
        // Read once here. Changing the setting later does not change which observers onStart and
        // onStop attach or detach, and this keeps the attach and detach calls matched.
        mFeatureProvisioning = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents()
            .getBool( ESetting.FeatureProvisioning );
        mIsMetaswitch = Utils.isMetaswitch();
    }

    /**
     * Posts aRunnable after aDuration milliseconds and raises mActivatedReaderCallback. While that
     * flag is up, filter changes do not mark the log as read.
     */
    private void initiateLogReaderTask( Runnable aRunnable, int aDuration ) {
        mHandler.postDelayed( aRunnable, aDuration );
        mActivatedReaderCallback = true;
    }

    /**
     * Removes aRunnable from the handler and clears the flag. The flag is cleared even if the
     * runnable was never posted.
     */
    private void removeLogReaderTask( Runnable aRunnable ) {
        mHandler.removeCallbacks( aRunnable );
        mActivatedReaderCallback = false;
    }

    /**
     * Styles the active tab as selected and makes it non-clickable, so tapping the current filter
     * does nothing. The idle tab stays clickable. Padding on both tabs is zeroed after the
     * recolor.
     */
    private void recolorFilters( TextView aActive, TextView aIdle ) {
        ColoringHelper.recolorActiveFilter( aActive, R.drawable.btn_filter_normal );
        ColoringHelper.recolorInactiveFilter( aIdle, R.drawable.btn_filter_normal );
        aActive.setPadding( 0, 0, 0, 0 );
        aIdle.setPadding( 0, 0, 0, 0 );
        aActive.setClickable( false );
        aIdle.setClickable( true );
    }

    /**
     * Maps the filter type to the active and idle tabs. It sends an analytics event only for ALL
     * and MISSED. Any other value gets ALL styling with no event. It runs on every filter change
     * and once per onStart through mUpdateFilterType, so each of those sends a report.
     */
    private void updateFilters( ECallLogFilterType aFilterType ) {
        TextView active, idle;
        switch( aFilterType ) {
            case ALL:
                active = mFilterAll;
                idle = mFilterMissed;
                sendAnalyticsReport(EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_All);
                break;
            case MISSED:
                active = mFilterMissed;
                idle = mFilterAll;
                sendAnalyticsReport(EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_Missed);
                break;
            default:
                active = mFilterAll;
                idle = mFilterMissed;
                break;
        }
        recolorFilters( active, idle );
        // The adapter is null after onDestroy, so a filter change that arrives late only restyles
        // the tabs.
        if(mAdapter !=null){
        	mAdapter.notifyDataSetChanged();
        }
    }

    private void handleAddContact() {
		String name = mSelectedCallLogDataObject.getName();
		String number = mSelectedCallLogDataObject.getNumber();
		
		// A domain is added only when the number has no "@". The remote host is preferred, and the
		// account domain is used when the remote host is empty.
		if( !number.contains("@") ) {
			if (TextUtils.isEmpty(mSelectedCallLogDataObject.getRemoteHost())) {
				number = mSelectedCallLogDataObject.getNumber() + "@"
						+ mSelectedCallLogDataObject.getAccountDomain();
			} else {
				number = mSelectedCallLogDataObject.getNumber() + "@"
						+ mSelectedCallLogDataObject.getRemoteHost();
			}
		}
		if (number.contains(":")) {
			// Only the text before the first colon is kept, which drops a port or parameter that
			// follows the host.
			String numberParts[] = number.split(":");
			number = numberParts[0];
		}
		boolean removeOptionEnabled = mSettingsUiCtrl
				.getBool(ESetting.RemoveFullyQualifiedNameFromContacts);
		if (number.contains("@") && removeOptionEnabled) {
			number = Utils.getPartBeforeAtSign(number);
		}
		PhoneNumber phoneNumber = new PhoneNumber();
		phoneNumber.setNumber(number);
		boolean haveS = mSettingsUiCtrl.getBool(ESetting.HaveSoftphoneType);
		boolean isNumber = Validator.isNumeric(number);
		// The softphone subtype is used only when HaveSoftphoneType is on and Validator.isNumeric
		// rejects the number. In every other case the number is stored as a mobile number.
		if (!isNumber && haveS) {
			phoneNumber.setSubType(ContactFullInfo.SOFTPHONE_SUBTYPE);
		} else {
			phoneNumber.setSubType(Phone.TYPE_MOBILE);
		}
		
        ContactFullInfo contactFullInfo = new ContactFullInfo();
        contactFullInfo.getPhones().add( phoneNumber );
		// The entry's name becomes the first name. Without a name, the remote name is used as the
		// display name. If both are empty, the contact has no name.
		if (!TextUtils.isEmpty(name)) {
            contactFullInfo.setFirstName( name );
        } else {
            String remoteName = mSelectedCallLogDataObject.getRemoteName();
            if( !TextUtils.isEmpty( remoteName )) {
                contactFullInfo.setDisplayName( remoteName );
            }
        }

        // The contact is handed to the contacts controller before the edit screen is shown, so the
        // screen can read it when it opens.
        mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().setContactForScreens( contactFullInfo );
        mMainActivity.getScreenManager().showScreen( EScreenContainer.DetailsScreen, EScreen.ContactEditScreen );
    }

    /**
     * Opens the "add to existing contact" dialog for the selected entry's number. Unlike
     * handleAddContact, it appends only the remote host, never the account domain, so with no
     * remote host the number goes through as stored. Any exception is logged and rethrown
     * unchecked.
     */
    private void handleUpdateContact() {
    	String name = mSelectedCallLogDataObject.getNumber();
		try {
			String numberWithDomain;
			if (TextUtils.isEmpty(mSelectedCallLogDataObject.getRemoteHost())) {
				numberWithDomain = mSelectedCallLogDataObject.getNumber();
			} else {
				numberWithDomain = mSelectedCallLogDataObject.getNumber() + "@"
						+ mSelectedCallLogDataObject.getRemoteHost();
			}
			boolean removeOptionEnabled = mSettingsUiCtrl
					.getBool(ESetting.RemoveFullyQualifiedNameFromContacts);
			if (numberWithDomain.contains("@") && removeOptionEnabled) {
				numberWithDomain = Utils.getPartBeforeAtSign(numberWithDomain);
			}
			String number = numberWithDomain;
			int theme = 0;
			// The dialog theme stays 0 unless the API level is above 10, in which case
			// CustomDialog_v10 is used.
			if (Utils.getApiLevel() > 10) {
				theme = R.style.CustomDialog_v10;
			}
			ContactsAddToExisting contactsAddToExisting = new ContactsAddToExisting(
					mMainActivity, mAdapter, number, theme);

			mMainActivity
					.getUIController()
					.getDialogUICBase()
					.getUICtrlEvents()
					.show(contactsAddToExisting, true );
				
		} catch (Exception ex) {
			Log.e(LOG_TAG, "caught exception #03");
            throw new RuntimeException( ex );
		}
    }

    /**
     * Finds a contact for the selected entry and opens the contact view. A linked contact id is
     * used first. Otherwise the number without its domain is looked up, for example "1001@host"
     * becomes "1001". When Genband is enabled, the Genband key stored by onCreateContextMenu is
     * tried last. If nothing is found, no screen opens.
     */
    private void handleViewContact() {
    	ContactFullInfo contactFullInfo = null;
		String number = mSelectedCallLogDataObject.getNumber();
		int id = mSelectedCallLogDataObject.getContactId();
		
		//Check for number in callog within domain
		if (number.contains("@")) {
			int index = number.indexOf("@");
			number = number.substring(0,index);
		}
		
		ContactData contactData = null;
		// An id of -1 means the entry has no linked contact. A contact found by number supplies
		// both the id and the data, which saves the second query below.
		if (id == -1) {
			contactData = mContactsUiCtrl.getContactByNumber(number);
			if (contactData != null) {
				id = contactData.getId();
			}
		}
		if (id > -1) {
			if (contactData != null) {
				contactFullInfo = new ContactFullInfo(contactData);
			} else {
				contactFullInfo = mContactsUiCtrl.getFullContactData(id);
			}
        } else {
			// Genband lookup happens only when no local contact was found. It uses the nickname
			// key that onCreateContextMenu set on this entry, and an empty key means no match.
			if (mSettingsUiCtrl.genbandEnabled()) {
				String friendsContactNickName = mSelectedCallLogDataObject.getGenbandKey();
				if (!TextUtils.isEmpty(friendsContactNickName)) {
					IGenbandContactUICtrlEvents genbandContactUICtrlEvents = mMainActivity
							.getUIController().getGenbandContactUICBase()
							.getUICtrlEvents();
					String account = mSelectedCallLogDataObject.getAccount();
					GenbandContactDataObject genbandContactData = genbandContactUICtrlEvents.getContactByNickname(
							friendsContactNickName, account);
					if (genbandContactData != null){
					contactFullInfo = GenbandContactDataConversion
							.getFriendsContactFullInfo(genbandContactData);
				}
			}
		}
		}
		if (contactFullInfo != null) {
			mMainActivity
				.getUIController().getContactsUICBase().getUICtrlEvents()
				.setContactForScreens(contactFullInfo);
			
			// The view screen's variant follows the Genband setting. It goes into the ScreenKey,
			// so the Genband and regular views are shown as different screens.
			ContactViewScreenType contactScreenType = mSettingsUiCtrl.genbandEnabled() ?
					ContactViewScreenType.Genband
					: ContactViewScreenType.Regular;

			final ScreenKey screenKey = new ScreenKey(
					EScreen.ViewContacts.getScreenID(), contactScreenType );

			mMainActivity.getScreenManager().showScreen(
					EScreenContainer.DetailsScreen,
					screenKey);
		}
    }

    /**
     * Reads the Genband "disable call transfer" flag from the primary account and passes it to the
     * adapter. This screen uses the same flag to hide the transfer item from the context menu.
     */
    private void updateCallTransferAvability() {
        if( mSettingsUiCtrl.genbandEnabled() && mAccountsUiCtrl.getPrimaryAccount() != null ) {
            mCallTransferDisabled = ( mAccountsUiCtrl.getPrimaryAccount().getBool( EAccSetting.GenbandAccDisableCallTransfer ) );
            mAdapter.setCallTransferDisabled( mCallTransferDisabled );
        }
    }

    // ------------------------------------------------------
    // Overridden methods
    // ------------------------------------------------------
    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.call_log_screen;
    }

	/**
	 * Codes 114, 115 and 116 are the ones that onMenuItemClick passes when requesting contacts
	 * permission for add, update and view. A denial does nothing, and other codes are ignored.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 114:
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				handleAddContact();
			}
			break;
		case 115:
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				handleUpdateContact();
			}
			break;
		case 116:
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				handleViewContact();
			}
			break;
		}
	}

    @Override
    public EScreen getScreen() {
        return EScreen.CallLogMainScreen;
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.CallLog;
    }

    /**
     * No screen state is saved or restored. The filter type lives in the call log controller
     * instead.
     */
    @Override
    protected void onSaveScreenState(ScreenState aScreenState) {
    }

    @Override
    protected void onRestoreScreenState(ScreenState aScreenState) {
    }


    // ------------------------------------------------------
    // Overridden life-cycle methods
    // ------------------------------------------------------

    @Override
    protected void onCreate() {
        // The status bar observer is attached here and detached in onDestroy. Unlike the other
        // observers, it stays attached while the screen is stopped, so wait dialogs can still be
        // dismissed by status messages.
        super.onCreate();
        ((TextView) mToolbar.findViewById( R.id.screen_toolbar_title )).setText( com.google.android.gms.R.string.tCallLog );

        mMainActivity.getUIController().getStatusBarUICBase().getObservable().attachObserver( this );
    }

    /**
     * Order matters here. The filter may switch to MISSED before this screen observes the log
     * controller, so the posted mUpdateFilterType applies the current filter's tab styling
     * afterwards. The list refresh is requested only after the observers are attached, so its
     * callbacks reach this screen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        updateCallTransferAvability();
        // When there are unseen missed calls, the screen opens on the Missed filter. Otherwise it
        // keeps whatever filter the controller already holds.
        if( getCallLogUiCtrl().getMissedCallCount() > 0 ) {
            getCallLogUiCtrl().setCallLogFilterType( ECallLogFilterType.MISSED );
        }

        // A new Handler is made on each start. Its runnables run on the looper of the thread that
        // calls onStart.
        mHandler = new Handler();

        sendAnalyticsReport(EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory);
        
        getMainActivity().getUIController().getContactsUICBase().getObservable().attachObserver( this );
        getMainActivity().getUIController().getLogUICBase().getObservable().attachObserver( this );
        // Account status is observed only when mFeatureRcs is set, and onStop checks the same flag
        // so attach and detach stay paired.
        if( mFeatureRcs ) {
            getMainActivity().getUIController().getAccountsUICBase().getObservable().attachObserver( this );
        }
        if( mFeatureProvisioning ) {
            mMainActivity.getUIController().getProvisioningUICBase().getObservable().attachObserver( this );
        }

        getCallLogUiCtrl().refreshCallList();

        // Refresh log entry names once, ten seconds from now
        mUpdateLogEntryNames = new Runnable() {
            @Override
            public void run() {
                if( mAdapter != null ) {
                    mAdapter.updateCallLogEntryNames();
                }
            }
        };
        // A one-shot name refresh ten seconds later. onStop removes it if the screen stops first.
        mHandler.postDelayed( mUpdateLogEntryNames, TEN_SECONDS );

        // Update tab filter label color depending on active type
        mUpdateFilterType = new Runnable() {
            @Override
            public void run() {
                updateFilters( getCallLogUiCtrl().getCallLogFilterType() );
            }
        };
        // Posted rather than called directly, so the tab styling is applied after onStart returns,
        // using the filter type as it is then.
        mHandler.post( mUpdateFilterType );
    }

    @Override
    protected void onStop() {
        // Pending runnables are removed before the observers are detached, so nothing posted by
        // onStart runs after the stop.
        mHandler.removeCallbacks( mUpdateFilterType );
        mHandler.removeCallbacks( mUpdateLogEntryNames );
        removeLogReaderTask( mMarkLogsReadTask );

        getMainActivity().getUIController().getLogUICBase().getObservable().detachObserver( this );
        getMainActivity().getUIController().getContactsUICBase().getObservable().detachObserver( this );
        if( mFeatureRcs ) {
            getMainActivity().getUIController().getAccountsUICBase().getObservable().detachObserver( this );
        }
        if( mFeatureProvisioning ) {
            mMainActivity.getUIController().getProvisioningUICBase().getObservable().detachObserver( this );
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The adapter's update thread is stopped before the reference is dropped. After this
        // point, only the callbacks that null-check mAdapter can still run without error.
        mAdapter.stopCallLogUpdateThread();
        mAdapter = null;

        super.onDestroy();

        if( mMainActivity != null ) {
            mMainActivity.getUIController().getStatusBarUICBase().getObservable().detachObserver( this );
        }
    }

    @Override
    protected boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu( menu );

        // With an empty list no delete option is added. ALL offers "delete all". MISSED offers
        // "delete missed" only when BroadWorks is off. onLogListUpdated invalidates the menu, so
        // this is re-run whenever the list changes.
        if( mCallLogUICtrl.getListSize() > 0 ) {
            ECallLogFilterType filter = mCallLogUICtrl.getCallLogFilterType();
            if( filter == ECallLogFilterType.ALL ) {
                menu.add( Menu.NONE, R.id.miCallLogRemoveAllEntries, Menu.NONE, com.google.android.gms.R.string.tDeleteAllLog
                    ).setShowAsAction( MenuItem.SHOW_AS_ACTION_NEVER );
            } else if( filter == ECallLogFilterType.MISSED
                && !getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().broadWorksEnabled() ) {
                menu.add( Menu.NONE, R.id.miCallLogRemoveMissedEntries, Menu.NONE, com.google.android.gms.R.string.tDeleteMissedLog
                    ).setShowAsAction( MenuItem.SHOW_AS_ACTION_NEVER );
            }
        }
        return true;
    }

    @Override
    protected boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if( item.getItemId() == R.id.miCallLogRemoveAllEntries ) {
            Log.i( LOG_TAG, "Remove All entries" );
            mCallLogUICtrl.deleteAllLog();
        } else if( item.getItemId() == R.id.miCallLogRemoveMissedEntries ) {
            Log.i( LOG_TAG, "Remove Missed entries" );
            mCallLogUICtrl.deleteMissedCallsLog();
        } else {
            // Items other than the two delete entries go to the superclass, and its result is
            // returned.
            result = super.onOptionsItemSelected( item );
        }
        return result;
    }

    // ------------------------------------------------------
    // AdapterView.OnItemClickListener
    // ------------------------------------------------------

    @Override
    public void onItemClick(AdapterView<?> aParent, View aV, int aPosition, long aId) {
        // The entry and its position are stored in the log controller before the detail screen is
        // shown, so the screen can read them. The position is part of the ScreenKey, so each row
        // maps to its own detail screen key.
        CallLogDataObject cloginfo = mLogUiCtrl.getCallLogItem(aPosition);
        mLogUiCtrl.setPositionForScreen( aPosition );
        mLogUiCtrl.setCallLogDataObject( cloginfo );
        ScreenKey screenKey = new ScreenKey( EScreen.CallLogDetailScreen.getScreenID(), aPosition );
        mMainActivity.getScreenManager().showScreen( EScreenContainer.DetailsScreen, screenKey );
    }

    // ------------------------------------------------------
    // View.OnCreateContextMenuListener
    // ------------------------------------------------------
    
    @Override
    public void onCreateContextMenu( ContextMenu aMenu,
        View aAnchor, ContextMenuInfo aMenuInfo ) {
        Log.d(LOG_TAG, "onCreateContextMenu!");

        AdapterView.AdapterContextMenuInfo menuInfo;
        try {
             // If the menu info is not an adapter menu info, the menu is left empty and no entry
             // is selected.
             menuInfo = (AdapterView.AdapterContextMenuInfo) aMenuInfo;
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "bad menuInfoIn", e);
            return;
        }

        boolean uriDisplay = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ShowUriDomain);
        mSelectedCallLogDataObject = mLogUiCtrl.getCallLogItem( menuInfo.position );

        String number = mSelectedCallLogDataObject.getNumber();
        String name = mSelectedCallLogDataObject.getName();
        
        // Both forms are kept for the later contact-existence check, which succeeds if either form
        // is found in contacts.
        String numberWithoutDomain = mLogUiCtrl.getNumberWithoutDomain(mSelectedCallLogDataObject);
        String numberWithDomain = mLogUiCtrl.getNumberWithDomain(mSelectedCallLogDataObject);
		if (mSettingsUiCtrl.genbandEnabled()) {
			IGenbandContactUICtrlEvents genbandContactUICtrlEvents = mMainActivity
					.getUIController().getGenbandContactUICBase()
					.getUICtrlEvents();

			// get genband specific key to query genband contacts
			List<GenbandContactDataObject> friendsContacts = genbandContactUICtrlEvents
					.getContactByNumber(number, mSelectedCallLogDataObject.getAccount());
			// if no match is found, retry with the domain stripped or appended
			if(friendsContacts == null || friendsContacts.isEmpty()){
				Account account = mAccountsUiCtrl.getAccount(mSelectedCallLogDataObject.getAccount());
				if(account != null){
					friendsContacts = genbandContactUICtrlEvents
							.getContactByNumber(number.contains("@") ? number.substring(0, number.indexOf("@")) : String.format("%s@%s",number,account.getStr(EAccSetting.Domain)),
									mSelectedCallLogDataObject.getAccount());
				}
			}
			if (friendsContacts != null && !friendsContacts.isEmpty()) {
				mSelectedCallLogDataObject
						.setGenbandKey(friendsContacts.get(0).getName());
			} else {
				mSelectedCallLogDataObject.setGenbandKey("");
			}
		}
		// Builds the title number only. With ShowUriDomain on, a bare number gets the remote host,
		// or else the account domain. With it off, the text after "@" is cut when "@" is not the
		// first character, so "1001@host" becomes "1001" while "@host" stays unchanged.
		if (uriDisplay) {
           if (!number.contains("@")) {
               if (TextUtils.isEmpty(mSelectedCallLogDataObject.getRemoteHost())) {
                   number = number + "@" + mSelectedCallLogDataObject.getAccountDomain();
               } else {
                   number = number + "@" + mSelectedCallLogDataObject.getRemoteHost();
               }
           }
       } else {
           int pos = number.indexOf('@');
           if (pos > 0) {
               number = number.substring(0, pos);
           }
       }

        if(mIsMetaswitch){
            // Metaswitch formatting affects only the menu titles and the buddy lookup below.
            // onMenuItemClick reads the stored number again and does not use this value.
            number = Validator.getMetaswitchFormattedNumber(number);
        }
        
        // The header shows the entry's name when there is one, and the display number otherwise.
        if (!TextUtils.isEmpty(name)) {
            aMenu.setHeaderTitle(name);
        } else {
            aMenu.setHeaderTitle(number);
        }

        // Call, prefix call, video and transfer are offered only for entries that are not flagged
        // anonymous and whose number is not "anonymous" in any letter case.
        if (! mSelectedCallLogDataObject.isAnonymous() && !mSelectedCallLogDataObject.getNumber().equalsIgnoreCase("anonymous")) {
            aMenu.add( Menu.NONE, MENU_ITEM_CALL, Menu.NONE, mMainActivity.getText(com.google.android.gms.R.string.callLog) + " " + number )
                .setOnMenuItemClickListener(this);
            
            String account = mSelectedCallLogDataObject.getAccount();
            // An account stored as null or the text "null" is treated as empty, and the primary
            // account is used in that case.
            if( account == null || account.equals( "null" )) {
                account = "";
            }
            Account accToUse;
            if( account.equals( "" )) {
                accToUse = mAccountsUiCtrl.getPrimaryAccount();
            } else {
                accToUse = mAccountsUiCtrl.getAccount( account );
            }
            if( mSettingsUiCtrl.prefixCallingEnabled() ) {
            	aMenu.add( Menu.NONE, MENU_ITEM_PREFIX_CALL, Menu.NONE, mMainActivity.getText(com.google.android.gms.R.string.tPrefixCall) + " " + number )
            		.setOnMenuItemClickListener(this);
            }
            
            // Video is offered only when the account supports video and does not already offer it
            // on every call.
            if (null != accToUse && mAccountsUiCtrl.isVideoEnabled( accToUse ) && ! accToUse.getBool(EAccSetting.AlwaysOfferVideo) ){
                aMenu.add( Menu.NONE, MENU_ITEM_VIDEOCALL, Menu.NONE, mMainActivity.getText(com.google.android.gms.R.string.videoCallLog) + " " + number )
                    .setOnMenuItemClickListener(this);
            }
            IPhoneUIEvents phoneCtrl = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();
            // Transfer needs exactly one call that is neither incoming nor ringing, BroadWorks
            // off, and transfer not disabled by the Genband account setting.
            if( phoneCtrl.getCallCount() == 1 && !mSettingsUiCtrl.broadWorksEnabled() && !mCallTransferDisabled
				&& phoneCtrl.getPhoneUIState() != EPhoneUIState.eIncomingVoipCall
				&& phoneCtrl.getPhoneUIState() != EPhoneUIState.eRinging ) {
			
            aMenu.add( Menu.NONE, MENU_ITEM_TRANSFER, Menu.NONE, mMainActivity.getText(com.google.android.gms.R.string.callTransferLog) + " " + number )
                .setOnMenuItemClickListener( this );
            }
        }

        if( !mSettingsUiCtrl.broadWorksEnabled() ) {
            aMenu.add( Menu.NONE, MENU_ITEM_DELETE, Menu.NONE, com.google.android.gms.R.string.deletLog)
                .setOnMenuItemClickListener(this);
        }
        // The recording item appears only when the entry's recording file exists on disk and
        // BroadWorks is off.
        if (RecordingUtils.fileExists(mSelectedCallLogDataObject.getRecordingFile())
        		&& !mSettingsUiCtrl.broadWorksEnabled()) {
        	aMenu.add(Menu.NONE, MENU_ITEM_DELETE_CALL_RECORDING, Menu.NONE,
        			com.google.android.gms.R.string.tDeleteCallRecording).setOnMenuItemClickListener(this);
        }
        if (!mSelectedCallLogDataObject.isAnonymous() && !mSelectedCallLogDataObject.getNumber().equalsIgnoreCase("anonymous")) {
			// If the number is known in contacts, with or without its domain, or a Genband key was
			// found, only "view" is offered. Otherwise "add" is offered when BroadWorks is off and
			// the display number is not empty, and "update existing" is added when the contacts
			// list has at least one entry.
			if (mContactsUiCtrl.isNumberExistingInContacts(numberWithoutDomain)
					|| mContactsUiCtrl.isNumberExistingInContacts(numberWithDomain)
					|| !TextUtils.isEmpty(mSelectedCallLogDataObject.getGenbandKey())) {
                aMenu.add( Menu.NONE, MENU_ITEM_VIEW, Menu.NONE, com.google.android.gms.R.string.viewLogContactDetails)
                    .setOnMenuItemClickListener( this );
            } else {
				if (!mSettingsUiCtrl.broadWorksEnabled()
						&& null != number && number.length() != 0) {
	                aMenu.add( Menu.NONE, MENU_ITEM_ADD, Menu.NONE, com.google.android.gms.R.string.addLogToContacts )
	                    .setOnMenuItemClickListener( this );
	
					try {
	
						// A contacts list adapter is built here only to check whether any contacts
						// exist. Any exception while building it is logged and rethrown unchecked.
						ContactTabScreenListAdapter adapter = new ContactTabScreenListAdapter( mMainActivity );
						if (adapter.getCount() > 0) {
	
							aMenu.add(Menu.NONE, MENU_ITEM_UPDATE, Menu.NONE, com.google.android.gms.R.string.updateExistingLogContactDetails)
									.setOnMenuItemClickListener(this);
	
						}
					} catch (Exception ex) {
						Log.e(LOG_TAG, "caught exception #02");
			            throw new RuntimeException( ex );
					}
				}
			}
        }
		if (!mSelectedCallLogDataObject.isAnonymous() && !mSelectedCallLogDataObject.getNumber().equalsIgnoreCase("anonymous")) {
			// SMS and IM need the IMPS feature and the entry's own account. SMS also needs the Sms
			// setting and an SMS-enabled account. IM also needs the ImPresence setting, an
			// IM/presence account and BroadWorks off.
			boolean imEnabled = mSettingsUiCtrl.checkAppFeature(ESetting.FeatureImps);
			Account account = mAccountsUiCtrl.getAccount(mSelectedCallLogDataObject.getAccount());
			if (imEnabled && mSettingsUiCtrl.getBool(ESetting.Sms) && null != account
					&& account.getBool(EAccSetting.IsSMS)) {
                aMenu.add( Menu.NONE, MENU_ITEM_SEND_SMS, Menu.NONE, com.google.android.gms.R.string.tSendSms)
                    .setOnMenuItemClickListener( this );
            }
			if (imEnabled && mSettingsUiCtrl.getBool( ESetting.ImPresence ) && null != account
                && account.getBool( EAccSetting.IsIMPresence ) && !mSettingsUiCtrl.broadWorksEnabled()) {
                // The buddy is looked up by the display number built above without any domain,
                // plus "@" and the account domain.
                Buddy buddy = mBuddyUiCtrl.getBuddy( ( number.contains("@") ? Utils.getPartBeforeAtSign(number) : number )
                    + "@" + account.getStr(EAccSetting.Domain), 
                    account.getStr( EAccSetting.Nickname ));
                // IM is offered only when a buddy is found. File sharing is offered only when that
                // buddy also reports the RCS file-transfer capability.
                if( buddy != null ) {
                    aMenu.add( Menu.NONE, MENU_ITEM_SEND_IM, Menu.NONE, com.google.android.gms.R.string.tBuddySendIM)
                        .setOnMenuItemClickListener( this );
                    // Check for file transfer
                    boolean hasFileTransfer = mBuddyUiCtrl.checkBuddyRcsCapability( buddy, ERcsCapability.FileTransfer );
					if( hasFileTransfer ) {
                        aMenu.add( Menu.NONE, MENU_ITEM_FILE_TRANSFER, Menu.NONE, com.google.android.gms.R.string.tFileShare )
                            .setOnMenuItemClickListener( this );
                    }
                }
            }
        }
    }

    
    // ------------------------------------------------------
    // OnMenuItemClickListener
    // ------------------------------------------------------
    
    @Override
    public boolean onMenuItemClick(MenuItem aItem) {
        Log.d(LOG_TAG, "oonContextItemSelected! Item id is: " + aItem.getItemId());

        boolean result = true; 


        String number = mSelectedCallLogDataObject.getNumber();
        String name = mSelectedCallLogDataObject.getName();
        String account = mSelectedCallLogDataObject.getAccount();
		String numberWithDomain;
		if (TextUtils.isEmpty(mSelectedCallLogDataObject.getRemoteHost())) {
			numberWithDomain = mSelectedCallLogDataObject.getNumber();
		} else {
			numberWithDomain = mSelectedCallLogDataObject.getNumber() + "@"
					+ mSelectedCallLogDataObject.getRemoteHost();
		}

        IUIController uiController = mMainActivity.getUIController();
        
        switch( aItem.getItemId() ) {
        case MENU_ITEM_CALL:
        {
            boolean bcalloutReturn = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents()
                .call(numberWithDomain, account, name);
            // When the call is refused, the phone controller's last error is sent to the status
            // bar as a message.
            if( !bcalloutReturn ) {
                BriaError error = uiController.getPhoneUICBase().getUICtrlEvents().getLastError();
                uiController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg( new StatusMessage( error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY ) );
            } else {
                int reason = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents()
                    .getGenbandSpecificCallCode();

                // When the returned code is 100 or 101, a cancelable "call in progress, please
                // wait" dialog is shown. Pressing OK dismisses it and clears mGBAlertDialog.
                if(reason == 100 || reason == 101 )
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
                    builder.setMessage(com.google.android.gms.R.string.tCallInProgressWait)
                        .setCancelable(true)
                        .setPositiveButton( LocalString.getStr( com.google.android.gms.R.string.tOk ), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface aDialog, int aId) {
                                aDialog.dismiss();
                                mGBAlertDialog = null;
                            }
                        });
                    // A dialog that is still showing is dismissed before being replaced, so this
                    // screen tracks only one wait dialog at a time.
                    if( mGBAlertDialog != null )
                    {
                        if( mGBAlertDialog.isShowing() )
                        {
                            mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents()
                                .dismiss( mGBAlertDialog );
                        }
                    }

                    mGBAlertDialog = builder.create();
                    mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents()
                        .show(mGBAlertDialog);
                }
            }
        }
            break;
        case MENU_ITEM_PREFIX_CALL:
            boolean bCallOutReturn = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents()
                .prefixCall( number, account, null );
            if( !bCallOutReturn ) {
                BriaError error = uiController.getPhoneUICBase().getUICtrlEvents().getLastError();
                uiController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg( new StatusMessage( error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY ) );
            }
            break;
        case MENU_ITEM_VIDEOCALL:
            boolean bVideoCalloutReturn = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents()
                .callVideo(numberWithDomain, account );
            if( !bVideoCalloutReturn ) {
                BriaError error = uiController.getPhoneUICBase().getUICtrlEvents().getLastError();
                uiController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg( new StatusMessage( error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY ) );
            }
            break;
        // Add, view and update all follow the same flow. If WRITE_CONTACTS is granted, the handler
        // runs now. Otherwise permission is requested with 114, 116 or 115, and
        // onRequestPermissionsResult calls the matching handler if it is granted.
        case MENU_ITEM_ADD:

		if (PermissionHandler.checkPermission(getMainActivity(),
				Manifest.permission.WRITE_CONTACTS)) {
			handleAddContact();
		} else {
			 PermissionHandler.requestPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS, 114,LocalString.getStr(com.google.android.gms.R.string.tPermissionContacts),this);
		}
            break;
        case MENU_ITEM_VIEW:
			if (PermissionHandler.checkPermission(getMainActivity(),
					Manifest.permission.WRITE_CONTACTS)) {
				handleViewContact();
			} else {
				 PermissionHandler.requestPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS, 116,LocalString.getStr(com.google.android.gms.R.string.tPermissionContacts),this);
			}
			break;
		case MENU_ITEM_DELETE:
			// The deletion gets the entry's id, its recording path and its call status, so the
			// controller can remove the recording along with the entry.
			int id = mSelectedCallLogDataObject.getId();
			String recordingPath = mSelectedCallLogDataObject
					.getRecordingFile();
			uiController
					.getLogUICBase()
					.getUICtrlEvents()
					.deleteLog(
							id,
							recordingPath,
							mSelectedCallLogDataObject.getCallStatus());
            break;
		case MENU_ITEM_UPDATE:
			
			if (PermissionHandler.checkPermission(getMainActivity(),Manifest.permission.WRITE_CONTACTS)) {
				handleUpdateContact();
			} else {
				 PermissionHandler.requestPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS, 115,LocalString.getStr(com.google.android.gms.R.string.tPermissionContacts),this);
			}
            break;
        case MENU_ITEM_TRANSFER:
        {
            IPhoneUIEvents phoneCtrl = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();
            // The call count is checked again because the phone state may have changed since the
            // menu was built. If the call is not transferable, a status bar message is shown
            // instead.
            if( phoneCtrl.getCallCount() == 1 ) {
                CallData cd = phoneCtrl.getCallListCopy().get(0);
                if( cd.isTransferPossible() ) {
                    phoneCtrl.transfer( cd.getCallId(), number, account, false);
                    mAdapter.notifyDataSetChanged();
                } else {
                    mMainActivity.getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(
                        new StatusMessage( LocalString.getStr( com.google.android.gms.R.string.tPhoneTabTransferNotPossible ),
                            StatusMessage.EStatusMsgCategory.PHONE_CATEGORY, StatusMessage.EStatusMsgType.MSG_TYPE_STATUS ) );
                }
            }
            break;
        }
        case MENU_ITEM_DELETE_CALL_RECORDING: {
			// The entry is captured in a final local, so pressing Yes deletes the recording of
			// this entry even if another context menu changes mSelectedCallLogDataObject while the
			// dialog is open.
			final CallLogDataObject currentDataObject = mSelectedCallLogDataObject;
			AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
			builder.setMessage( com.google.android.gms.R.string.tAreYouSureToDeleteCallRecording)
					.setCancelable(true)
					.setPositiveButton( com.google.android.gms.R.string.tYes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int id) {
							mLogUiCtrl.deleteRecordingFile(
									currentDataObject.getId(),
									currentDataObject.getRecordingFile());
							mAdapter.notifyDataSetChanged();
						}
					}).setNegativeButton(com.google.android.gms.R.string.tNo, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface aDialog, int id) {
							aDialog.cancel();
						}
					});
			mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(builder.create());
		}
			break;
		case MENU_ITEM_SEND_SMS:
		{
			// An entry linked to a contact uses its own account when that account can send SMS,
			// and falls back to the primary account otherwise. Without a linked contact, the
			// primary account is used and the number doubles as the nickname.
			int contactId = mSelectedCallLogDataObject.getContactId();
			String numberSMS = mSelectedCallLogDataObject.getNumber();
			String nicknameSMS = mSelectedCallLogDataObject.getName();
			Account smsAccount = null;
			if (contactId > -1) {
				smsAccount = mAccountsUiCtrl.getAccount(account);
				if (smsAccount == null || !smsAccount.getBool(EAccSetting.IsSMS)) {
					smsAccount = mAccountsUiCtrl.getPrimaryAccount();
				}
			} else {
				smsAccount = mAccountsUiCtrl.getPrimaryAccount();
					nicknameSMS = numberSMS;
		}
			// The session is only started on an SMS account that is registered. Otherwise a short
			// toast is shown.
			if (smsAccount != null && smsAccount.getBool(EAccSetting.IsSMS) && smsAccount.isRegistered()) {
				ImSession session = mImUiCtrl.startImSession(
						smsAccount.getStr(EAccSetting.Nickname), numberSMS,
						ImSession.ESessionType.eSMS);
				if( session != null ) {
					if (contactId > -1) {
						session.setContactId(contactId);
					}
					// The session gets an SMS marker presence tied to the chosen account. It is
					// then stored as the last IM session before the conversation screen opens, so
					// that screen can read it.
					session.setPresence(new Presence(
							"#SMS_SESSION#",
							smsAccount));
					session.setNickname(nicknameSMS);
					mMainActivity.getUIController()
							.getImUICBase()
							.getUICtrlEvents()
							.setLastIMSession(session);

					mMainActivity.getScreenManager().showScreen(
							EScreenContainer.DetailsScreen,
							EScreen.ImConversationScreen);
				}
			} else {
				CustomToast
						.makeCustText(
								mMainActivity,
								LocalString.getStr(com.google.android.gms.R.string.tNoBuddiesToastAccountsSMS),
								Toast.LENGTH_SHORT).show();
			}
		}
            break;
        case MENU_ITEM_SEND_IM:
        case MENU_ITEM_FILE_TRANSFER:
        {
            // IM and file sharing share this path and require a linked contact. Without one, the
            // action is only logged. If the entry's account is missing or unregistered, the first
            // active IM account for the entry's domain is used instead.
            int contactId = mSelectedCallLogDataObject.getContactId();
            if( contactId > -1 ) {
                Account accountIM = mAccountsUiCtrl.getAccount(account);
                if(accountIM == null || !accountIM.isRegistered()){
                    List<Account> activAccounts = mAccountsUiCtrl.getActiveImAccountsForDomain( mSelectedCallLogDataObject.getAccountDomain() );
                    if(activAccounts.size() != 0)
                        accountIM = activAccounts.get(0);
                }
				if (accountIM != null && accountIM.getBool(EAccSetting.IsIMPresence) && accountIM.isRegistered()) {
					String callee = mSelectedCallLogDataObject.getNumber();
					if( !callee.contains("@") ) {
						callee = callee + "@" + accountIM.getStr(EAccSetting.Domain);
					} 	
                    ImSession session = mImUiCtrl
							.startImSession(accountIM.getStr(EAccSetting.Nickname),
									callee,	ImSession.ESessionType.eIM);
                    if( session != null ) {
                        session.setContactId( contactId );
                        mMainActivity.getUIController().getImUICBase().getUICtrlEvents()
                            .setLastIMSession( session );
                        // The screen object is created here rather than looked up by key, so
                        // shareFile can be called on the same instance right after it is shown.
                        ImConversationScreen imScreen = new ImConversationScreen( mMainActivity );
                        mMainActivity.getScreenManager().showScreen( EScreenContainer.DetailsScreen, imScreen );
                        if( aItem.getItemId() == MENU_ITEM_FILE_TRANSFER ) {
                            imScreen.shareFile();
                        }
                    }
                } else {
                    CustomToast.makeCustText( mMainActivity,
                        LocalString.getStr( com.google.android.gms.R.string.tNoBuddiesToastAccountsIM ), Toast.LENGTH_LONG ).show();
                }
            } else {
                Log.e( LOG_TAG, "unexpected case: no contact for selected call log" );
            }
            break;
        }
        default:
            // Ids not handled above return false, so this click is not consumed.
            result = false;
            Log.w(LOG_TAG, "onContextItemSelected! Wrong!");
        }
        return result;
    }

    
    // ------------------------------------------------------
    // View.OnClickListener
    // ------------------------------------------------------

    @Override
    public void onClick( View aV ) {
        // The adapter's update thread is stopped only when the filter actually changes. The
        // controller's filter change then triggers onChangeCallLogFilterType.
        switch( aV.getId() ) {
        case R.id.call_log_filter_all:
            if( mCallLogUICtrl.getCallLogFilterType() != ECallLogFilterType.ALL ) {
                mAdapter.stopCallLogUpdateThread();
            }
            this.getCallLogUiCtrl().setCallLogFilterType( ECallLogFilterType.ALL );
            break;
        case R.id.call_log_filter_missed:
            if( mCallLogUICtrl.getCallLogFilterType() != ECallLogFilterType.MISSED ) {
                mAdapter.stopCallLogUpdateThread();
            }
            this.getCallLogUiCtrl().setCallLogFilterType( ECallLogFilterType.MISSED );
            break;
        }
    }



    @Override
    public void onProvisioningError( ProvisioningError aProvisioningError ) {
    }



    @Override
    public void onProvisioningLoginStateChanged( EProvisioningLoginState aState ) {
        // After a provisioning login, the Genband transfer setting of the primary account is read
        // again.
        if( aState == EProvisioningLoginState.LoggedIn ) {
            updateCallTransferAvability();
        }
    }



    @Override
    public void onAccountStatusChanged( Account aAccount ) {
        // Account status changes cause a redraw only when mFeatureRcs is set, the same flag used
        // to attach this observer.
        if( mFeatureRcs ) {
            mAdapter.notifyDataSetChanged();
        }
    }



    @Override
    public void showRegEventDialog() {
    }



    public void onBarStatusMessageChanged( String aMessage ) {
    }



    public void onBarStatusPresenceChanged( String aPresenceStateFilename ) {
    }



	public void onBarStatusIconChanged( int aIndex ) {
	}

    @Override
    public void onCallLogCursorRefreshed() {
        // A refreshed cursor only needs a redraw. The adapter reads the new rows itself.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onMissedCallListUpdated(int missedCount) {
    }

    @Override
    public void onChangeCallLogFilterType( ECallLogFilterType aType ) {
        // The log is marked as read on an ALL or MISSED change unless a reader task is active. The
        // tabs are restyled in every case.
        if( ( aType == ECallLogFilterType.ALL || aType == ECallLogFilterType.MISSED )
            && !mActivatedReaderCallback ) {
            getCallLogUiCtrl().markAllRead();
        }
        updateFilters( aType );
    }

    @Override
    public void onLogListUpdated() {
        // Names are refreshed before the redraw. Invalidating the options menu re-runs
        // onPrepareOptionsMenu, so the delete options follow the new list size.
        mAdapter.updateCallLogEntryNames();
        mAdapter.notifyDataSetChanged();
        if( getMainActivity() != null ) {
            getMainActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onContactListChanged() {
        // The null check covers contact changes that arrive after onDestroy has cleared the
        // adapter.
        if(mAdapter != null)
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onContactDeleted() {
    }


    @Override
    public void onNewStatusMessage(StatusMessage message) {
        // Any new status message closes both the screen's wait dialog and the adapter's wait
        // dialog. They are handled in separate try blocks, so an error closing the first does not
        // prevent closing the second. Both errors are ignored.
        try {
            if ( (mGBAlertDialog != null && mGBAlertDialog.isShowing()) ) {
                mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents()
                    .dismiss( mGBAlertDialog );
                mGBAlertDialog = null;
            }
        } catch ( Exception e ) {
            // ignored
        }
        try {
            if ((mAdapter.mGBAlertDialog != null && mAdapter.mGBAlertDialog.isShowing())) {
                mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents()
                .dismiss( mAdapter.mGBAlertDialog );
                mAdapter.mGBAlertDialog = null;
            }
        } catch ( Exception e ) {
            // ignored
        }

    }


	/**
	 * No action is taken after the permission explanation dialog. Results are handled only in
	 * onRequestPermissionsResult.
	 */
	@Override
	public void onExplanationDialogResult(int requestCode, boolean isPermissionGranted) {

	}
}
