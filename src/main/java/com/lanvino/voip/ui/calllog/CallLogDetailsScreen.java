/*
 * Shows one call-log record in detail and turns it into a list of actions the user can tap.
 * onStart takes the record from the call-log UI controller, looks up a matching friend contact and
 * the Facebook picture, and hides the navigation screen until onStop. onRefresh then rebuilds the
 * header (name, photo, call type, time, duration, forwarding, account) and a fresh list of
 * CallLogEntry actions, which updateButtons lays onto seven fixed button slots, tagging each
 * button with its list index. onClick and onLongClick read that tag back and dispatch on the
 * entry's action code, while the add/view icon carries a Pair tag instead. The constructor
 * attaches the screen to the log, contacts, phone and Facebook observables and onDestroy detaches
 * it; log, contact and phone events rerun onRefresh, while Facebook events request or apply the
 * friend's picture.
 */
package com.lanvino.voip.ui.calllog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.contact.facebook.FacebookContactDataObject;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.AccountChooserDialog;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.IAccountChooserDialogCallback;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.all.ContactsAddToExisting;
import com.lanvino.voip.ui.contacts.all.ContactEditScreen;
import com.lanvino.voip.ui.contacts.base.interfaces.IContactsAddToExistingCallback;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.calllog.ICallLogUiCtrlObserver;
import com.lanvino.voip.uicontroller.commlog.CommLogs;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlEvents;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlObserver;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.facebook.model.GraphUser;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Most of the observer callbacks further down are empty; the ones that react either rebuild the
 * whole screen through onRefresh or only swap the contact photo.
 */
public class CallLogDetailsScreen extends AbstractCallLogScreen
		implements ICallLogUiCtrlObserver, OnClickListener, IContactsUICtrlObserver, IContactsAddToExistingCallback, IPhoneUIObserver,IFacebookUiCtrlObserver,OnLongClickListener {
	public final static String LOG_TAG = "LogDetailScreen";

	/**
	 * Action codes are stored in CallLogEntry.action and in the add/view icon's tag, and are
	 * dispatched in onClick and onLongClick.
	 */
	public final static int CALL = 1;
	public final static int ADD = 2;
	public final static int VIEW = 3;
	/**
	 * Only the add/view icon's Pair tag uses ADD and VIEW; UPDATE_EXISTING and the codes below end
	 * up in CallLogEntry.action and therefore on the numbered buttons.
	 */
	public final static int UPDATE_EXISTING = 4;

	public final static int TRANSFER = 5;
	public final static int VIDEOCALL = 6;

	public final static int CALL_RECORDING = 7;
	public final static int DELETE_CALL_RECORDING = 8;
	public final static int SEND_SMS = 9;
	public final static int SEND_IM = 10;	
	/**
	 * Given to the update-existing row in place of UPDATE_EXISTING when the call is anonymous.
	 * That row is built only when friend lookup is enabled, so tapping it just reruns onRefresh,
	 * which may find a friend contact by then.
	 */
	public final static int REFRESH = 11;

	static final String[] CALL_LOG_PROJECTION = new String[] { "account", "name", "callstat", "dtime", "number", "duration" };

	static final int DTIME_COLUMN_INDEX = 0;

	static final int DURATION_COLUMN_INDEX = 1;

	static final int NUMBER_COLUMN_INDEX = 2;

	static final int CALL_TYPE_COLUMN_INDEX = 3;

	static int mDtimeColIndex;

	/**
	 * Rebuilt from scratch on each onRefresh. The position of an entry in this list is the slot
	 * index updateButtons gives it and the Integer tag onClick and onLongClick use to find it
	 * again, so the list must not change between updateButtons and a click.
	 */
	private List<CallLogEntry> mCommLogEntries = new ArrayList<CallLogEntry>();

	/**
	 * The record on show, fetched in onStart. While it is null, onRefresh does nothing.
	 * checkGenbandFriends writes the friend key back into this object, so later reads of
	 * getGenbandKey see the lookup result.
	 */
	private CallLogDataObject mCommLogDataObject;

	/**
	 * Replaced by each createDialog call; the dialog's own click listener dismisses whatever this
	 * field holds at that moment.
	 */
	private Dialog mDialog;

	/**
	 * Account name of the record, cleared at the start of onRefresh and set again from the record.
	 * Call, transfer, SMS and IM actions pass it on as the account nickname.
	 */
	private String mAccountName;
	
	/**
	 * Set by setupFacebookIcon from the contact's Facebook data or by OnCallDataUpdated from the
	 * call data; while it is null, no picture is requested or applied.
	 */
	private String mFacebookFriendId;

    /**
     * The seven button slots. This array, mButtons and mViewIdsToShowOrHide are parallel by index,
     * and mMaxButtonsCnt is taken from this array's length.
     */
    private int[] mButtonIds = new int[]{R.id.btn1_CommLogDetails, 
                                                R.id.btn2_CommLogDetails, 
                                                R.id.btn3_CommLogDetails, 
                                                R.id.btn4_CommLogDetails, 
                                                R.id.btn5_CommLogDetails, 
                                                R.id.btn6_CommLogDetails, 
                                                R.id.btn7_CommLogDetails};
    /**
     * Filled in the constructor from mButtonIds, index for index.
     */
    private Button[] mButtons = new Button[]{null, null, null, null, null, null, null};
    
    /**
     * Row containers around each button; updateButtons hides a whole row when its slot has no
     * action.
     */
    private int[] mViewIdsToShowOrHide = new int[]{R.id.llButtonAndDivider_1, 
                                                R.id.llButtonAndDivider_2, 
                                                R.id.llButtonAndDivider_3, 
                                                R.id.llButtonAndDivider_4, 
                                                R.id.llButtonAndDivider_5, 
                                                R.id.llButtonAndDivider_6, 
                                                R.id.llButtonAndDivider_7};
    private View[] mViewsToShowOrHide = new View[]{null, null, null, null, null, null, null};
		

	/**
	 * Indexed directly by the record's call status in onRefresh, so the status must fall within 0
	 * to 2.
	 */
	private int[] mResIdsOfCommLogTypeIcon = new int[] { R.drawable.cl_call_incoming, R.drawable.cl_call_outgoing, R.drawable.cl_call_missed };
	/**
	 * Same order as the icon array above; both arrays are read with the same call-status index.
	 */
	private int[] mResIdsCommLogTypeString = new int[] { R.string.comm_log_incoming_call, R.string.comm_log_outgoing_call, R.string.comm_log_missed_call };

	private IUIController mUiCtrl;
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	private IImageUICtrlActions mImageUiCtrl;
	
	private IImUICtrlEvents mImUiCtrl;
	
	/**
	 * Equals 7 here, the number of button slots; any action past the seventh gets no button.
	 */
	private final int mMaxButtonsCnt;
	
	private TextView mCallType;
	private ImageView mCallTypeIcon;
	private TextView mCallTime;
	private TextView mCallDuration;
	private ImageView mContactImage;
	private ImageView mFacebookThumbImage;
	private ImageView mIvAddViewIcon;
	private TextView mTvNameTitle;
	private TextView mTvBasicName;
	private TextView mTvBasicCompany;
	private TextView mCallForward;
	private TextView mAccountInfo;

	private IBuddyUICtrlEvents mBuddyUiCtrl;
	
	/**
	 * Fallback photo when neither the contact nor Facebook supplies one; loaded once in the
	 * constructor.
	 */
	private Drawable mDefaultPhoto;

	/**
	 * Resolves every view once from the screen layout, caches the UI controllers and registers the
	 * screen with four observables. The registrations must be matched by the detach calls in
	 * onDestroy.
	 */
	public CallLogDetailsScreen(MainActivity aMainActivity) {
		super(aMainActivity);
		
		mUiCtrl = getMainActivity().getUIController();

		mImUiCtrl = mUiCtrl.getImUICBase().getUICtrlEvents();
		mBuddyUiCtrl = mUiCtrl.getBuddyUICBase().getUICtrlEvents();
		mSettingsUiCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		mImageUiCtrl = getMainActivity().getUIController().getImageUICBase().getUICtrlEvents();
		
		mMaxButtonsCnt = mButtonIds.length;
		
		mCallType = (TextView) getScreenLayout().findViewById(R.id.tvCommLogDetailType_CommLogDetails);
		mCallTypeIcon = (ImageView) getScreenLayout().findViewById(R.id.ivCommLogType_CommLogDetails);
		mCallTime = (TextView) getScreenLayout().findViewById(R.id.tvTimeOfTheCall_CommLogDetails);
		mCallDuration = (TextView) getScreenLayout().findViewById(R.id.tvCallDuration_CommLogDetails);
		mContactImage = (ImageView) getScreenLayout().findViewById(R.id.ivContactImage_CommLogDetails);
		mFacebookThumbImage = (ImageView) getScreenLayout().findViewById(R.id.ivFacebookThumbnail_CommLogDetails);
		mIvAddViewIcon = (ImageView) getScreenLayout().findViewById(R.id.ivViewAddContact_CommLogDetails);		
		mTvNameTitle = (TextView) getScreenLayout().findViewById(R.id.tvName_CommLogDetails);
		mTvBasicName = (TextView) getScreenLayout().findViewById(R.id.ivBasicName_CommLogDetails);
		mTvBasicCompany = (TextView) getScreenLayout().findViewById(R.id.ivBasicCompany_CommLogDetails);
		// With the Facebook feature on, the thumbnail badge starts hidden; setupFacebookIcon shows
		// it only once a friend picture is found.
		if(mSettingsUiCtrl.getBool(ESetting.FeatureFacebook)) {
		    mFacebookThumbImage.setVisibility(View.GONE);
		}
		
		mCallForward = (TextView) getScreenLayout().findViewById(R.id.tvCallLog_ForwardCallInfo);
		mAccountInfo = (TextView) getScreenLayout().findViewById(R.id.tvCallLog_AccountCallInfo);
		
		//Register observer 
		getMainActivity().getUIController().getLogUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController().getContactsUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController().getPhoneUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController().getFacebookUICBase().getObservable().attachObserver(this);
		
        // Walks the id arrays in step so that mButtons[i] and mViewsToShowOrHide[i] belong to the
        // same slot.
        for(int i=0; i<mButtonIds.length; i++) {
            mButtons[i] = (Button) getScreenLayout().findViewById(mButtonIds[i]);
        }

        for(int i=0; i<mViewIdsToShowOrHide.length; i++) {
            mViewsToShowOrHide[i] = getScreenLayout().findViewById(mViewIdsToShowOrHide[i]);
        }
      
        
        // Loaded once and reused wherever no contact or Facebook picture is available.
        mDefaultPhoto = getMainActivity().getResources().getDrawable(R.drawable.default_avatar);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.comm_log_details_2;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.CommLogDetailScreen2;
	}
	
	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.CallLog;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
	}

	/**
	 * Fetches the record before any refresh can read it. The friend lookup runs first so the key
	 * is in place when onRefresh chooses a contact source; the navigation screen is hidden here
	 * and shown again in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(LOG_TAG, "showScreen()");

		mCommLogDataObject = getCallLogUiCtrl().getCallLogDataObject();
		// With no record the screen keeps whatever it showed before and the navigation screen
		// stays visible.
		if (mCommLogDataObject == null)	
		    Log.e(LOG_TAG, "mCommLogDataObject is null");
		else {
	        checkGenbandFriends();
	        setupFacebookIcon();
	        ((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
		}
	}

	@Override
	protected void onStop() {
		// Undoes the hideNavigationScreen call made in onStart.
		super.onStop();
        ((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
	}

	/**
	 * Detaches from the same four observables the constructor attached to.
	 */
	@Override
	protected void onDestroy() {
		// This way we release not needed reference to the screen
		getMainActivity().getUIController().getLogUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getContactsUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getPhoneUICBase().getObservable().detachObserver(this);
        getMainActivity().getUIController().getFacebookUICBase().getObservable().detachObserver(this);

		mSettingsUiCtrl = null;
		super.onDestroy();

	}

	/**
	 * Rebuilds the whole screen from mCommLogDataObject: analytics event, name and photo lookup,
	 * call type, time, duration, forwarding and account lines, the add/view icon and the action
	 * list that drives the buttons. Observer callbacks and several actions call it again, so every
	 * step resets the views it touches.
	 */
	@Override
	protected void onRefresh() {
		super.onRefresh();

		ISettingsUiCtrlActions aSettingsCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		// Decides whether addresses keep or gain their "@domain" part on this screen.
		boolean lbShowDomain = aSettingsCtrl.getBool(ESetting.ShowUriDomain); 
		
		if (mCommLogDataObject != null) {
			boolean bAnonymousCall = mCommLogDataObject.isAnonymous();
			
			// Reports which filter (all, in, out, missed) the record was opened from; other filter
			// values send nothing.
			switch (getCallLogUiCtrl().getCallLogFilterType()) {
			case ALL:
				sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_All_ViewContact);
				break;
			case IN:
				sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_In_ViewContact);
				break;
			case OUT:
				sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_Out_ViewContact);
				break;
			case MISSED:
				sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_Missed_ViewContact);
				break;
			default:
				break;
			}
			
			// Clears the results of the previous refresh so no stale action or account survives.
			mCommLogEntries.clear();
			mAccountName = null;

			// remotePartyExtension is what gets shown and dialled, lRemotePartyUri is only the
			// user part. For "alice@d" the user part is "alice".
			String remotePartyExtension = mCommLogDataObject.getNumber();
			String lRemotePartyUri = remotePartyExtension;
			
			String lAccount = mCommLogDataObject.getAccount();
			// Account the call was logged for
			Account lPrimaryAccount = mUiCtrl.getAccountsUICBase().getUICtrlEvents().getAccount(lAccount);

			if (remotePartyExtension.contains("@")) {
				lRemotePartyUri = new StringTokenizer(remotePartyExtension, "@").nextToken();
			}

			// With domains shown, a bare number gains the account domain: "1001" with domain "d"
			// becomes "1001@d". With domains hidden the user part alone is kept.
			if (lbShowDomain) {
				if (!remotePartyExtension.contains("@")) {
					remotePartyExtension = remotePartyExtension + "@" + mCommLogDataObject.getAccountDomain();
				}
			} else {
				remotePartyExtension = lRemotePartyUri;
			}

			// Contact lookup uses the user part with '+', spaces and '-' removed, so "+1 23-45" is
			// searched as "12345".
			String number = sanitizeNumber(lRemotePartyUri);
			// check if there is a contact in the contacts DB
			int id = getContactUICtrl().getContactIdByNumber(number);

			String displayName;
			// In the isMetaswitch branch the name comes from the device contact found by id,
			// falling back to the formatted number when that contact has no name.
			if(Utils.isMetaswitch()){			
				displayName = getContactUICtrl().getDisplayName(id);
				if(TextUtils.isEmpty(displayName)){					
					displayName =Validator.getMetaswitchFormattedNumber(remotePartyExtension);
				}
			}else{
				
				// Otherwise the name stored with the record wins. Without one, an address that
				// contains '@' shows the stripped user part as is, and a plain number goes through
				// PhoneNumberUtils.formatNumber.
				displayName = mCommLogDataObject.getName();
				if (TextUtils.isEmpty(displayName)){
					if (remotePartyExtension.contains("@") == true){
						displayName = number;
					}else{
						displayName = PhoneNumberUtils.formatNumber(number);
					}
					
				
				}
				else if (lbShowDomain == false && displayName.contains("@") && displayName.length()>1){
					String delims = "@";
					int iLastSymbol = displayName.lastIndexOf(delims);
					String tempDisplayName = displayName.substring(0,iLastSymbol);
					String domainName = displayName.substring(iLastSymbol+1);
					if(!TextUtils.isEmpty(domainName)){
						String lAccountDomain = mCommLogDataObject.getAccountDomain();
						if(lPrimaryAccount != null && domainName.equals(lAccountDomain))
							displayName = tempDisplayName;
					}
				}
			}
		    
			// callStatus also serves as the index into the icon and string arrays further down.
			int callStatus = mCommLogDataObject.getCallStatus();
			long date = mCommLogDataObject.getTime();
			long duration = mCommLogDataObject.getDuration();
			
			ContactFullInfo lContact = null;

			// Retries the friend lookup when no key is stored yet, because the contact choice
			// below depends on that key.
			if(TextUtils.isEmpty(mCommLogDataObject.getGenbandKey()))
			    checkGenbandFriends();
			
			// check if device contact is associated
			if (id > -1) {
				lContact = getContactUICtrl().getFullContactData(id);
			}

			// check if friends contact exists
			else if (mSettingsUiCtrl.genbandEnabled() && !TextUtils.isEmpty(mCommLogDataObject.getGenbandKey())) {
				IGenbandContactUICtrlEvents aGenContactsUICtrl = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
				try {
					GenbandContactDataObject lFriend = aGenContactsUICtrl.getContact(mCommLogDataObject.getGenbandKey(), mCommLogDataObject.getAccount());
					if (lFriend != null)
						lContact = GenbandContactDataConversion.getFriendsContactFullInfo( lFriend);
				} catch (GenbandException aException) {
					// A lookup failure is only printed; lContact stays null and the screen falls
					// back to the default photo and the "add" icon.
					aException.printStackTrace();
				}
			}
			
			
			Bitmap lContactBitmap = null;
			if (lContact != null) {
				lContactBitmap = lContact.getLargePhoto();
			}

			// Sets the base photo; setupFacebookIcon later in this method may replace it, and
			// correctImageShape crops whatever ends up shown.
			if (lContactBitmap != null) {
				mContactImage.setImageBitmap(lContactBitmap);
			} else {
				mContactImage.setImageDrawable(mDefaultPhoto);
			}

			mAccountName = mCommLogDataObject.getAccount();

			// Missed calls hide the duration line; other statuses show it in minutes and seconds.
			if (callStatus == CommLogs.CALL_MISSED) {
				
				mCallDuration.setVisibility(View.GONE);
			} else {
				mCallDuration.setVisibility(View.VISIBLE);
				
				mCallDuration.setText(formatDuration(duration));
			}
			
			// call forward info
			if(TextUtils.isEmpty(mCommLogDataObject.getForwardedTo()))
			{
				mCallForward.setVisibility(View.GONE);
			}else
			{
				mCallForward.setVisibility(View.VISIBLE);

				String callForwardTo = LocalString.getStr(R.string.tCallLogForwardedTo) + " " + mCommLogDataObject.getForwardedTo();
				mCallForward.setText(callForwardTo);
			}
			
			// Show account for which call was made,
			String lDomain = mCommLogDataObject.getAccountDomain();
			String lUsername = mCommLogDataObject.getAccountUsername();
			String lAccountWord = getMainActivity().getString(R.string.tAccount);
			
			// When the record's account resolves, the line reads "Account: nickname". If that
			// nickname is empty, the text is left as the previous refresh set it.
			if (!TextUtils.isEmpty(mCommLogDataObject.getAccount()) && lPrimaryAccount != null) {
				String lAccountString = getMainActivity().getString(R.string.tAccount);
				String lNickName = lPrimaryAccount.getAccountName();
				if (!TextUtils.isEmpty(lNickName)) {
					String lAccountDisplay = lAccountString + ": " + lNickName;
					mAccountInfo.setText(lAccountDisplay);
				}
			} else {
				// Otherwise the line is built from the logged username and domain, joined by the
				// account_sign string, and left blank when neither is known.
				StringBuilder accInfo = new StringBuilder();
				if (!TextUtils.isEmpty(lUsername) || !TextUtils.isEmpty(lDomain)) {
					
					accInfo = accInfo.append(lAccountWord + ": ");
					
					
					if (!TextUtils.isEmpty(lUsername))
						accInfo = accInfo.append(lUsername);
					
					if (!TextUtils.isEmpty(lDomain))
						accInfo = accInfo.append(LocalString.getStr(R.string.account_sign)).append(lDomain);
					
				}
				
				
				if(TextUtils.isEmpty(lUsername) && TextUtils.isEmpty(lDomain)){
					accInfo.setLength(0);
				}
				
				mAccountInfo.setText(accInfo);

			}

			// Branding can hide the account line; a missing visibility value leaves it visible.
			IGuiKey AccountInfoGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("CallLogDetailsAccountInfo");

			EGuiVisibility lAccountInfoVisibility = mSettingsUiCtrl.getGuiVisibility(AccountInfoGuiKey);
			if (lAccountInfoVisibility != null && lAccountInfoVisibility == EGuiVisibility.Hidden) {
				mAccountInfo.setVisibility(View.GONE);
			} else {
				mAccountInfo.setVisibility(View.VISIBLE);
			}

			// A call status outside 0 to 2 would overrun these three-element arrays.
			mCallTypeIcon.setImageResource(mResIdsOfCommLogTypeIcon[callStatus]);
			mCallType.setText(LocalString.getStr(mResIdsCommLogTypeString[callStatus]));
			mCallTime.setText(Utils.makeFormattedTimeString(new Date(date)));

			int visibility;
			// Without a contact both strings are empty, and empty lines are hidden.
			String company = lContact == null ? "" : lContact.getCompany();
			String name = lContact == null ? "" : lContact.getDisplayName();
			mTvBasicCompany.setText(company);
			visibility = TextUtils.isEmpty(company) ? View.GONE : View.VISIBLE;
			mTvBasicCompany.setVisibility(visibility);
			mTvBasicName.setText(name);
			visibility = TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE;
			mTvBasicName.setVisibility(visibility);

			// A contact counts as existing when it has a device id or is a friend contact. Then
			// the icon opens it (VIEW) and the title shows the contact name.
			boolean lExists = (lContact != null && (lContact.getId() > -1 || lContact.getType()==ContactFullInfo.ContactFullInfoType.GENBAND_FRIEND));
			if (lExists) {
				mIvAddViewIcon.setVisibility(View.VISIBLE);
				mTvNameTitle.setText(name);
				mIvAddViewIcon.setTag(new Pair<Integer, String>(Integer.valueOf(VIEW), remotePartyExtension));
				mIvAddViewIcon.setImageResource(R.drawable.btn_view__comm_log_details);
				mIvAddViewIcon.setOnClickListener(this);				
			} else {
				// Anonymous calls without friend lookup show "Unknown" and offer neither the icon
				// nor the update row.
				if (bAnonymousCall && !mSettingsUiCtrl.genbandEnabled()) {
					mIvAddViewIcon.setVisibility(View.GONE);
					mTvNameTitle.setText(LocalString.getStr(R.string.tUnknown));
				} else {
					mIvAddViewIcon.setVisibility(View.VISIBLE);
					mTvNameTitle.setText(remotePartyExtension);
					// Otherwise the icon offers to create a contact (ADD) and the first action row
					// offers updating an existing one, or REFRESH for anonymous calls.
					mIvAddViewIcon.setTag(new Pair<Integer, String>(Integer.valueOf(ADD), remotePartyExtension));
					mIvAddViewIcon.setImageResource(R.drawable.btn_add__comm_log_details);
					mIvAddViewIcon.setOnClickListener(this);
					CallLogEntry entry = new CallLogEntry(R.drawable.btn_update__comm_log_details, LocalString.getStr(R.string.updateExistingLogContactDetails));
					entry.number = remotePartyExtension;
					entry.name = displayName;
					entry.action = bAnonymousCall ? REFRESH : UPDATE_EXISTING;
					mCommLogEntries.add(entry);
				}

			}
			// The call row's label is the remote address; updateButtons later trims it for
			// display.
			if (!bAnonymousCall) {
				CallLogEntry entry = new CallLogEntry(R.drawable.btn_call__comm_log_details, remotePartyExtension);
				entry.number = remotePartyExtension;
				entry.name = displayName;
				entry.action = CALL;
				mCommLogEntries.add(entry);
			}
			
			boolean isVideoCallPossible = false;
			
			// The literal "null" stored as an account name counts as no account, in which case the
			// primary account is used.
			String lNickName = mAccountName;
			if (lNickName == null || lNickName.equals("null")) {
				lNickName = "";
			}

			
			// obtain account from the call log entry
			Account acc;

			if (lNickName.equals("")) {
				
				acc = getAccountUICtrl().getPrimaryAccount();
			} else {
				acc = getAccountUICtrl().getAccount(lNickName);
			}
			
			//if user can't make calls from this accounts, then do not show this option
			if (getAccountUICtrl().isVideoEnabled(acc) && !acc.getBool(EAccSetting.AlwaysOfferVideo) && !bAnonymousCall) {
				isVideoCallPossible = true;
			}

			if (isVideoCallPossible) {
				CallLogEntry entry = new CallLogEntry(R.drawable.btn_camera_comm_log_details, remotePartyExtension);
				entry.number = remotePartyExtension;
				entry.name = displayName;
				entry.action = VIDEOCALL;
				mCommLogEntries.add(entry);
			}
			boolean lbIsInCallGbTransfer = false;

			// Transfer is suppressed when the friend feature disables transfers or branding hides
			// the transfer control.
			lbIsInCallGbTransfer = (mSettingsUiCtrl.genbandEnabled() && mSettingsUiCtrl.getBool(ESetting.GenbandDisableCallTransfer)) || 
									mSettingsUiCtrl.getGuiVisibility(mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("CallControlTransfer")) == EGuiVisibility.Hidden;
			
			// Offered only while exactly one call is up and the phone is in a call, which matches
			// the TRANSFER handler taking call index 0.
			if (getPhoneUICtrl().getCallCount() == 1 && mUiCtrl.getPhoneUICBase().getState().getPhoneState() == IPhoneCtrlEvents.EPhoneState.eInCall && !lbIsInCallGbTransfer && !bAnonymousCall) {
				String str = LocalString.getStr(R.string.callTransfer) + " " + displayName;
				CallLogEntry entry = new CallLogEntry(R.drawable.btn_transfer__comm_log_details, str);
				entry.number = remotePartyExtension;
				entry.name = displayName;
				entry.action = TRANSFER;
				mCommLogEntries.add(entry);
			}
			
			// Play and delete rows are added together, and only while the recording file exists.
			if(RecordingUtils.fileExists(mCommLogDataObject.getRecordingFile())){
				CallLogEntry entry = new CallLogEntry(R.drawable.btn_call_recording__comm_log_details, LocalString.getStr(R.string.tCallRecordingBtn));
				entry.recFileName = mCommLogDataObject.getRecordingFile();
				entry.action = CALL_RECORDING;
				mCommLogEntries.add(entry);
				
				CallLogEntry entry1 = new CallLogEntry(R.drawable.btn_delete_call_recording__comm_log_details, LocalString.getStr(R.string.tDeleteCallRecording));
				entry1.recFileName = mCommLogDataObject.getRecordingFile();
				entry1.action = DELETE_CALL_RECORDING;
				mCommLogEntries.add(entry1);				
			}
			
			// The SMS row needs the IM feature, the SMS setting and an SMS-capable account for the
			// record.
			boolean lbIsIMFeature = mSettingsUiCtrl.checkAppFeature(ESetting.FeatureImps);
			
			if (lbIsIMFeature && mSettingsUiCtrl.getBool(ESetting.Sms) && lPrimaryAccount != null && lPrimaryAccount.getIsSms() && !bAnonymousCall) {
				CallLogEntry entry = new CallLogEntry(R.drawable.btn_sms_comm_log_details, LocalString.getStr(R.string.tSendSms));				
				entry.action = SEND_SMS;
				mCommLogEntries.add(entry);
			}
			
			// The IM row additionally needs a linked contact and a buddy found at the stripped
			// number plus the account domain.
			if (lbIsIMFeature && mSettingsUiCtrl.getBool(ESetting.ImPresence) && lPrimaryAccount != null && lPrimaryAccount.getIsIMPresence() && mCommLogDataObject.getContactId() > -1
					&& !bAnonymousCall) {

				// check on the account domain if contact buddy is available
				if (mBuddyUiCtrl.getBuddy(number + '@' + lPrimaryAccount.getDomain(), mAccountName) != null) {
					CallLogEntry entry = new CallLogEntry(R.drawable.btn_im_comm_log_details, LocalString.getStr(R.string.contact_view_button_send_im));				
					entry.action = SEND_IM;
					mCommLogEntries.add(entry);

				}
			}
			
			// Buttons are laid out only after the list is complete; fonts and colouring are then
			// applied to them, and the Facebook photo and circular crop come last so the crop sees
			// the final image.
			updateButtons(mCommLogEntries);

			Utils.applyFontsToAllChildViews(getScreenLayout(), true);
			recolorScreen();
			
			setupFacebookIcon();
			
			correctImageShape();
		}
	}

	/**
	 * Looks up the Facebook friend linked to the record's contact and shows the cached picture
	 * with its badge. refreshFacebookData then asks for a fresh picture, which arrives through
	 * onFacebookFriendPictureChanged. Both callers run it only while mCommLogDataObject is set.
	 */
	private void setupFacebookIcon()
    {
        if(mSettingsUiCtrl.getBool(ESetting.FeatureFacebook)) {
            int contactId = mCommLogDataObject.getContactId();   
            FacebookContactDataObject fbContact = getMainActivity()
                    .getUIController().getContactsUICBase().getUICtrlEvents()
                    .getFacebookDataByContactId(contactId);
            if (fbContact != null) {
                mFacebookFriendId = fbContact.getId();
            } else {
                // Clearing the id stops a friend from an earlier record being requested or shown.
                mFacebookFriendId = null;
            }
            IFacebookUiCtrlEvents facebook = getMainActivity().getUIController()
                    .getFacebookUICBase().getUICtrlEvents();
            Bitmap pic = facebook.getFriendProfilePicture(mFacebookFriendId);
            if (pic != null) {
                mContactImage.setImageBitmap(pic);
                mFacebookThumbImage.setVisibility(View.VISIBLE);
            } else {
            	mFacebookThumbImage.setVisibility(View.GONE);            	
            }
            
            refreshFacebookData();
        }
    }
	
	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();
		addColorViewMapping(R.id.call_log_topActionBar, null, ESetting.ColorNavBar);
		addColorViewMapping(R.id.tvName_CommLogDetails, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
		addColorViewMapping(R.id.ivViewAddContact_CommLogDetails, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
		addColorViewMapping(R.id.btn1_CommLogDetails, ESetting.ColorBrandTint, ESetting.ColorSelection, ColoringHelper.EColoringMode.IconOnly);
		addColorViewMapping(R.id.btn2_CommLogDetails, ESetting.ColorBrandTint, ESetting.ColorSelection, ColoringHelper.EColoringMode.IconOnly);
		addColorViewMapping(R.id.btn3_CommLogDetails, ESetting.ColorBrandTint, ESetting.ColorSelection, ColoringHelper.EColoringMode.IconOnly);
		addColorViewMapping(R.id.btn4_CommLogDetails, ESetting.ColorBrandTint, ESetting.ColorSelection, ColoringHelper.EColoringMode.IconOnly);
		addColorViewMapping(R.id.btn5_CommLogDetails, ESetting.ColorBrandTint, ESetting.ColorSelection, ColoringHelper.EColoringMode.IconOnly);
		addColorViewMapping(R.id.btn6_CommLogDetails, ESetting.ColorBrandTint, ESetting.ColorSelection, ColoringHelper.EColoringMode.IconOnly);
		addColorViewMapping(R.id.btn7_CommLogDetails, ESetting.ColorBrandTint, ESetting.ColorSelection, ColoringHelper.EColoringMode.IconOnly);
	}

	/**
	 * Removes every '+', space and '-' and keeps all other characters, '@' included. "+44 20-1"
	 * becomes "44201"; a string without those characters is returned unchanged.
	 */
	private String sanitizeNumber(String number) {
		
		String snumber=""; 
		if(	number.indexOf("+") >= 0 || number.indexOf(" ") >= 0 ||
			number.indexOf("-") >= 0) {
			for(int j = 0; j < number.length(); j++) {
				if(	number.substring(j, j+1).compareTo("+") != 0 &&
					number.substring(j, j+1).compareTo(" ") != 0 &&
					number.substring(j, j+1).compareTo("-") != 0 				)
				{
					snumber = snumber.concat(number.substring(j, j+1)); 
				}
			}
		} else {
			snumber = number;
		}
				
		return snumber;
	}

	/**
	 * When friend lookup is enabled, finds a friend contact by the record's number and stores the
	 * first match's name as the record's key, or "" when nothing matches. When disabled, the key
	 * is left untouched.
	 */
	private void checkGenbandFriends() {
		if (mSettingsUiCtrl.genbandEnabled()) {
			IGenbandContactUICtrlEvents aGenContactsUICtrl = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
			List<GenbandContactDataObject> lList = aGenContactsUICtrl.getContactByNumber(mCommLogDataObject.getNumber(), mCommLogDataObject.getAccount());
			// A second search tries the other address form: "1001@d" is retried as "1001", and
			// "1001" as "1001@" plus the account domain. It is skipped when the account cannot be
			// resolved.
			if (lList == null || lList.isEmpty()) {
				Account lAccount = getAccountUICtrl().getAccount(mCommLogDataObject.getAccount());
				if (lAccount != null) {
					String lNumber = mCommLogDataObject.getNumber();
					if (lNumber.contains("@")) {
						lNumber = lNumber.substring(0, lNumber.indexOf("@"));
					} else {
						lNumber = String.format("%s@%s", lNumber, lAccount.getDomain());
					}
					lList = aGenContactsUICtrl.getContactByNumber(lNumber, mCommLogDataObject.getAccount());
				}
			}
			if (lList == null || lList.isEmpty()) {
				mCommLogDataObject.setGenbandKey("");
			} else {
				mCommLogDataObject.setGenbandKey(lList.get(0).getName());
			}
		}
	}

	/**
	 * Builds, but does not show, a dialog with a single action row, for a voice or a video call,
	 * and hides the other row. The caller shows it through the dialog controller and then widens
	 * its window.
	 */
	private void createDialog(String number, String accountName, boolean video) {
		mDialog = new Dialog(getMainActivity());
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.commlog_actions);

		ISettingsUiCtrlActions aSettingsCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		boolean aOptionToShowUriDomain = aSettingsCtrl.getBool(ESetting.ShowUriDomain);		
		
		String modifiedNumber = number;
		
		// With domains hidden, the part from the first '@' is cut, but only when '@' is not the
		// first character.
		if (number != null){
			if (!aOptionToShowUriDomain) {
				int liRemoveFrom = number.indexOf("@");
				if (liRemoveFrom > 0)
					modifiedNumber = (String) number.subSequence(0, liRemoveFrom);
			}
		}
		// With domains shown, an address without '@' gains "@" plus the account name passed in, so
		// "1001" with account "acc" becomes "1001@acc".
		if (aOptionToShowUriDomain && number.contains("@") == false) {
			modifiedNumber = number + "@" + accountName;
		}
		
		final String lNumber = modifiedNumber;

		TextView acctionButton;
		if (!video) {
			acctionButton = (TextView) mDialog.findViewById(R.id.commlog_accounts_tvCallNumber);
			acctionButton.setText(LocalString.getStr(R.string.tCallNumber) + " " + lNumber);
			mDialog.findViewById(R.id.commlog_accounts_llVideoCall).setVisibility(View.GONE);
		} else {
			acctionButton = (TextView) mDialog.findViewById(R.id.commlog_accounts_tvVideoNumber);
			acctionButton.setText(LocalString.getStr(R.string.tVideoNumber) + " " + lNumber);
			mDialog.findViewById(R.id.commlog_accounts_llCall).setVisibility(View.GONE);
		}

		acctionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				IUIController uiCtrl = getMainActivity().getUIController();
				
				boolean res;
				// Which row was tapped picks video or voice; a failed call posts the phone
				// controller's last error to the status bar.
				if (arg0.getId() == R.id.commlog_accounts_tvVideoNumber) {
					res = uiCtrl.getPhoneUICBase().getUICtrlEvents().callVideo(lNumber, accountName);
				} else {
					res = uiCtrl.getPhoneUICBase().getUICtrlEvents().call(lNumber, accountName);
				}
				
				if (!res) {
					BriaError lBriaError = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
					uiCtrl.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(lBriaError, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
				}
				
				// The dialog is dismissed after the attempt whether or not the call started.
				if (mDialog != null && mDialog.isShowing()) {
					getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
				}
			}
		});

	}

	/**
	 * Two kinds of views arrive here: the add/view icon, tagged with a Pair of action and address,
	 * and the action buttons, tagged with their index into mCommLogEntries.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onClick(View v) {
		
		int viewId = v.getId();
		
		if (viewId == R.id.ivViewAddContact_CommLogDetails) {
			String number = ((Pair<Integer, String>)v.getTag()).second;
			if (((Pair<Integer, String>)v.getTag()).first == Integer.valueOf(VIEW)) {

				ContactFullInfo lContact = null;

				// Remove any symbols and domain before requesting details
				String lTmpNum = sanitizeNumber(number);

				if (lTmpNum.contains("@")) {
					int lPos = lTmpNum.indexOf("@");
					lTmpNum = lTmpNum.substring(0, lPos);
				}
				
				int id = getContactUICtrl().getContactIdByNumber(lTmpNum);

				// A device contact is opened and, with the Facebook feature on, marked as merged
				// with its Facebook link and id; otherwise the friend contact found by key is
				// opened.
				if (id > -1) {
					
					FacebookContactDataObject lFriend = null;

				if (mSettingsUiCtrl.getBool(ESetting.FeatureFacebook)) {
					lFriend = getContactUICtrl().getFacebookDataByContactId(id);
				}
				
					lContact = getContactUICtrl().getFullContactData(id);
					if ( lContact != null && lFriend != null) {
						lContact.setType(ContactFullInfo.ContactFullInfoType.eFacebookMerged);
						lContact.setFacebookLink(lFriend.getLink());
						lContact.setFacebookUid(lFriend.getId());
					}
				} else if (mSettingsUiCtrl.genbandEnabled() && !TextUtils.isEmpty(mCommLogDataObject.getGenbandKey())) {
					IGenbandContactUICtrlEvents aGenContactsUICtrl = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
					try {
						GenbandContactDataObject lFriend = aGenContactsUICtrl.getContact(mCommLogDataObject.getGenbandKey(), mCommLogDataObject.getAccount());
						if (lFriend != null)
							lContact = GenbandContactDataConversion.getFriendsContactFullInfo( lFriend);
					} catch (GenbandException aException) {
						aException.printStackTrace();
					}
				}

				if (lContact != null) {

					getContactUICtrl().setContactForScreens(lContact);
					ScreenStateStorage.ScreenKey key;
					// The details screen variant follows the friend-lookup setting; nothing opens
					// when no contact was found.
					ScreenStateStorage.ScreenKey sKey = (key = new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), mSettingsUiCtrl.genbandEnabled() ? ContactDetailsScreen.ContactViewScreenType.Genband : ContactDetailsScreen.ContactViewScreenType.Regular));
					getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, sKey);

				}

			}

			else {
				// ADD path: builds an unsaved contact holding just this number and opens the edit
				// screen on it.
				PhoneNumber lNumber = new PhoneNumber();
				lNumber.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);

				// Non-numeric addresses become softphone entries when that phone type exists;
				// everything else is stored as Phone.TYPE_MAIN.
				if (!Validator.isNumeric(number) && mSettingsUiCtrl.getBool(ESetting.HaveSoftphoneType)) {
					lNumber.setSubType(ContactFullInfo.SOFTPHONE_SUBTYPE);
				} else {
					lNumber.setSubType(Phone.TYPE_MAIN);
				}

				// The domain is cut only when '@' is past the first character.
				int liRemoveFrom = number.indexOf("@");

				if (liRemoveFrom > 0) {

					number = (String) number.subSequence(0, liRemoveFrom);

				}

				lNumber.setNumber(number);

				ContactFullInfo lContact = new ContactFullInfo();
				lContact.getPhones().add(lNumber);

				getContactUICtrl().setContactForScreens(lContact);

				ScreenStateStorage.ScreenKey key;
				ScreenStateStorage.ScreenKey sKey = key = new ScreenStateStorage.ScreenKey(EScreen.ContactEditScreen.getScreenID(), mSettingsUiCtrl.genbandEnabled() ? ContactEditScreen.ContactEditScreenType.GENBAND : ContactEditScreen.ContactEditScreenType.NORMAL);
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, sKey);

			}
		}

		else {

			// Set by updateButtons to the row's index; the entry list must still be the one those
			// buttons were built from.
			Integer position = (Integer) v.getTag();
            
            CallLogEntry entry = mCommLogEntries.get(position);            
            int action = entry.action;
            String number = entry.number;
            
            // The raw logged address; single-touch calls, transfers, SMS and IM use it, while the
            // call dialog uses the entry's possibly domain-extended number.
            String remotePartyExtension = mCommLogDataObject.getNumber();
			switch (action) {
			case CALL:
				boolean bIsCallPossible = false;
				// In order to prevent Null account and broken call

				Account lPrimaryAccount = getAccountUICtrl().getPrimaryAccount();
				
				// The call is refused unless the primary account is registered, even though the
				// call itself goes out on the record's account.
				if ((lPrimaryAccount != null) && (true == lPrimaryAccount.getAccountStatus().isRegistered()))
					bIsCallPossible = true;
				

				if (!bIsCallPossible) {
					CustomToast.makeCustText(getMainActivity(), LocalString.getStr(R.string.tNoActiveAccount), Toast.LENGTH_LONG).show();
				} else {
					String accountNickName = "";
					if (mAccountName != null) {
						accountNickName = mAccountName.trim();
					}

					// With single-touch calling the number is dialled at once; otherwise the
					// choice dialog is shown first.
					if (mSettingsUiCtrl.getBool(ESetting.SingleTouchtoCall)) {
						if (!getPhoneUICtrl().call(remotePartyExtension, accountNickName)) {
							BriaError lBriaError = getPhoneUICtrl().getLastError();
							getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(lBriaError, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
						}
					} else {
						createDialog(number, accountNickName, false);
						getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mDialog);
						if (mDialog != null) {
							// The width is set after show so the dialog spans the screen width.
							WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
							lp.width = android.view.WindowManager.LayoutParams.FILL_PARENT;
							lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
							mDialog.getWindow().setAttributes(lp);
						}
					}
				}
				break;
			case UPDATE_EXISTING:
				try {

					boolean lbShowUriDomain = mSettingsUiCtrl.getBool(ESetting.ShowUriDomain);

					// With domains hidden, "1001@d" is passed on as "1001".
					if (!lbShowUriDomain) {

						int liRemoveFrom = number.indexOf("@");

						if (liRemoveFrom > 0) {

							number = (String) number.subSequence(0, liRemoveFrom);

						}

					}

					int theme = 0;
					// API level 10 and below get a dedicated dialog theme; 0 leaves the dialog's
					// default.
					if (Utils.getApiLevel() <= 10) {
						theme = R.style.CustomDialog_v10;
					}

					// Passing this as callback routes the user's pick to
					// onExistingContactSelected.
					ContactsAddToExisting lDialog = new ContactsAddToExisting(getMainActivity(), this, number, theme);
					getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(lDialog);

				} catch (Exception e) {
					Log.e(LOG_TAG, "caught exception #01");
					// Any failure while building the dialog is logged and rethrown unchecked.
					throw new RuntimeException(e);
				}

				break;
			case REFRESH:
				onRefresh();
				break;
			case CALL_RECORDING:
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				// The file is checked again because it may have been deleted since the buttons
				// were built; in that case nothing opens.
				if(!RecordingUtils.fileExists(entry.recFileName)){
					Log.e(LOG_TAG, "User pressed play recording and recording file does not exist");
					break;
				}
				File file =new File(RecordingUtils.getAbsolutePath(entry.recFileName));
				intent.setDataAndType(Uri.fromFile(file), "audio/*");
				Log.d(LOG_TAG, "Uri.fromFile(file)=="+Uri.fromFile(file));
				getMainActivity().startActivity(intent);
								
				
				break;
			case DELETE_CALL_RECORDING:

				AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
				// Deletion waits for confirmation; the "yes" handler deletes the record's
				// recording and refreshes, which removes both recording rows.
				builder.setMessage(R.string.tAreYouSureToDeleteCallLog).setCancelable(true).setPositiveButton(R.string.tYes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						RecordingUtils.deleteFile(mCommLogDataObject.getRecordingFile());
						onRefresh();
					}
				}).setNegativeButton(R.string.tNo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				
				AlertDialog deleteCallLogDialog = builder.create();
				
				getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(deleteCallLogDialog);
				
				break;
			case SEND_SMS:
				int id = mCommLogDataObject.getContactId();
				// With a linked contact the session address carries the "#SMS_SESSION#" prefix and
				// the record's account is preferred if it can send SMS, otherwise the primary
				// account is used.
				remotePartyExtension = "#SMS_SESSION#" + remotePartyExtension;
				String nickName = mCommLogDataObject.getName();
				
				Account lAccount;
	        	if ( id > -1) {	        		
	        		lAccount = getAccountUICtrl().getAccount(mAccountName);
	        		if (lAccount == null || !lAccount.getIsSms()) {
	        			lAccount = getAccountUICtrl().getPrimaryAccount();	        			
	        		}
	        		
	        	}
	        	else {
	        		lAccount = getAccountUICtrl().getPrimaryAccount();
	        		remotePartyExtension = mCommLogDataObject.getNumber();
	        		nickName = mCommLogDataObject.getNumber();
	        	}
	        	
	        	// A session starts only on a registered SMS-capable account; otherwise a toast
	        	// explains why nothing opened.
	        	if (lAccount != null && lAccount.getIsSms() && lAccount.isRegistered()) {
					ImSession lImSession = mImUiCtrl.startImSession(lAccount.getNickname(), remotePartyExtension, ImSession.ESessionType.eSMS);
					if (lImSession != null) {
	        			if ( id > -1) {
	        				lImSession.setContactId(id);
	        			}
	        			Presence presence = new Presence("#SMS_SESSION#", lAccount);
	        			lImSession.setPresence(presence);
	        			lImSession.setNickname(nickName);
	        			getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(lImSession);
						getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSmsScreen);
	        		}
				} else {
					CustomToast.makeCustText(getMainActivity(), LocalString.getStr(R.string.tNoBuddiesToastAccountsSMS), Toast.LENGTH_SHORT).show();
				}
				break;
				
			case SEND_IM:
				id = mCommLogDataObject.getContactId();
				
	        	// IM needs a linked contact. If the record's account is missing or unregistered,
	        	// the first active IM account for the record's domain is tried.
	        	if ( id > -1) {	        		
	        		lAccount = getAccountUICtrl().getAccount(mAccountName);
	        		if (lAccount == null || !lAccount.isRegistered()) {
	        			List<Account> accountsForDomain = getAccountUICtrl().getActiveImAccountsForDomain(mCommLogDataObject.getAccountDomain());
	        			if (accountsForDomain.size() != 0) {
	        				lAccount = accountsForDomain.get(0);
	        			}
	        		}
	        		
	        		if (lAccount != null && lAccount.getIsIMPresence() && lAccount.isRegistered()) { 
	        			// A bare number gains the chosen account's domain before the session
	        			// starts.
	        			if (remotePartyExtension.contains("@") == false)
	        				remotePartyExtension = remotePartyExtension + "@" + lAccount.getDomain();
	        			ImSession lImSession = mImUiCtrl.startImSession(lAccount.getNickname(), remotePartyExtension, ImSession.ESessionType.eIM);
	        			if (lImSession != null) {
	        				lImSession.setContactId(id);
	        				getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(lImSession);
	        				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
	        			}
	        		} else {
	        			CustomToast.makeCustText(getMainActivity(), LocalString.getStr(R.string.tNoBuddiesToastAccountsIM), Toast.LENGTH_LONG).show();
	        		}
	        	} else {
	        		Log.e(LOG_TAG, "unexpected case: no contact for selected call log");
	        	}
				// The screen is refreshed after every IM attempt, successful or not.
				onRefresh();
				break;
			case TRANSFER:
				String accountNickName = "";
				if (mAccountName != null) {
					accountNickName = mAccountName.trim();
				}
				// The call count is checked again; if it is no longer exactly one, the tap does
				// nothing.
				if (getPhoneUICtrl().getCallCount() == 1) {
					CallData cd = getPhoneUICtrl().getCallListCopy().get(0);
					// Transfers the single active call to the logged address, or reports that
					// transfer is not possible for that call.
					if (cd.isTransferPossible()) {
						getPhoneUICtrl().transfer(cd.getCallId(), remotePartyExtension, accountNickName, false);
					}
					else {
						getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(LocalString.getStr(R.string.tPhoneTabTransferNotPossible),StatusMessage.EStatusMsgCategory.PHONE_CATEGORY,StatusMessage.EStatusMsgType.MSG_TYPE_STATUS));
					}
				}
				break;
			case VIDEOCALL: {
				
				// The single-touch video call uses the record's trimmed account, with "null"
				// treated as empty, while the dialog path uses mAccountName.
				String nickname = mCommLogDataObject.getAccount() == null ? null : mCommLogDataObject.getAccount().trim();
				if (nickname == null || nickname.equals("null"))
					nickname = "";
				
				Account acc = getAccountUICtrl().getPrimaryAccount();
				
				boolean bIsVideoCallPossible = false;
				
				// As for voice calls, a registered primary account is required before anything is
				// dialled.
				if ((acc != null) && (true == acc.getAccountStatus().isRegistered()))
					bIsVideoCallPossible = true;
					
				
				if (!bIsVideoCallPossible) {
					CustomToast.makeCustText(getMainActivity(), LocalString.getStr(R.string.tNoActiveAccount), Toast.LENGTH_LONG).show();
				} else {
					if (mSettingsUiCtrl.getBool(ESetting.SingleTouchtoCall)) {		
						if (!getPhoneUICtrl().callVideo(remotePartyExtension, nickname)) {
							BriaError lBriaError = getPhoneUICtrl().getLastError();
							getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(lBriaError,StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
						}
					} else {
						accountNickName = "";
						if (mAccountName != null) {
							accountNickName = mAccountName.trim();
						}
						createDialog(number, accountNickName, true);
						getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mDialog);
						if (mDialog != null) {
							WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
							lp.width = android.view.WindowManager.LayoutParams.FILL_PARENT;
							lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
							mDialog.getWindow().setAttributes(lp);
						}
					}
				}
				break;
			}
			default:
				Log.e(LOG_TAG, "No proper action assigned to this item!");
				break;
			}
		}
	}

	/**
	 * Shows as many slots as there are entries, up to mMaxButtonsCnt, hides the rest and fills
	 * each visible button from the entry at the same index.
	 */
	private void updateButtons(List<CallLogEntry> callLogEntries) {
	    
        int visibleBtnsCnt;
        
	    if (callLogEntries.size()<mMaxButtonsCnt)
	        visibleBtnsCnt = callLogEntries.size();
	    else
	        visibleBtnsCnt = mMaxButtonsCnt;
	        
	    // Entries past the last slot are only logged and get no button.
	    if (visibleBtnsCnt < callLogEntries.size())
	        Log.e(LOG_TAG, "unhendled case when there are more actions than buttons on CommLogDetailsScreen");
	    Log.d(LOG_TAG, "updateButtons - visibleBtnsCnt = " + visibleBtnsCnt);

	    // Rows from the first unused slot to the end are hidden, so fewer actions than on the last
	    // refresh leave no stale buttons.
	    for(int i=visibleBtnsCnt; i<mButtons.length; i++) {
	            mViewsToShowOrHide[i].setVisibility(View.GONE);
	    }	    
	    
        ISettingsUiCtrlActions settingsCtrl = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
        boolean aOptionToShowUriDomain = settingsCtrl.getBool(ESetting.ShowUriDomain);
	    
	    for(int i=0; i<visibleBtnsCnt; i++) {
	        Button buttonI = mButtons[i];	        
	        CallLogEntry commLogEntryI = callLogEntries.get(i);
	        
	        mViewsToShowOrHide[i].setVisibility(View.VISIBLE);
	        
            // The action icon is drawn on the right side of the button text.
            buttonI.setCompoundDrawablesWithIntrinsicBounds(0, 0, commLogEntryI.icon, 0);
            buttonI.setText(commLogEntryI.text);
            
            // Call and video rows are recognised by their icon. Their address label is trimmed:
            // "1001@d;x" shows "1001" with domains hidden and "1001@d" with domains shown.
            if (commLogEntryI.icon == R.drawable.btn_call__comm_log_details || commLogEntryI.icon == R.drawable.btn_camera_comm_log_details) {
                
                if (!aOptionToShowUriDomain) {
                    int liRemoveFrom = commLogEntryI.text.indexOf("@");
                    
                    if (liRemoveFrom > 0)
                        buttonI.setText((String) commLogEntryI.text.subSequence(0, liRemoveFrom));
                }
                else {
                    int liRemoveFrom = commLogEntryI.text.indexOf(";");
                    
                    if (liRemoveFrom > 0)
                        buttonI.setText((String) commLogEntryI.text.subSequence(0, liRemoveFrom));
                }
            }            
            	    
	        // The index tag is how onClick and onLongClick find the entry again.
	        buttonI.setTag(i);
	        buttonI.setOnClickListener(this);	        
	        buttonI.setOnLongClickListener(this);
	    }	    
	}
	
	/**
	 * Splits seconds into minutes and remainder for the logMinutesAndSeconds string: 125 gives 2
	 * and 5, 59 gives 0 and 59.
	 */
	private String formatDuration(long aSeconds) {
		long minutes = 0;

		if (aSeconds >= 60) {
			minutes = aSeconds / 60;
			aSeconds -= minutes * 60;
		}

		long seconds = aSeconds;
		return getMainActivity().getString(R.string.logMinutesAndSeconds, minutes, seconds);
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aOutState) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aInState) {
	}

	@Override
	public void onLogListUpdated() {
		// A changed log list may alter this record, so the screen is rebuilt.
		onRefresh();
	}

	@Override
	public void onContactListChanged() {
		// A new or edited contact can change the name, photo and add/view icon.
		onRefresh();
	}

	@Override
	public void onExistingContactSelected(ContactFullInfo aContactsFullInfo, String aNumber) {
		// Adds the number to the chosen contact and opens the edit screen on it; Facebook-only
		// contacts are ignored.
		if(!aContactsFullInfo.isFacebookOnly()) {
			PhoneNumber lNumber = new PhoneNumber();
			lNumber.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
			// Unlike the ADD path, a numeric value is stored here as Phone.TYPE_MOBILE.
			if (!Validator.isNumeric(aNumber) && mSettingsUiCtrl.getBool(ESetting.HaveSoftphoneType)) {
				lNumber.setSubType(ContactFullInfo.SOFTPHONE_SUBTYPE);
			} else {
				lNumber.setSubType(Phone.TYPE_MOBILE);
			}
			
			lNumber.setNumber(aNumber);
			aContactsFullInfo.getPhones().add(lNumber);
			getContactUICtrl().setContactForScreens(aContactsFullInfo);
			ScreenStateStorage.ScreenKey screenKey = new ScreenStateStorage.ScreenKey(EScreen.ContactEditScreen.getScreenID(), mSettingsUiCtrl.genbandEnabled() ? ContactEditScreen.ContactEditScreenType.GENBAND : ContactEditScreen.ContactEditScreenType.NORMAL);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKey);
		}
	}

	@Override
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState aPhoneUIState, Object[] aPayload) {
		// Phone state changes decide whether the transfer row is offered, so the list is rebuilt.
		onRefresh();
	}

	// Crops the contact image to a circle
	private void correctImageShape() {
		
		// Works only on bitmap drawables; the cropped copy is set on the view, so the drawable
		// held in mDefaultPhoto is not changed.
		if (mContactImage.getDrawable() instanceof BitmapDrawable) { 
			Bitmap bitmap = ((BitmapDrawable) mContactImage.getDrawable()).getBitmap();
			if (bitmap != null) {
				bitmap = mImageUiCtrl.cropToCircle(bitmap);
				mContactImage.setImageBitmap(bitmap);
			}
		}
	}

    @Override
    public void onNewCommLog(ICommLog aCommLog) {}


    //=============================================
    // Facebook Observer
    //=============================================
    
    private void refreshFacebookData() {
        
        // Asks for a fresh picture only when logged in and a friend id is known; the result
        // arrives through onFacebookFriendPictureChanged.
        IFacebookUiCtrlEvents facebook = getMainActivity().getUIController()
                .getFacebookUICBase().getUICtrlEvents();

        if (facebook.isLoggedIn() && mFacebookFriendId != null) {
            facebook.requestFriendProfilePicture(mFacebookFriendId);
        }       
    }

    @Override
    public void onFacebookLoginStateChanged() {
        // Logging in allows the request refreshFacebookData skipped before.
        refreshFacebookData();        
    }

    @Override
    public void onFacebookCurrentUserChanged(GraphUser aUser) {
}

    @Override
    public void onFacebookFriendStatusChanged() {}

    @Override
    public void onFacebookPublishCompleted(FacebookController.FacebookPublishState publishState) {
    }

    @Override
    public void onFacebookFriendPictureChanged() {
        // Applies the downloaded picture with its badge; without a picture the current image
        // stays, and it is cropped in both cases.
        IFacebookUiCtrlEvents facebook = getMainActivity().getUIController()
                .getFacebookUICBase().getUICtrlEvents();
        if (facebook.isLoggedIn() && mFacebookFriendId != null) {
            Bitmap picture = facebook.getFriendProfilePicture(mFacebookFriendId);
            if (picture != null) {
                mContactImage.setImageBitmap(picture);
                mFacebookThumbImage.setVisibility(View.VISIBLE);                
            }
        }
        correctImageShape();
    }
	
	@Override
	public void onGoodQualityProven() { }

	@Override
	public void OnCallDataUpdated(CallData aCallData) {
	   // The remote user's id from the call data replaces the one from the contact. Without a
	   // picture the default photo returns and the badge becomes INVISIBLE, keeping its space,
	   // unlike the GONE used elsewhere.
	   mFacebookFriendId = aCallData.getRemoteUserFacebookUid();
	    IFacebookUiCtrlEvents facebook = getMainActivity().getUIController().getFacebookUICBase().getUICtrlEvents();
        Bitmap pic = facebook.getFriendProfilePicture(mFacebookFriendId);
        if(pic != null) {
            mContactImage.setImageBitmap(pic);
            mFacebookThumbImage.setVisibility(View.VISIBLE);
        }
        else {
            mContactImage.setImageDrawable(mDefaultPhoto);
            mFacebookThumbImage.setVisibility(View.INVISIBLE);
        }
        correctImageShape();
	}

	@Override
	public void onPhoneUIShutdown() {		
	}

	public void OnCallVideoStateChanged(CallData callData) {
	}

	@Override
	public void onUIEventCallback(int eventId, Object[] params) {
	}

	@Override
	public void onBlueToothStateChanged(boolean on) {
	}

	@Override
	public void onCallQualityChanged(int quality) {
	}

	@Override
	public void onForceCallUi() {
	}

	@Override
	public void onMicrophoneMuteStateChanged() {
	}

	@Override
	public void onMissedCall() {
	}

	@Override
	public void onNativeCallTerminated() {
	}

	public void onContactsLoaded() {
		
	}

	public void onNewContactAdded(ContactData cd) {
	}

    @Override
    public void onPktLossInfo(int lossRatio) { }

    @Override
    public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType ntkType) { }
    
    @Override
    public void onSetAddCallPhoneNumber(String aNumber) { }
    
    @Override
    public void onSetPhoneNumber(String aNumber) { }
    
    @Override
	public void onChangeCallLogFilterType(LocalCallLogController.ECallLogFilterType callLogFilterType) { }
    
    @Override
    public void onMissedCallListUpdated(int missedCallCount) { }
    
    @Override
    public void onPoorNetworkQuality(boolean isConnPoor) { }
    
	@Override
    public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType aNewConnectionType) { }
	
    @Override
    public void onWiredHeadsetStateChanged(boolean newState) { }
    
    @Override
    public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState status) { }

	/**
	 * Long press lets the user pick the SIP account for a call or video call when more than one is
	 * active. Returning true consumes the press even when no chooser opens; other actions return
	 * false, leaving the press unconsumed.
	 */
	@Override
	public boolean onLongClick(View v) {

        Integer position = (Integer) v.getTag();
        
        CallLogEntry entry = mCommLogEntries.get(position);
        
        int action = entry.action;
        String number = entry.number;
        String name = entry.name;
		
        switch (action) {
        
            case CALL: {
                if (getAccountUICtrl().getNumberActiveAccounts(EAccountType.Sip) > 1) {
                    final IPhoneUIEvents phoneUiCtrl = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents();
                    
                    AccountChooserDialog accountDialog = new AccountChooserDialog(getMainActivity(),
                                                                                  getAccountUICtrl(),
                                                                                  EAccountType.Sip,
                                                                                  new IAccountChooserDialogCallback() {
                                                           
                                                           @Override
                                                           public void onAccountChosen(String aNickname) {
                                                              // The chosen account is used only for a number that
                                                              // passes the user-name or phone-number check;
                                                              // otherwise a toast reports the number as incorrect.
                                                              if(Validator.isValidUserName(number) || Validator.isValidPhoneNumber(number)) {
                                                                  if (! phoneUiCtrl.call(number, aNickname)) {
                                                                      BriaError lBriaError = phoneUiCtrl.getLastError();
                                                                      StatusMessage lStatMsg = new StatusMessage(lBriaError, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);                                          
                                                                      getMainActivity().getUIController().getStatusBarUICBase()
                                                                              .getUICtrlEvents().sendNewMsg(lStatMsg);
                                                                  }  
                                                              }
                                                              else 
                                                                  CustomToast.makeCustText(getMainActivity(), R.string.tDialNumberIncorrect1, Toast.LENGTH_LONG).show();
                                                           }
                                                     });
                    
                   accountDialog.show();
                }
                return true;
            }

            case VIDEOCALL: {
                if (getAccountUICtrl().getNumberActiveAccounts(EAccountType.Sip) > 1) {
                    final IPhoneUIEvents phoneUiCtrl = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents();
                    
                    AccountChooserDialog accountDialog = new AccountChooserDialog(getMainActivity(),
                                                                                  getAccountUICtrl(),
                                                                                  EAccountType.Sip,
                                                                                  new IAccountChooserDialogCallback() {
                                                           
                                                           @Override
                                                           public void onAccountChosen(String aNickname) {
                                                              // Same checks as the voice path, but the call goes
                                                              // out as video.
                                                              if(Validator.isValidUserName(number) || Validator.isValidPhoneNumber(number)) {
                                                                  if (! phoneUiCtrl.callVideo(number, aNickname)) {
                                                                      BriaError lBriaError = phoneUiCtrl.getLastError();
                                                                      StatusMessage lStatMsg = new StatusMessage(lBriaError, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);                                          
                                                                      getMainActivity().getUIController().getStatusBarUICBase()
                                                                              .getUICtrlEvents().sendNewMsg(lStatMsg);
                                                                  }  
                                                              }
                                                              else 
                                                                  CustomToast.makeCustText(getMainActivity(), R.string.tDialNumberIncorrect1, Toast.LENGTH_LONG).show();
                                                           }
                                                     });
                    
                   accountDialog.show();
                }
                return true;
            }
            
            default:
                return false;
        }        
	}

	// Contact event of the newer contacts UI controller that this screen does not react to.
	@Override
	public void onContactDeleted() {
	}
}
