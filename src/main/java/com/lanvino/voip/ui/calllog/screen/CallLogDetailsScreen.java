/*
 * Shows the details of one call log record and turns it into a list of action buttons. On start
 * and on refresh, the record is read from the call log controller and its Genband key is resolved.
 * initData then finds a contact, fills the header views and rebuilds mCallLogEntries, which
 * updateButtons maps onto at most seven fixed buttons. Clicks and long clicks read the entry index
 * from the button tag and act on it: calls, transfer, recordings, SMS or IM. The add, update and
 * view contact toolbar items follow flags set by initData. Observers attached in onStart and
 * removed in onStop rebuild the screen when logs, contacts or presence change.
 */
package com.lanvino.voip.ui.calllog.screen;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenState;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.local.LocalCallLogController.ECallLogFilterType;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents.EPhoneState;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.coloring.ColoringHelper.EColoringMode;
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
import com.lanvino.voip.ui.base.ScreenManager;
import com.lanvino.voip.ui.calllog.AbstractCallLogScreen;
import com.lanvino.voip.ui.calllog.CallLogEntry;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen.ContactViewScreenType;
import com.lanvino.voip.ui.contacts.all.ContactEditScreen.ContactEditScreenType;
import com.lanvino.voip.ui.contacts.all.ContactsAddToExisting;
import com.lanvino.voip.ui.contacts.base.interfaces.IContactsAddToExistingCallback;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.dialogs.accountselect.AccountSelectDialog;
import com.lanvino.voip.ui.dialogs.accountselect.IAccountSelectDialogObserver;
import com.lanvino.voip.ui.im.conversation.ImConversationScreen;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.calllog.ICallLogUiCtrlObserver;
import com.lanvino.voip.uicontroller.commlog.CommLogs;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.presence.IPresenceUIObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiControllerObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage.EStatusMsgCategory;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage.EStatusMsgType;
import com.solmetro.gd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click and long-click listener for every action button and as an observer of the call
 * log, contact, presence and status bar controllers. The observer links exist only between onStart
 * and onStop.
 */
public class CallLogDetailsScreen extends AbstractCallLogScreen
                                  implements OnClickListener, OnLongClickListener,
                                             IPermissionCallback, IContactsAddToExistingCallback,
                                             ICallLogUiCtrlObserver, IContactsUICtrlObserver,
                                             IPresenceUIObserver, INotificationsUiControllerObserver
{
	public static final String LOG_TAG = CallLogDetailsScreen.class.getCanonicalName();

	/**
	 * Action codes stored in CallLogEntry.action. onClick and onLongClick switch on them, and
	 * showHideRcsFeatures compares against CALL, VIDEOCALL, SEND_IM and FILE_SHARE, so every value
	 * must stay distinct.
	 */
	private static final int DELETE_CALL_RECORDING = 8;

	private static final int CALL 					= 1;
	private static final int TRANSFER 				= 5;
	private static final int VIDEOCALL 				= 6;
	private static final int REFRESH 				= 11;
	private static final int CALL_RECORDING 		= 7;
	private static final int SEND_SMS				= 9;
	private static final int SEND_IM				= 10;
	private static final int FILE_SHARE         	= 12;
	
	/**
	 * Action entries for the current record, in display order. The entry at index i is bound to
	 * mButtons[i], and the click handlers find it again through the button's tag, so the list and
	 * the buttons must be rebuilt together.
	 */
	private List<CallLogEntry> mCallLogEntries = new ArrayList<CallLogEntry>();
	private CallLogDataObject mCallLogDataObject;
	private Dialog mDialog;
	private ImageView mContactImage;
	/**
	 * Button ids in on-screen order. The length of this array (seven) sets mMaxButtonsCnt, and
	 * mButtons and mViewsToUpdate are sized and indexed to match it.
	 */
	private int[] mButtonIds = 
	{
			R.id.btn1_CallLogDetails,
			R.id.btn2_CallLogDetails,
			R.id.btn3_CallLogDetails,
			R.id.btn4_CallLogDetails,
			R.id.btn5_CallLogDetails,
			R.id.btn6_CallLogDetails,
			R.id.btn7_CallLogDetails    
	};
	
	/**
	 * Filled in the constructor from mButtonIds, at the same index.
	 */
	private Button[] mButtons = 
	{
			null, null, null, null, null, null, null
	};
	
	/**
	 * Container views for each button, at the same index as mButtons. updateButtons shows and
	 * hides these containers rather than the buttons themselves.
	 */
	private View[] mViewsToUpdate = 
	{
			null, null, null, null, null, null, null
	};
	
	/**
	 * initData indexes this array and mResIdsCallLogTypeString directly by the record's call
	 * status. The two arrays must keep the same length and order, and the status must be 0, 1 or
	 * 2.
	 */
	private int [] mResIdsOfCallLogTypeIcon =
	{
			R.drawable.cl_call_incoming,
			R.drawable.cl_call_outgoing,
			R.drawable.cl_call_missed
	};
	
	private int [] mResIdsCallLogTypeString =
	{
			com.google.android.gms.R.string.comm_log_incoming_call,
			com.google.android.gms.R.string.comm_log_outgoing_call,
			com.google.android.gms.R.string.comm_log_missed_call
	};

	private TextView          mCallType;
	private ImageView         mCallTypeIcon;
	private TextView          mCallTime;
	private TextView          mCallDuration;
	private ImageView         mContactPresenceImage;
	private TextView		  mTvBasicName;
	private TextView		  mTvBasicCompany;
	private TextView		  mCallForward;
	private TextView		  mAccountInfo;

	/**
	 * Avatar shown when no contact photo is found; it is loaded once in the constructor.
	 */
	private Drawable 		  mDefaultPhoto;
	/**
	 * Account name of the current record. initData sets it on every rebuild, and the click
	 * handlers and showHideRcsFeatures read it afterwards.
	 */
	private String 	 	 	  mAccountName;

	private IUIController mUiCtrl;
	private IImUICtrlEvents mImUiCtrl;
	private IBuddyUICtrlEvents mBuddyUiCtrl;
	private IImageUICtrlActions mImageUICtrl;
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	
	/**
	 * Number of physical action buttons. updateButtons never shows more entries than this.
	 */
	private final int mMaxButtonsCnt;

	/**
	 * These three flags are set by initData and read by onPrepareOptionsMenu. A toolbar rebuild
	 * (reloadToolbar) is needed for the menu to follow a change.
	 */
	private boolean mIsViewContactVisible = false;
	private boolean mIsUpdateExistingContactVisible = false;
	private boolean mIsAddContactVisible = false;
	/**
	 * Wait dialog shown for Genband call codes 100 and 101. It is kept so that a repeated press
	 * replaces it and a new status message closes it.
	 */
	private AlertDialog mGBAlertDialog = null;
	
	

	/**
	 * Resolves the controller handles and every view from the screen layout once. Later methods
	 * then use the fields without looking anything up again.
	 */
	public CallLogDetailsScreen(MainActivity aActivity)
	{
		super(aActivity);
		
		mUiCtrl = getMainActivity().getUIController();	
		mImUiCtrl = mUiCtrl.getImUICBase().getUICtrlEvents();
        mBuddyUiCtrl = mUiCtrl.getBuddyUICBase().getUICtrlEvents();
        mImageUICtrl = mUiCtrl.getImageUICBase().getUICtrlEvents();
        mSettingsUiCtrl = mUiCtrl.getSettingsUICBase().getUICtrlEvents();
		mMaxButtonsCnt = mButtonIds.length;

		mCallType = (TextView)getScreenLayout().findViewById(R.id.tvCallLogDetailType_CallLogDetails);
		mCallTypeIcon = (ImageView)getScreenLayout().findViewById(R.id.ivCallLogType_CallLogDetails);
		mCallTime = (TextView)getScreenLayout().findViewById(R.id.tvTimeOfTheCall_CallLogDetails);
		mCallDuration = (TextView)getScreenLayout().findViewById(R.id.tvCallDuration_CallLogDetails);
		mContactImage = (ImageView)getScreenLayout().findViewById(R.id.ivContactImage_CallLogDetails);
		mContactPresenceImage = (ImageView)getScreenLayout().findViewById(R.id.ivContactPresence_CallLogDetails);
		mTvBasicName = (TextView) getScreenLayout().findViewById(R.id.ivBasicName_CallLogDetails);
		mTvBasicCompany = (TextView) getScreenLayout().findViewById(R.id.ivBasicCompany_CallLogDetails);
		mCallForward = (TextView) getScreenLayout().findViewById(R.id.tvCallLog_ForwardCallInfo);
		mAccountInfo = (TextView) getScreenLayout().findViewById(R.id.tvCallLog_AccountCallInfo);
		
		// Buttons are matched to ids by index, which is what lets button i show entry i.
		for (int buttonIndex = 0; buttonIndex < mButtonIds.length; buttonIndex++) 
		{
			mButtons[buttonIndex] = (Button) getScreenLayout().findViewById(mButtonIds[buttonIndex]);
		}
		
		int[] viewIds = {
				R.id.llButtonAndDivider_1,
				R.id.llButtonAndDivider_2,
				R.id.llButtonAndDivider_3,
				R.id.llButtonAndDivider_4,
				R.id.llButtonAndDivider_5,
				R.id.llButtonAndDivider_6,
				R.id.llButtonAndDivider_7,
		};
			
		for (int buttonIndex = 0; buttonIndex < viewIds.length; buttonIndex++) 
		{
			mViewsToUpdate[buttonIndex] = getScreenLayout().findViewById(viewIds[buttonIndex]);
		}
		
		mDefaultPhoto = getMainActivity().getResources().getDrawable(R.drawable.default_avatar);
		mToolbarLeft.setTitle(com.google.android.gms.R.string.tCallDetails);
	}	
	/**
	 * Appends a domain when the number has no '@': the record's remote host if it is set,
	 * otherwise the account domain. Example: "1001" with remote host "h" becomes "1001@h". A
	 * number that already contains '@' is returned unchanged. mCallLogDataObject must be set.
	 */
	private String addAtDomainToNumber(String number) {
		if (!number.contains("@")){
			if (!TextUtils.isEmpty(mCallLogDataObject.getRemoteHost()))
				number += "@" + mCallLogDataObject.getRemoteHost();
			else
				number += "@" + mCallLogDataObject.getAccountDomain();
		}
		return number;
	}
	/**
	 * Does nothing unless Genband is enabled. It looks up Genband contacts by the record's number
	 * and stores the first match's name as the record's Genband key, or an empty key when nothing
	 * matches. Later code reads an empty key as "no Genband friend".
	 */
	private void checkGenbandFriends()
	{
		if (mSettingsUiCtrl.genbandEnabled())
		{
			IGenbandContactUICtrlEvents genbandCtrl = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();
			List<GenbandContactDataObject> result = genbandCtrl.getContactByNumber(mCallLogDataObject.getNumber(), mCallLogDataObject.getAccount());
			if (result == null || result.isEmpty())
			{
				Account acc = getAccountUICtrl().getAccount(mCallLogDataObject.getAccount());
				if (acc != null)
				{
					String number = mCallLogDataObject.getNumber();
					// The retry uses the other form of the number. "1001@h" is retried as "1001",
					// and "1001" is retried as "1001@" plus the account's Domain setting. The
					// retry is skipped when the record's account cannot be found.
					if (number.contains("@"))
						number = number.substring(0, number.indexOf("@"));
					else
						number = String.format("%s@%s", number, acc.getStr(EAccSetting.Domain));
					
					result = genbandCtrl.getContactByNumber(number, mCallLogDataObject.getAccount());
				}
			}
			if (result != null && !result.isEmpty())					
				mCallLogDataObject.setGenbandKey(result.get(0).getName());
			else
				mCallLogDataObject.setGenbandKey("");
		}
	}
	/**
	 * Builds mDialog for use when single-touch calling is off, but does not show it; callers show
	 * it afterwards. The label text may drop or add a domain, depending on ShowUriDomain. The main
	 * button dials the record's number plus remote host, while the prefix button dials the label
	 * text.
	 */
	private void createDialog(final String aNumber, final String aAccountName, final boolean aIsVideoCall) 
	{
		mDialog = new Dialog(getMainActivity());
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.call_log_actions_dialog);

		boolean showUriDomain = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ShowUriDomain);
		String number = aNumber;
		// With ShowUriDomain off, the label drops everything from the first '@' onward. An '@' at
		// index 0 is kept, because the index must be above zero.
		if(aNumber != null && showUriDomain == false)
		{
			int at = aNumber.indexOf("@");
			if(at > 0){				
				number = aNumber.subSequence(0, at).toString(); 
			}
		}
		// With ShowUriDomain on and no '@' in the number, the account name is appended as the
		// domain. Example: "1001" with account "acc" is shown as "1001@acc".
		if(showUriDomain == true && aNumber != null && aNumber.contains("@")==false)
		{
			number = aNumber + "@" + aAccountName;
		}

		String aNumberComplete;
		// The dial target comes from the record, not from aNumber. It is the number alone, or the
		// number plus "@" and the remote host when a host is known.
		if (TextUtils.isEmpty(mCallLogDataObject.getRemoteHost()))
		{
			aNumberComplete = mCallLogDataObject.getNumber(); 
		}
		else
		{
			aNumberComplete = mCallLogDataObject.getNumber() + "@" + mCallLogDataObject.getRemoteHost();
		}
		
		TextView startCallButton;
		
		// Voice mode hides the video row. When prefix calling is enabled it also shows the prefix
		// row and its divider, and gives that row its own listener. Video mode hides the plain
		// call row instead.
		if (!aIsVideoCall)
		{		
			startCallButton = (TextView)mDialog.findViewById(R.id.call_log_action_call_number);
			startCallButton.setText(LocalString.getStr(com.google.android.gms.R.string.tCallNumber)+ " "+number);
	
			mDialog.findViewById(R.id.call_log_action_video).setVisibility(View.GONE);
	
			if(mSettingsUiCtrl.prefixCallingEnabled())
			{
				mDialog.findViewById(R.id.call_log_action_prefixCall).setVisibility(View.VISIBLE);
				mDialog.findViewById(R.id.call_log_action_divider_last).setVisibility(View.VISIBLE);
				TextView bv = (TextView) mDialog.findViewById(R.id.call_log_action_prefixCall_number);
				bv.setText(LocalString.getStr(com.google.android.gms.R.string.tPrefixCall)+ " "+number);
				final String lNumber = number;
				// If the prefix call fails, the phone controller's last error is posted to the
				// status bar. The dialog is dismissed in either case.
				bv.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						IUIController lUiCtrl = getMainActivity().getUIController();
						if (lUiCtrl.getPhoneUICBase().getUICtrlEvents().prefixCall(lNumber, aAccountName, null)==false)
						{
							BriaError error = lUiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
							lUiCtrl.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(error, EStatusMsgCategory.OTHER_CATEGORY));
						}
						if((mDialog!=null) && mDialog.isShowing())
						{
							getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
						}
					}
				}
				);
			}
		}
		else
		{
			startCallButton = (TextView)mDialog.findViewById(R.id.call_log_action_video_number);
			startCallButton.setText(LocalString.getStr(com.google.android.gms.R.string.tVideoNumber)+ " "+number);
			mDialog.findViewById(R.id.call_log_action_call).setVisibility(View.GONE);
		}

		final String numberComplete = aNumberComplete;

		startCallButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				IUIController lUiCtrl = getMainActivity().getUIController();
				// Calls callVideo or call according to the mode. A false result posts the phone
				// controller's last error to the status bar. The dialog is then dismissed through
				// the dialog controller, whether or not the call started.
				if(	(aIsVideoCall &&  
						lUiCtrl.getPhoneUICBase().getUICtrlEvents().callVideo(numberComplete, aAccountName)==true
					)||
					(!aIsVideoCall &&  
							lUiCtrl.getPhoneUICBase().getUICtrlEvents().call(numberComplete, aAccountName)==true
					)
				)
				{
					//ok
				} else { 
					BriaError error = lUiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
					lUiCtrl.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(error, EStatusMsgCategory.OTHER_CATEGORY));
				}

				if((mDialog!=null) && mDialog.isShowing())
				{
					getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
				}
			}
		}
		);
	}
	/**
	 * Sends a view-contact analytics event chosen by the current call log filter. Filters other
	 * than ALL and MISSED send nothing.
	 */
	private void fillAnalytics()
	{
		ECallLogFilterType filter = getCallLogUiCtrl().getCallLogFilterType();
		
		switch (filter)
		{
			case ALL:
				sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_All_ViewContact);
				break;
			case MISSED:
				sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_Missed_ViewContact);
				break;
			default:
				break;
		}
	}
	/**
	 * Splits the seconds into whole minutes and leftover seconds, and picks the singular or plural
	 * string for each by whether the value is at most 1. Example: 125 gives 2 minutes and 5
	 * seconds, both plural. 59 gives 0 minutes (singular string) and 59 seconds. Zero always takes
	 * the singular string.
	 */
	private String formatDuration(long seconds)
	{
		long minutes = 0;
		if(seconds >= 60)
		{	minutes = seconds / 60;
			seconds = seconds - minutes * 60;
		}
		String m =  getMainActivity().getString(minutes <= 1 ? com.google.android.gms.R.string.logMinuteSingle : com.google.android.gms.R.string.logMinutePlural, minutes);
		String s =  getMainActivity().getString(seconds <= 1 ? com.google.android.gms.R.string.logSecondSingle : com.google.android.gms.R.string.logSecondPlural, seconds);
		return  String.format("%s %s", m, s);
	}
	
	
	/**
	 * Resolves the contact info for a contact id, trying in order: a local contact when the id is
	 * 0 or more; a Genband friend by stored key when Genband is on; the first XMPP buddy when the
	 * id is -5. Anything else returns null. The Genband key is filled first when it is empty, so
	 * the Genband branch can match.
	 */
	private ContactFullInfo getFullContactsData(int contactId)
	{
		if (TextUtils.isEmpty(mCallLogDataObject.getGenbandKey()))
			checkGenbandFriends();
		
		
		ContactFullInfo fPhoneContactSource;
		
		if (contactId > -1)
		{ // normal contact
			fPhoneContactSource = getContactUICtrl().getFullContactData(contactId);
		}
		else if (mSettingsUiCtrl.genbandEnabled() && !TextUtils.isEmpty(mCallLogDataObject.getGenbandKey()))
		{ // genband friend
			GenbandContactDataObject genbandFriend = getMainActivity().
															getUIController().
															getGenbandContactUICBase().
															getUICtrlEvents().
															getContactByNickname(mCallLogDataObject.getGenbandKey(), mCallLogDataObject.getAccount());
			fPhoneContactSource = genbandFriend != null 
									? GenbandContactDataConversion.getFriendsContactFullInfo(genbandFriend)
									: null;
		}
		else if (contactId == -5 )
		{ // possible buddy to view
			// Only the first buddy is used. A null first element also gives null.
			ArrayList<XmppBuddy> buddies =  mCallLogUICtrl.checkXMPPBuddiesOnly(mCallLogDataObject);
			if (buddies == null || buddies.isEmpty())
			{
				Log.d(LOG_TAG, "XmppBuddy list is empty for number: "+mCallLogDataObject.getNumber() + 
						", name: " + mCallLogDataObject.getName() + ", contactId: " +contactId);
				fPhoneContactSource = null;
			}
			else
			{
				XmppBuddy buddy = buddies.get(0);

				if(buddy != null)
				{
					fPhoneContactSource = mBuddyUiCtrl.getContactFromXmppBuddy(buddy);				
				}
				else
				{
					fPhoneContactSource = null;
				}
			}
		}
		else
		{	
			fPhoneContactSource = null;
		}
		
		return fPhoneContactSource;
	}
	
	/**
	 * Prepares a new contact that holds only the record's number and remote name, then opens the
	 * contact edit screen in Genband or normal mode. The number passes through three steps: the
	 * domain is added, anything after the first ':' is cut off, and the domain is removed again
	 * when RemoveFullyQualifiedNameFromContacts is set.
	 */
	private void handleAddContact()
	{
		String aNumber = addAtDomainToNumber(mCallLogDataObject.getNumber());
		
		// Example: "1001" with host "h:5060" becomes "1001@h:5060", then "1001@h", and finally
		// "1001" when the setting is on.
		if(aNumber.contains(":"))
		{
			String addressPort[] = aNumber.split(":");
			aNumber = addressPort[0];
		}

		boolean removeFullyQualifiedName = mSettingsUiCtrl.getBool(ESetting.RemoveFullyQualifiedNameFromContacts);					
		if(aNumber.contains("@") && removeFullyQualifiedName)
		{
			aNumber = Utils.getPartBeforeAtSign(aNumber);
		}
		
		PhoneNumber phoneNumber = new PhoneNumber();
		phoneNumber.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
		// Non-numeric numbers get the softphone subtype when HaveSoftphoneType is set. Everything
		// else is stored as a mobile number. onExistingContactSelected uses the same rule.
		if(!Validator.isNumeric(aNumber) && mSettingsUiCtrl.getBool(ESetting.HaveSoftphoneType))
		{
			phoneNumber.setSubType(ContactFullInfo.SOFTPHONE_SUBTYPE);
		}
		else
		{
			phoneNumber.setSubType(Phone.TYPE_MOBILE);
		}

		phoneNumber.setNumber(aNumber);				
		ContactFullInfo contactFullInfo = new ContactFullInfo();				
		contactFullInfo.getPhones().add(phoneNumber);
		contactFullInfo.setDisplayName(mCallLogDataObject.getRemoteName());
	
		getContactUICtrl().setContactForScreens(contactFullInfo);
		ContactEditScreenType screenType = mSettingsUiCtrl.genbandEnabled() ? ContactEditScreenType.GENBAND : ContactEditScreenType.NORMAL;
		getContactUICtrl().setContactType(screenType);
		ScreenKey screenKey = new ScreenKey(EScreen.ContactEditScreen.getScreenID(), screenType);
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKey, true);			
	}
	/**
	 * Assigned by handleDeleteCallRecording to its confirmation dialog, so that onStop can dismiss
	 * it while it is showing.
	 */
	AlertDialog mDeleteCallLogDialog;
	/**
	 * Asks for confirmation. On yes, deletes the record together with its recording file and
	 * status, clears the call log back stack, and shows the call log main screen. The record is
	 * read again when yes is pressed, so a null record at that moment shows a failure toast
	 * instead.
	 */
	private void handleDeleteCallLog()
	{
		final ScreenManager screenManager = getMainActivity().getScreenManager();

		AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
		builder.setMessage(com.google.android.gms.R.string.tAreYouSureToDeleteCallLog)
		.setCancelable(true)
		.setPositiveButton(com.google.android.gms.R.string.tYes, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				if (mCallLogDataObject != null) 
				{
					mCallLogUICtrl.deleteLog(mCallLogDataObject.getId(), mCallLogDataObject.getRecordingFile(), mCallLogDataObject.getCallStatus());
					Log.d(LOG_TAG, "Deleted call log!");
					// Clearing the group's back stack before showing the main screen means the
					// history no longer holds this deleted record's details screen.
					screenManager.getScreenBackStack(EScreenGroup.CallLog).clear();
					screenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.CallLogMainScreen, false);
				}
				else
				{
					CustomToast.makeCustText(getMainActivity(), getMainActivity().getString(com.google.android.gms.R.string.tFailedToDeleteRecording), Toast.LENGTH_LONG).show();
					Log.w(LOG_TAG, "App went to background, cannot delete call log.");
				}
			}
		})
		.setNegativeButton(com.google.android.gms.R.string.tNo, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
			}
		});
		
		AlertDialog alert = builder.create();
		getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(alert);
	}
	
	/**
	 * Returns at once when the recording file is already gone. Otherwise it confirms, then asks
	 * the call log controller to delete the file. On success it calls initData, and the play and
	 * delete entries drop out because initData only builds them while the file exists. A failed
	 * delete, or a null record at confirm time, shows a toast.
	 */
	private void handleDeleteCallRecording()
	{
		final String recFileName = mCallLogDataObject.getRecordingFile();
		if (!RecordingUtils.fileExists(recFileName))
		{
			Log.e(LOG_TAG,"User pressed delete recording and recording file does not exist");
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
		builder.setMessage(com.google.android.gms.R.string.tAreYouSureToDeleteCallRecording).setCancelable(true)
					.setPositiveButton(com.google.android.gms.R.string.tYes, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							if (mCallLogDataObject != null) 
							{
								if (getCallLogUiCtrl().deleteRecordingFile(mCallLogDataObject.getId(), recFileName))
								{
									Log.d(LOG_TAG, "Deleted call recording file.");
									initData();
								}
								else
								{
		        		        	CustomToast.makeCustText(getMainActivity(), getMainActivity().getString(com.google.android.gms.R.string.tFailedToDeleteRecording), Toast.LENGTH_LONG).show();
									Log.w(LOG_TAG, "Cannot delete recording file.");
								}
							}
							else
							{
	        		        	CustomToast.makeCustText(getMainActivity(), getMainActivity().getString(com.google.android.gms.R.string.tFailedToDeleteRecording), Toast.LENGTH_LONG).show();
							}
						}
					})
					.setNegativeButton(com.google.android.gms.R.string.tNo, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							dialog.cancel();
						}
					});
        mDeleteCallLogDialog = builder.create();				
		getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mDeleteCallLogDialog);

	}	
	private void handlePlayCallRecording(String recFileName)
	{
		if (getPhoneUICtrl().getCallCount()==0)
		{			
			Intent intent = new Intent();  
			intent.setAction(android.content.Intent.ACTION_VIEW);  
			
			if ((!RecordingUtils.fileExists(recFileName)))
			{
				Log.e(LOG_TAG,"User pressed play recording and recording file does not exist");
				return;
			}							

			File file = Factories.getIOFactory().newFile(RecordingUtils.getAbsolutePath(recFileName));
			intent.setDataAndType(Uri.fromFile(file), "audio/*");
	        Log.d(LOG_TAG,"Uri.fromFile(file)=="+Uri.fromFile(file));
			getMainActivity().startActivity(Intent.createChooser(intent,LocalString.getStr(com.google.android.gms.R.string.tIntentChooserTitle)));
		}	
		else
		{
        	CustomToast.makeCustText(getMainActivity(), getMainActivity().getString(com.google.android.gms.R.string.tCannotPlayRecordingDuringCall), Toast.LENGTH_LONG).show();
			Log.w(LOG_TAG, "Call in progress, cannot play recording during a call.");
		}
	}

	private void handleUpdateToExisting()
	{
		String numberToSave = null;
		ContactsAddToExisting dialog = null;
		
		try
		{
			String contactRawNumber = mCallLogDataObject.getNumber();
			String contactHost;
			
			if (TextUtils.isEmpty(mCallLogDataObject.getRemoteHost()))
			{
				contactHost = "";
				numberToSave = contactRawNumber;
			}
			else
			{
				contactHost = mCallLogDataObject.getRemoteHost();
				numberToSave = contactRawNumber + "@" + contactHost;
			}
			
			boolean removeQualifiedName = mSettingsUiCtrl.getBool(ESetting.RemoveFullyQualifiedNameFromContacts);			
			if (numberToSave.contains("@") && removeQualifiedName)
			{	
				String name = Utils.getPartBeforeAtSign(numberToSave);
				numberToSave = name;
			}
	
			// API level 10 and below get the v10 dialog style; higher levels pass 0.
			int theme = Utils.getApiLevel()<=10? R.style.CustomDialog_v10 :0;
			
			dialog = new ContactsAddToExisting(getMainActivity(), this, numberToSave, theme);
			mUiCtrl.getDialogUICBase().getUICtrlEvents().show(dialog, true);
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG, "caught exception #01");
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Finds the contact behind the record and opens its view screen. It tries a local contact by
	 * id, then a Genband friend by key, then, for id -1 only, the first match from
	 * checkGenericOnly. For id -5 it also hands the first XMPP buddy to the buddy controller and
	 * opens the vCard screen, returning early if there is no buddy.
	 */
	private void handleViewContact()
	{
		int contactId = mCallLogDataObject.getContactId();
		ContactFullInfo fPhoneContactSource = null;
		
		if (contactId > -1)
		{
			fPhoneContactSource = getContactUICtrl().getFullContactData(contactId);
		}
		else
		{
			if (mSettingsUiCtrl.genbandEnabled() && !TextUtils.isEmpty(mCallLogDataObject.getGenbandKey()))
			{
				GenbandContactDataObject result = getMainActivity().
						getUIController().
						getGenbandContactUICBase().
						getUICtrlEvents().
						getContactByNickname(mCallLogDataObject.getGenbandKey(), mCallLogDataObject.getAccount());
				fPhoneContactSource = result != null ? GenbandContactDataConversion.getFriendsContactFullInfo(result) : null;
			}
		}
		
		
		boolean isContactXMPP = contactId == -5;
		
		// Only id -1 triggers the generic lookup. Other negative ids keep whatever the Genband
		// step found.
		if (contactId == -1)
		{
			// check generic case, which was used from search or some other 'non normal' case of call log 
			ArrayList<ContactIDPhoneNumberPair> contacts = mCallLogUICtrl.checkGenericOnly(mCallLogDataObject);			
			if(!contacts.isEmpty())
			{
				contactId = contacts.get(0).id;
				fPhoneContactSource = getContactUICtrl().getFullContactData(contactId);
			}
		}
		
		if(fPhoneContactSource != null)
		{
			getContactUICtrl().setContactForScreens(fPhoneContactSource);
			// The view screen variant follows the Genband setting, not where the contact came
			// from.
			ContactViewScreenType screenType = mSettingsUiCtrl.genbandEnabled() ? ContactViewScreenType.Genband : ContactViewScreenType.Regular;
			ScreenKey screenKey = new ScreenKey(EScreen.ViewContacts.getScreenID(), screenType );				
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKey);
		}
		
		if(isContactXMPP)
		{
			getContactUICtrl().setContactForScreens(fPhoneContactSource);
			
			ArrayList<XmppBuddy> buddies = mCallLogUICtrl.checkXMPPBuddiesOnly(mCallLogDataObject);
			if (buddies == null || buddies.isEmpty())
				return;
			XmppBuddy buddy = buddies.get(0);

			mBuddyUiCtrl.setBuddyForDisplay(buddy);
			ScreenKey screenKey = new ScreenKey(EScreen.eViewVCard.getScreenID());
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKey);
		}
	}
	
	/**
	 * Copies the selected record from the call log controller into mCallLogDataObject. Returns
	 * false, with a log line, when the controller has no record.
	 */
	private boolean initializeCallLog() 
	{
		boolean callHasData = true;
		
		mCallLogDataObject = mCallLogUICtrl.getCallLogDataObject();
		
		if (mCallLogDataObject == null)
		{
			Log.e(LOG_TAG, "mCallLogDataObject is null");
			callHasData = false;
		}
		
		return callHasData;
	}

	/**
	 * Rebuilds the toolbar menu. It invalidates the activity's option menus, recolours injected
	 * views, clears mToolbarLeft's menu, and replays the activity's create and prepare callbacks
	 * on it; that replay is how onPrepareOptionsMenu's flags reach the toolbar. Does nothing when
	 * there is no activity.
	 */
	private void reloadToolbar()
	{
		if(getMainActivity() != null)
		{
			getMainActivity().invalidateOptionsMenu();
			getMainActivity().supportInvalidateOptionsMenu();
			recolorAllInjected();
			mToolbarLeft.getMenu().clear();
			getMainActivity().onCreateOptionsMenu(mToolbarLeft.getMenu());
			getMainActivity().onPrepareOptionsMenu(mToolbarLeft.getMenu());
		}
	}
	
	/**
	 * Runs only when the RCS feature is on, and recomputes each entry's icon and rcsCapable flag.
	 * The number is cut to the part before '@' and its local contact id is looked up. The account
	 * is the one named by mAccountName, or the primary account when that name is blank. An entry
	 * gets its RCS icon only when both the contact-level check and its specific capability check
	 * pass; otherwise the plain icon is set.
	 */
	private void showHideRcsFeatures()
	{
		if(mFeatureRcs == false)
		{
			return;
		}
		
		
		String number = null;
		Account acc = null;
		int contactId = 0;
		boolean isContactPresent = false;
		boolean isAccRcs = false;
		
		if(mCallLogDataObject != null)
		{
			number = mCallLogDataObject.getNumber();
			isContactPresent = true;
		}
		
		if(isContactPresent)
		{
			if(number != null && number.contains("@"))
			{
				number = number.substring(0, number.indexOf("@"));
			}
			
			contactId = -1;
			if (number != null)
			{
				contactId = getContactUICtrl().getContactIdByNumber(number);
			}
		
			if(mAccountName == null || mAccountName.trim().isEmpty())
			{
				acc = getAccountUICtrl().getPrimaryAccount();
			}
			else
			{
				acc = getAccountUICtrl().getAccount(mAccountName);
			}
			
			isAccRcs = acc != null && getContactUICtrl().isContactRcsCapable(contactId, acc.getStr(EAccSetting.Nickname));
		}
		
		for(CallLogEntry logEntry:mCallLogEntries)
		{
			// The flag is cleared first, so an entry that loses RCS capability goes back into
			// brand tinting in mapColoringViews.
			logEntry.rcsCapable = false;
			
			if(logEntry.action == CALL)
			{
				// Without an account, call and video entries keep whatever icon they already have.
				if(acc != null)
				{
					boolean containsCap = getContactUICtrl().checkRcsCapability(number, acc.getStr(EAccSetting.Nickname), ERcsCapability.IPVoiceCall);
					
					 if(isAccRcs && containsCap )
					{
						logEntry.icon = R.drawable.rcs_cap_call;
						logEntry.rcsCapable = true;
					}
					else
					{
						logEntry.icon = R.drawable.btn_call__comm_log_details;
					}
				}
			}
			else if(logEntry.action == VIDEOCALL)
			{
				if(acc != null)
				{
					boolean containsCap = getContactUICtrl().checkRcsCapability(number, acc.getStr(EAccSetting.Nickname), ERcsCapability.IPVideoCall);
					
					if(isAccRcs && containsCap)
					{
						logEntry.icon = R.drawable.rcs_cap_videocall;
						logEntry.rcsCapable = true;
					}
					else
					{
						logEntry.icon = R.drawable.btn_camera_comm_log_details;
					}
				}
			}
			else if(logEntry.action == SEND_IM)
			{
				Buddy buddy = null;
				if(acc != null)
				{
					// The buddy is looked up as number@account Domain under mAccountName. When no
					// buddy is found, the IM entry keeps its icon.
					String buddyId = number + "@" + acc.getStr(EAccSetting.Domain);
					buddy = mBuddyUiCtrl.getBuddy(buddyId, mAccountName);
				}
				
				if(buddy != null)
				{
					if(isAccRcs && mBuddyUiCtrl.checkBuddyRcsCapability(buddy, ERcsCapability.Chat))
					{
						logEntry.icon = R.drawable.rcs_cap_im;
						logEntry.rcsCapable = true;
					}
					else
					{
						logEntry.icon = R.drawable.btn_im_comm_log_details;
					}
				}
			}
			else if(logEntry.action == FILE_SHARE)
			{
				// File share entries stay out of brand tinting whatever the checks say.
				logEntry.rcsCapable = true;	
			}
		}
	}
	
	/**
	 * Refreshes RCS icons first. It then shows the first min(entries, seven) containers and hides
	 * the rest. Entry i's icon and text are bound to button i, and the button is tagged with i for
	 * the click handlers. Ends with recolorScreen so the new icons get tinted.
	 */
	private void updateButtons(List<CallLogEntry> aCallEntriesList)
	{
		showHideRcsFeatures();
		
		int visibleBtnsCnt = aCallEntriesList.size()<mMaxButtonsCnt? aCallEntriesList.size() : mMaxButtonsCnt;
		
		// make sure we handle all needed cases
		if(visibleBtnsCnt < aCallEntriesList.size())
		{
			Log.e(LOG_TAG, "unhendled case when there are more actions than buttons on CallLogDetailsScreen");
		}
		
		Log.d(LOG_TAG, "updateButtons - visibleBtnsCnt = "+visibleBtnsCnt);
			
		//make the rest of buttons invisible
		for (int btnIndex = visibleBtnsCnt; btnIndex < mButtons.length; btnIndex++) 
		{
			mViewsToUpdate[btnIndex].setVisibility(View.GONE);
		}

		boolean showUriDomain = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ShowUriDomain);
		
		for (int entryIndex = 0; entryIndex < visibleBtnsCnt; entryIndex++) 
		{
			Button button = mButtons[entryIndex];
			CallLogEntry callLogEntry = aCallEntriesList.get(entryIndex);

			mViewsToUpdate[entryIndex].setVisibility(View.VISIBLE);
			
			// The entry icon is placed on the right of the button text.
			button.setCompoundDrawablesWithIntrinsicBounds(0, 0, callLogEntry.icon, 0);
			button.setText(callLogEntry.text);
			button.setTypeface(null, Typeface.NORMAL);
		 	
			// Call and video labels are shortened. Without ShowUriDomain the text stops before the
			// first '@'; with it, the text stops before the first ';'. Example:
			// "1001@h;user=phone" shows "1001" without the setting and "1001@h" with it.
			if (callLogEntry.icon == R.drawable.btn_call__comm_log_details || 
					callLogEntry.icon == R.drawable.btn_camera_comm_log_details ||
					callLogEntry.icon == R.drawable.rcs_cap_call || 
					callLogEntry.icon == R.drawable.rcs_cap_videocall)
			{
				if(showUriDomain == false)
				{
					int at = callLogEntry.text.indexOf("@");
					if(at > 0){				
						button.setText(callLogEntry.text.subSequence(0, at).toString()); 
					}
				}
				else
				{
					int sem = callLogEntry.text.indexOf(";");
					if(sem > 0)
					{
						button.setText(callLogEntry.text.subSequence(0, sem));
					}
				}
			}
			
			// The tag is the index into mCallLogEntries that onClick and onLongClick read back.
			button.setTag(entryIndex);
			button.setOnClickListener(this);
			button.setOnLongClickListener(this);
		}
		
		recolorScreen();
	}
	
	// ****************************************** AScreen ******************************************
	
	@Override
	protected void onCreate() 
	{
		super.onCreate();
		
	}
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();		
	}
	
	@Override
	protected void mapColoringViews() 
	{
		super.mapColoringViews();
		
		// Indexes mButtonIds by entry position, stopping at the last button id. RCS-capable
		// entries are left out of the brand tint, so their RCS
		// icons keep their own colours.
		for (int btnIndex = 0; btnIndex < mCallLogEntries.size() && btnIndex < mButtonIds.length; btnIndex++) 
		{
			if(!mCallLogEntries.get(btnIndex).rcsCapable)
			{
				addColorViewMapping(mButtonIds[btnIndex], ESetting.ColorBrandTint, ESetting.ColorSelection, EColoringMode.IconOnly);
			}
		}
	}
	@Override
	protected int getLayoutResourceId() 
	{
		return R.layout.call_log_details_screen;
	}
	@Override
	public EScreen getScreen()
	{	
		return EScreen.CallLogDetailScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() 
	{
		return EScreenGroup.CallLog;
	}

	/**
	 * Nothing is saved; onStart reads the record again from the call log controller.
	 */
	@Override
	protected void onSaveScreenState(ScreenState state) 
	{}

	@Override
	protected void onRestoreScreenState(ScreenState state)
	{}
	/**
	 * Registers for log, contact, presence and status bar events, loads the selected record,
	 * resolves its Genband key, builds the screen, and hides the navigation screen. onStop undoes
	 * the registrations and shows the navigation screen again. initData uses the record without a
	 * null check, so a record must be selected before this screen starts.
	 */
	@Override
	protected void onStart() 
	{
		super.onStart();		
		mUiCtrl.getLogUICBase().getObservable().attachObserver(this);
		mUiCtrl.getContactsUICBase().getObservable().attachObserver(this);
		mUiCtrl.getPresenceUICBase().getObservable().attachObserver(this);
		mUiCtrl.getStatusBarUICBase().getObservable().attachObserver(this);
		Log.d(LOG_TAG, "showScreen()");
		initializeCallLog();
		checkGenbandFriends();
		
		initData();
		
		NavigationScreen naviScr = (NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		if(naviScr != null)
			naviScr.hideNavigationScreen();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		mUiCtrl.getLogUICBase().getObservable().detachObserver(this);
		mUiCtrl.getContactsUICBase().getObservable().detachObserver(this);
		mUiCtrl.getPresenceUICBase().getObservable().detachObserver(this);
		mUiCtrl.getStatusBarUICBase().getObservable().detachObserver(this);
		NavigationScreen naviScr = (NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		if(naviScr != null)
			naviScr.showNavigationScreen();
		
		// Closes a still-open delete-recording confirmation so it does not stay on screen after
		// this one stops.
		if (mDeleteCallLogDialog != null && mDeleteCallLogDialog.isShowing()) 
		{
			mDeleteCallLogDialog.dismiss();
		}
	}

	/**
	 * Contact items run at once when WRITE_CONTACTS is granted. Otherwise they request it with
	 * code 114 (add), 116 (view) or 115 (update), and onRequestPermissionsResult maps each code
	 * back to the same handler. Deleting the log needs no permission. Unknown items go to the
	 * superclass.
	 */
	@Override
	protected boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		
		if (item.getItemId() == R.id.miCallLogAddContact) 
		{
			if(PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS))
			{
				handleAddContact();
			}
			else
			{
				PermissionHandler.requestPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS, 
								114, 
									LocalString.getStr(com.google.android.gms.R.string.tPermissionContacts), this);
			}
		}
		else if (item.getItemId() == R.id.miCallLogViewContact) 
		{
			if(PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS))
			{
				handleViewContact();
			}
			else
			{
				PermissionHandler.requestPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS
								, 116, 
									LocalString.getStr(com.google.android.gms.R.string.tPermissionContacts), this);
			}
		}	
		else if (item.getItemId() == R.id.miCallLogUpdateToExistingContact) 
		{
			if(PermissionHandler.checkPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS))
			{
				handleUpdateToExisting();
				
				// Rebuilds the toolbar 500 ms after the picker is shown, through a Handler on the
				// current thread's looper.
				new Handler().postDelayed(new Runnable() 
                {	
					@Override
                	public void run() 
                	{
                		reloadToolbar();
                	}
                }, 500);	
			}
			else
			{
				PermissionHandler.requestPermission(getMainActivity(), Manifest.permission.WRITE_CONTACTS
								, 115, 
									LocalString.getStr(com.google.android.gms.R.string.tPermissionContacts), this);
			}
		}
		else if (item.getItemId() == R.id.miCallLogDeleteCallLog)
		{
			handleDeleteCallLog();
		}
		else
			handled = super.onOptionsItemSelected(item);

		return handled;		
	}
	
	/**
	 * Full reload: re-reads the record, refreshes its Genband key, rebuilds data and buttons,
	 * remaps tinting, recolours, and rebuilds the toolbar. onClick calls it after the IM and file
	 * share actions, and onContactListChanged posts it.
	 */
	@Override
	protected void onRefresh()
	{
		super.onRefresh();
		Log.d(LOG_TAG, "onRefresh()");
		initializeCallLog();
		checkGenbandFriends();
		
		initData();	
		// mapColoringViews depends on the rcsCapable flags that initData just set, so it must run
		// after initData.
		mapColoringViews();
		recolorScreen();
		reloadToolbar();
	}
	
	/**
	 * Rebuilds every view and the action list from mCallLogDataObject, which must not be null. It
	 * works out the dial string and a contact id and display name. It fills the photo, presence,
	 * duration, forwarding, account and time views, and sets the toolbar contact flags. Entries
	 * are appended in a fixed order: call, video, transfer, play and delete recording, SMS, IM,
	 * file share. Ends in updateButtons.
	 */
	protected void initData()
	{
		boolean preferredDialableDomainsOn = Controllers.get().settings.getBool(ESetting.ShowUriDomain);
		
		// A record is anonymous when it says so or when its number is "anonymous" in any letter
		// case. Anonymous records get no call, video, transfer, SMS or IM entries.
		final boolean isAnonymous = mCallLogDataObject.isAnonymous()
				|| mCallLogDataObject.getNumber().equalsIgnoreCase("anonymous");

		fillAnalytics();

		String number = mCallLogDataObject.getNumber();
		// userName is the part before '@', or the whole number when that part comes back empty.
		String userName = Utils.getPartBeforeAtSign(number);
		if (userName.isEmpty())
			userName = number;
		// The dial string is the bare user name, or with ShowUriDomain on, the number with a
		// domain added. If it still has no '@', it is formatted by the phone controller. Example:
		// "1001" with ShowUriDomain on and host "h" becomes "1001@h" and skips formatting.
		String numberWithHost = userName;
		if (preferredDialableDomainsOn)
			numberWithHost = addAtDomainToNumber(number);
		String metaswitchNumber = numberWithHost;
		if (!metaswitchNumber.contains("@"))
				metaswitchNumber = Controllers.get().phone.getFormattedNumber(metaswitchNumber, false);
		String sanitizedNumber = Validator.sanitizeNumber(userName);
		String name = sanitizedNumber;
		int contactId = mCallLogDataObject.getContactId();
		ContactFullInfo fPhoneContactSource;

		// Contact id resolution: keep the record's id, else look up the dial string, else take the
		// first generic match. The id stays -1 when nothing matches. Other negative ids from the
		// record skip both lookups.
		if (contactId == -1)
			contactId = getContactUICtrl().getContactIdByNumber(metaswitchNumber);
		if (contactId == -1) {
			// check generic case, which was used from search or some other 'non normal' case of call log 
			ArrayList<ContactIDPhoneNumberPair> contacts = mCallLogUICtrl.checkGenericOnly(mCallLogDataObject);
			if(!contacts.isEmpty()) {
				contactId = contacts.get(0).id;
			}
		}
		// Metaswitch builds show the contact's display name or a formatted number. Other builds
		// prefer the caller id, then the remote name, then the number.
		if (Utils.isMetaswitch()) {
			name = getContactUICtrl().getDisplayName(contactId);
			if (TextUtils.isEmpty(name))
				name = Validator.getMetaswitchFormattedNumber(metaswitchNumber);
		} else {
			String callerId = mCallLogDataObject.getName();
			String remoteName = mCallLogDataObject.getRemoteName();
			if (TextUtils.isEmpty(callerId)) { // no callerId was sent
				if (TextUtils.isEmpty(remoteName)) { // no From field was given
					if (metaswitchNumber.contains("@"))
						name = sanitizedNumber;	// Separate expression for name in case it was empty coming into this else-block - use only the sanitized number
					else
						name = Controllers.get().phone.getFormattedNumber(name, true);	//when there is no remoteName we format number temporarily for displaying purpose
				} else
					name = remoteName;	// we got remoteName but no callerId
			} else if (preferredDialableDomainsOn == false && callerId.contains("@") && callerId.length() > 1) {
				// callerId contains domain but we are using only usernames - substring the domain out
				int index = callerId.lastIndexOf("@");
				name = callerId.substring(0, index);
				String domain = callerId.substring(index+1);
				// Example: caller id "ann@d" with account domain "d" shows "ann". With any other
				// domain, or nothing after the last '@', the full caller id is shown.
				if (TextUtils.isEmpty(domain) || !domain.equals(mCallLogDataObject.getAccountDomain()))
					name = callerId; // domain contained is different from accounts's domian - that must be a different account
			} else {
				name = callerId;
			}
		}

		int callStatus = mCallLogDataObject.getCallStatus();

		long callTime = mCallLogDataObject.getTime();

		fPhoneContactSource = getFullContactsData(contactId);

		if (fPhoneContactSource != null && fPhoneContactSource.getLargePhoto() != null) 
			mContactImage.setImageBitmap(fPhoneContactSource.getLargePhoto());
		else
			mContactImage.setImageDrawable(mDefaultPhoto);

		// Cropping runs on whatever bitmap drawable the view now holds. If cropToCircle returns
		// null, the uncropped image stays.
		Drawable drawable = mContactImage.getDrawable();
        if (drawable instanceof BitmapDrawable) 
        {
        	Bitmap bitmap =  ((BitmapDrawable)drawable).getBitmap();
	        if (bitmap != null)
	        {
	        	Bitmap converted = mImageUICtrl.cropToCircle(bitmap);
	        	if (converted != null)
	        		mContactImage.setImageBitmap( converted);
	        }
        }

		setPresenceIcon(fPhoneContactSource);
		
		// missed calls have no duration
    	if(callStatus == CommLogs.CALL_MISSED)
    	{    		
    		mCallDuration.setVisibility(View.GONE);
    	} 
    	else
    	{
    		mCallDuration.setVisibility(View.VISIBLE);
    		mCallDuration.setText(formatDuration(mCallLogDataObject.getDuration()));
    	}
    	
		// The forwarding line is shown only when the record has a forwarded-to value.
		if (TextUtils.isEmpty(mCallLogDataObject.getForwardedTo())) {
			mCallForward.setVisibility(View.GONE);
		} else {
			mCallForward.setVisibility(View.VISIBLE);
    		String formwardedTo = LocalString.getStr(com.google.android.gms.R.string.tCallLogForwardedTo) + " " + mCallLogDataObject.getForwardedTo();
    		mCallForward.setText(formwardedTo);
		}
    	
		String accountDomain = mCallLogDataObject.getAccountDomain();
		String accountUsername = mCallLogDataObject.getAccountUsername();
		String accountPrefix = getMainActivity().getString(com.google.android.gms.R.string.tAccount);
		// mAccountName is refreshed here on every rebuild. The click handlers and
		// showHideRcsFeatures read this value.
		mAccountName = mCallLogDataObject.getAccount();
		Account callAccount = mUiCtrl.getAccountsUICBase().getUICtrlEvents().getAccount(mAccountName);
		boolean accountExists = !TextUtils.isEmpty(mAccountName) && callAccount != null;
		
		// For a known account, the line reads via-account plus user@domain. It is left as it was
		// when the domain is empty or the user name is null. For an unknown account, the line is
		// the account label, ": ", then the user name and account_sign plus the domain, each only
		// if present. With neither part the line is empty.
		if(accountExists){
			if(!TextUtils.isEmpty(accountDomain) && accountUsername != null)
			{
				String accountTotal = getMainActivity().getString(com.google.android.gms.R.string.tViaAccount) + " " + accountUsername + "@" + accountDomain;				
				mAccountInfo.setText(accountTotal);
			}
		}
		else
		{
			StringBuilder accountTotal = new StringBuilder();
			if(!TextUtils.isEmpty(accountUsername) || !TextUtils.isEmpty(accountDomain))
			{
				accountTotal.append(accountPrefix).append(": ");				
				if(!TextUtils.isEmpty(accountUsername))
				{
					accountTotal.append(accountUsername);
				}
				if(!TextUtils.isEmpty(accountDomain)) {
					accountTotal.append(LocalString.getStr(com.google.android.gms.R.string.account_sign)).append(accountDomain);
				}
			}
			
			if (TextUtils.isEmpty(accountUsername) && TextUtils.isEmpty(accountDomain)) {
				accountTotal.setLength(0);
			}
			
			mAccountInfo.setText(accountTotal);
		}
		
		// The account line is hidden only when the client configuration marks
		// CallLogDetailsAccountInfo as Hidden. A missing visibility leaves it shown.
		IGuiKey key = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("CallLogDetailsAccountInfo");
		EGuiVisibility gui = ClientConfig.get().getGuiVisibility(key);
		
		if(gui != null && gui == EGuiVisibility.Hidden)
		{
			mAccountInfo.setVisibility(View.GONE);
		}
		else
		{
			mAccountInfo.setVisibility(View.VISIBLE);
		}
		
		mCallTypeIcon.setImageResource(mResIdsOfCallLogTypeIcon[callStatus]);
		mCallType.setText(LocalString.getStr(mResIdsCallLogTypeString[callStatus]));
		
		String dateOfTheCall = DateUtils.formatDateTime(getMainActivity(), callTime, 
				DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_NUMERIC_DATE);
		
		String timeOfTheCall = DateUtils.formatDateTime(getMainActivity(), callTime, 
				DateUtils.FORMAT_SHOW_TIME);
		
		mCallTime.setText(dateOfTheCall + "\t" + timeOfTheCall);
		
		String company = fPhoneContactSource == null ? "" : fPhoneContactSource.getCompany();
		// Without contact info, the name line falls back to the record's remote name. The name and
		// company lines each hide when their text is empty.
		String contactName = fPhoneContactSource == null ? mCallLogDataObject.getRemoteName() : fPhoneContactSource.getDisplayName();
		
		mTvBasicCompany.setText(company);
		mTvBasicCompany.setVisibility(TextUtils.isEmpty(company) ? View.GONE : View.VISIBLE);
		
		mTvBasicName.setText(contactName);
		mTvBasicName.setVisibility(TextUtils.isEmpty(contactName) ? View.GONE : View.VISIBLE);
				    
		// A contact counts as existing when it has a local id, is a Genband friend, or the
		// record's id is -5. This choice decides between view-contact and add plus update in the
		// toolbar.
		boolean isContactExists = fPhoneContactSource != null &&
		    							(fPhoneContactSource.getId()>-1 ||
		    							fPhoneContactSource.getType() == ContactFullInfo.ContactFullInfoType.GENBAND_FRIEND ||
						    			(mCallLogDataObject.getContactId() == -5));
		

		// The list and the toolbar flags are reset before rebuilding, so entries and menu items
		// never carry over from an earlier record or pass.
		mCallLogEntries.clear();
		mIsViewContactVisible = false;
		mIsAddContactVisible = false;
		mIsUpdateExistingContactVisible = false;
		if(isContactExists == false)
		{
			// Without a contact, add and update are offered unless the record is anonymous and
			// Genband is off. In that case the toolbar title becomes the remote name instead.
			if (!isAnonymous || mSettingsUiCtrl.genbandEnabled()) // anonymous number might not be in the database, but we can still check if it's contact
			{
				mIsAddContactVisible = true;
				mIsUpdateExistingContactVisible = true;
			}
			else
			{
				if (isAnonymous)
				{
					mToolbarLeft.setTitle(mCallLogDataObject.getRemoteName());
				}
				else
				{
					mToolbarLeft.setTitle(com.google.android.gms.R.string.tUnknown);
				}
			}
		}
		else
		{
			mIsViewContactVisible = true;
		}

		if (!isAnonymous) 
		{ 
			// sip call button 
			CallLogEntry item = new CallLogEntry(R.drawable.btn_call__comm_log_details, metaswitchNumber);
			item.number = metaswitchNumber;
			item.name = name;
			item.action = CALL;
			mCallLogEntries.add(item);
		}		

		boolean canVideoCall = false;

		Account accFound = null;
		
		// fall back to the primary account when the call log has no account
		boolean isAccountAvail =TextUtils.isEmpty(mAccountName)? false: true;
		
		if (!isAccountAvail) 
		{
			// use primary
			accFound = getAccountUICtrl().getPrimaryAccount(); 
		}
		
		else
		{   
			accFound = getAccountUICtrl().getAccount(mAccountName);
		}
		
		// The video entry needs an account with video enabled whose AlwaysOfferVideo setting is
		// off, and a record that is not anonymous.
		if( accFound!= null && getAccountUICtrl().isVideoEnabled(accFound) && !accFound.getBool(EAccSetting.AlwaysOfferVideo) && !isAnonymous)
			canVideoCall = true;
		else
			canVideoCall = false;
		
		// sip call video
		

		if (canVideoCall) 
		{
			CallLogEntry item = new CallLogEntry(R.drawable.btn_camera_comm_log_details, metaswitchNumber);
			item.number = metaswitchNumber;
			item.name = name;
			item.action = VIDEOCALL;
			mCallLogEntries.add(item);
		}
	
		boolean isTransferHidden = false;
		// Transfer is hidden by the Genband account setting or by the CallControlTransfer GUI key.
		// Otherwise it appears only while exactly one call exists, the phone is in call, and the
		// record is not anonymous.
		isTransferHidden = mSettingsUiCtrl.genbandEnabled() &&  accFound != null && accFound.getBool(EAccSetting.GenbandAccDisableCallTransfer);
		IGuiKey guiKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("CallControlTransfer");
		
		EGuiVisibility guiVisibility = ClientConfig.get().getGuiVisibility(guiKey);
		
		if(guiVisibility == EGuiVisibility.Hidden)
		{
			isTransferHidden = true;
		}

		if (getPhoneUICtrl().getCallCount() == 1 && 
			(mUiCtrl.getPhoneUICBase().getState().getPhoneState() == EPhoneState.eInCall) &&
			 isTransferHidden == false &&
			 isAnonymous == false)
		{ // TRANSFER BUTTON			
			String transferString = LocalString.getStr(com.google.android.gms.R.string.callTransfer) + " " + name;
			CallLogEntry item = new CallLogEntry(R.drawable.btn_transfer__comm_log_details, transferString);
			item.number = metaswitchNumber;
			item.name = name;
			item.action = TRANSFER;
			mCallLogEntries.add(item);
		}
		
		// The play and delete recording entries are added as a pair, and only while the recording
		// file exists.
		if (RecordingUtils.fileExists(mCallLogDataObject.getRecordingFile()))
		{ 
			// PLAY RECORDING BUTTON
			String playText = LocalString.getStr(com.google.android.gms.R.string.tCallRecordingBtn);			
			CallLogEntry item = new CallLogEntry(R.drawable.btn_call_recording__comm_log_details, playText);
			item.recFileName = mCallLogDataObject.getRecordingFile();
			item.action = CALL_RECORDING;
			mCallLogEntries.add(item);			
			
			// DELETE RECORDING BUTTON
			String deleteText = LocalString.getStr(com.google.android.gms.R.string.tDeleteCallRecording);
			item = new CallLogEntry(R.drawable.btn_delete_call_recording__comm_log_details, deleteText);
			item.recFileName = mCallLogDataObject.getRecordingFile();
			item.action = DELETE_CALL_RECORDING;
			mCallLogEntries.add(item);
		}

		boolean isIMServiceOn = mSettingsUiCtrl.checkAppFeature(ESetting.FeatureImps);
		
		// SMS needs the IMPS app feature, the Sms setting, an SMS-enabled account for the record,
		// and a record that is not anonymous.
		if (isIMServiceOn && mSettingsUiCtrl.getBool(ESetting.Sms) && callAccount != null && callAccount.getBool(EAccSetting.IsSMS) && isAnonymous == false)
		{ // sms button
			String sms = LocalString.getStr(com.google.android.gms.R.string.tSendSms);
			CallLogEntry item = new CallLogEntry(R.drawable.btn_sms_comm_log_details, sms);
			item.action = SEND_SMS;
			mCallLogEntries.add(item);
		}
		
		// IM needs IM presence enabled in settings and on the account, a record contact id of 0 or
		// more or exactly -3, and a record that is not anonymous. It also needs a buddy at
		// sanitized number@account Domain, or a Genband contact for the stored key.
		if(isIMServiceOn && (mSettingsUiCtrl.getBool(ESetting.ImPresence)) && callAccount != null 
				&& callAccount.getBool(EAccSetting.IsIMPresence) 
				&& ((mCallLogDataObject.getContactId() > -1) || (mCallLogDataObject.getContactId() == -3))
				&& isAnonymous == false)
		{ //im button
			String buddyId = sanitizedNumber + "@" + callAccount.getStr(EAccSetting.Domain);
			Buddy buddy = mBuddyUiCtrl.getBuddy(buddyId, mAccountName);
			
			GenbandContactDataObject genbandContact = null;
			if (mSettingsUiCtrl.genbandEnabled() && !TextUtils.isEmpty(mCallLogDataObject.getGenbandKey()))
				genbandContact = Controllers.get().genbandContact.getContactByNickname(mCallLogDataObject.getGenbandKey(), mCallLogDataObject.getAccount());
			
			if(buddy != null|| genbandContact != null){			
				String im = LocalString.getStr(com.google.android.gms.R.string.contact_view_button_send_im);				
				CallLogEntry item = new CallLogEntry(R.drawable.btn_im_comm_log_details, im);
				item.action = SEND_IM;
				mCallLogEntries.add(item);
			}
			
			// File share is added only when RCS is on and that buddy supports file transfer. A
			// Genband contact alone is not enough.
			if( mFeatureRcs && buddy != null && mBuddyUiCtrl.checkBuddyRcsCapability(buddy, ERcsCapability.FileTransfer))
			{
				String rcs = LocalString.getStr(com.google.android.gms.R.string.tFileShare);
				CallLogEntry rcsItem = new CallLogEntry(R.drawable.rcs_cap_file_share, rcs);
				rcsItem.action = FILE_SHARE;
				rcsItem.rcsCapable = true;
				mCallLogEntries.add(rcsItem);
			}		
		}

		updateButtons(mCallLogEntries);
	}

	/**
	 * Shows the presence icon for the given contact, or hides it. For record id -5, the first XMPP
	 * buddy's presence is used. Otherwise the contact's extension with domain is needed. With
	 * Genband, the contact's own presence is used, falling back to the buddy under that extension.
	 * Without Genband, only a SipBuddy's presence counts. If no presence is found, the icon is
	 * hidden.
	 */
	public void setPresenceIcon(ContactFullInfo fPhoneContactSource) 
	{
		if (fPhoneContactSource == null)
		{
			mContactPresenceImage.setVisibility(View.GONE);
			return;
		}
		
		boolean isContactXMPP = (mCallLogDataObject.getContactId() == -5);		
		String extension = fPhoneContactSource.getExtensionWithDomain();
		Presence presence = null;
		if ( isContactXMPP )
		{
			ArrayList<XmppBuddy> buddies = mCallLogUICtrl.checkXMPPBuddiesOnly(mCallLogDataObject);
			if (buddies != null && !buddies.isEmpty())
			{
				XmppBuddy buddy = buddies.get(0);
				presence = buddy.getPresence();
			}
		}
		else
		{
			if(!TextUtils.isEmpty(extension))
			{
				if ( mSettingsUiCtrl.genbandEnabled() )
				{
					// fall back to the buddy's presence when the contact carries none
					presence = fPhoneContactSource.getPresence();
					if (presence == null)
					{
						Buddy buddy = mBuddyUiCtrl.getBuddy(extension, null);
						if(buddy != null)
						{
							presence = buddy.getPresence();
						}
					}
				}
				else
				{
					Buddy buddy = mBuddyUiCtrl.getBuddy(fPhoneContactSource.getExtensionWithDomain(), null);
					if(buddy instanceof SipBuddy)
					{
						presence = buddy.getPresence();
					}
				}
			}
		}
		if (presence != null)
		{
			mContactPresenceImage.setImageResource(presence.getStatus().getIconResourceId());
			mContactPresenceImage.setVisibility(View.VISIBLE);
		}
		else
		{
			mContactPresenceImage.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Reads the entry index from the button tag, builds the dial string as number or number@remote
	 * host, and switches on the entry's action. Most branches return at once. REFRESH, SEND_IM and
	 * FILE_SHARE break out of the switch instead, and end in onRefresh.
	 */
	@Override
	public void onClick(View v) 
	{
		int actionIndex = (Integer)v.getTag();
		CallLogEntry entry = mCallLogEntries.get(actionIndex);
		int action = entry.action;
		
		Log.d(LOG_TAG, "mCallLogDataObject = " + mCallLogDataObject);
		String number = mCallLogDataObject.getNumber();
		String name = mCallLogDataObject.getName();

		String aNumberComplete;
		
		if (TextUtils.isEmpty(mCallLogDataObject.getRemoteHost()))
		{
			aNumberComplete = mCallLogDataObject.getNumber(); 
		}
		else
		{
			aNumberComplete = mCallLogDataObject.getNumber() + "@" + mCallLogDataObject.getRemoteHost();
		}

		switch (action)
		{
		
			case CALL:
			{
				// Calling needs a registered primary account. Without one, a toast is shown and
				// nothing is dialled.
				Account acc = getAccountUICtrl().getPrimaryAccount();
				boolean isAnyAccountRegistered = acc != null && acc.getAccountStatus().isRegistered();					
				if (!isAnyAccountRegistered)
				{
	        		CustomToast.makeCustText(getMainActivity(), LocalString.getStr(com.google.android.gms.R.string.tNoActiveAccount), Toast.LENGTH_LONG).show();
					return;
				}
				
				String accountNickName = "";
				if(mAccountName!=null)
				{
					accountNickName = mAccountName.trim();
				}
				
				// With single-touch calling on, the call is dialled at once. Otherwise the dialog
				// from createDialog is shown and widened to the full screen width.
				if (mSettingsUiCtrl.getBool(ESetting.SingleTouchtoCall))
				{
					if(getPhoneUICtrl().call(aNumberComplete, accountNickName, name))
					{
						// After a successful call start, Genband codes 100 and 101 replace any
						// open wait dialog with a new one. Other codes add nothing more.
						switch(getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents().getGenbandSpecificCallCode())
						{
							case 100:
							case 101:
							{   	
								AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
								builder.setMessage(com.google.android.gms.R.string.tCallInProgressWait);
								builder.setCancelable(true);
								builder.setPositiveButton(LocalString.getStr(com.google.android.gms.R.string.tOk),new DialogInterface.OnClickListener() 
								{
									@Override
									public void onClick(DialogInterface dialog, int id)
									{
										dialog.dismiss();
										mGBAlertDialog = null;
									}
								});
								if(mGBAlertDialog != null && mGBAlertDialog.isShowing())
								{
									getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGBAlertDialog);
								}
		
			    				mGBAlertDialog = builder.create();
					    		getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mGBAlertDialog);
					    			
								return;
							}	
							default:
								break;
						}
					}
					else
					{
						BriaError error = getPhoneUICtrl().getLastError();
						getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(error, EStatusMsgCategory.OTHER_CATEGORY));
						return;
					}
				} 
				else
				{
					createDialog(aNumberComplete, mAccountName!=null?mAccountName.trim():"", false); 
					getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mDialog);
					
					if(mDialog!=null)
					{
						// The width is set through the dialog window's attributes after the dialog
						// is shown.
						WindowManager.LayoutParams lLayoutParams = mDialog.getWindow().getAttributes();						
						lLayoutParams.width = LayoutParams.FILL_PARENT;
						lLayoutParams.height = LayoutParams.WRAP_CONTENT;
						mDialog.getWindow().setAttributes(lLayoutParams);
					}
				}
				return;
			}
	
			case VIDEOCALL:
			{
				String strAccId="";
				
				// A blank account, or the text "null" in any letter case, becomes an empty account
				// id for the video call.
				if(mCallLogDataObject.getAccount()!=null)
				{	
					strAccId = mCallLogDataObject.getAccount().trim();
					if(strAccId.equalsIgnoreCase("null"))
			        {
						strAccId="";
			        }
				}
				
				Account acc = getAccountUICtrl().getPrimaryAccount();
				boolean isAnyAccountRegistered = acc != null && acc.getAccountStatus().isRegistered();
				
				if (!isAnyAccountRegistered)
				{
	        		CustomToast.makeCustText(getMainActivity(), LocalString.getStr(com.google.android.gms.R.string.tNoActiveAccount), Toast.LENGTH_LONG).show();
					return;
				}

				
				if (mSettingsUiCtrl.getBool(ESetting.SingleTouchtoCall))
				{
				
					if (getPhoneUICtrl().callVideo(aNumberComplete, strAccId)==true)
					{
						//ok						
					} else { 
						BriaError error = getPhoneUICtrl().getLastError();
						getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(error, EStatusMsgCategory.OTHER_CATEGORY));
					}
				}
				else
				{
					createDialog(aNumberComplete, mAccountName!=null?mAccountName.trim():"", true);
					getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mDialog);
					if(mDialog!=null)
					{
						WindowManager.LayoutParams layoutParams = mDialog.getWindow().getAttributes();
						layoutParams.width = LayoutParams.FILL_PARENT;
						layoutParams.height = LayoutParams.WRAP_CONTENT;
						mDialog.getWindow().setAttributes(layoutParams);
					}
				}
				return;
			}
			case TRANSFER:
			{
				String strAccId="";
				
				if(mAccountName!=null)
				{	
					strAccId = mAccountName.trim();
				}
				// Transfer acts only when exactly one call exists. That call must report transfer
				// as possible; otherwise an error status message is posted. With any other call
				// count nothing happens.
				if (getPhoneUICtrl().getCallCount() == 1)
				{
					CallData call = getPhoneUICtrl().getCallListCopy().get(0);
					if (call.isTransferPossible())
					{
						getPhoneUICtrl().transfer(call.getCallId(), aNumberComplete, strAccId, false);						
					}
					else
					{
						String msg = getMainActivity().getString(com.google.android.gms.R.string.tPhoneTabTransferNotPossible);
						StatusMessage statusMessage = new StatusMessage(msg, EStatusMsgCategory.PHONE_CATEGORY, EStatusMsgType.MSG_TYPE_ERROR);
						getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statusMessage);						
					}				
				}	
				return;
			}
			case REFRESH:
				break;
	
			case CALL_RECORDING:
				handlePlayCallRecording(entry.recFileName);
				return;
			case DELETE_CALL_RECORDING:
				handleDeleteCallRecording();
				return;
			case SEND_SMS:
			{	
				int contactId = mCallLogDataObject.getContactId();
				String nickname = mCallLogDataObject.getName();
				Account acc = null;
				
				// With a contact id of 0 or more, the record's account is used if it supports SMS,
				// otherwise the primary account. Without such an id, the primary account is used
				// and the raw number doubles as the session nickname.
				if(contactId > -1)
				{
					acc = getAccountUICtrl().getAccount(mAccountName);
		
					if(acc == null || !acc.getBool(EAccSetting.IsSMS))
					{
						acc = getAccountUICtrl().getPrimaryAccount(); 
					}
				}
				else
				{
					acc = getAccountUICtrl().getPrimaryAccount();
					number = mCallLogDataObject.getNumber();
					nickname = mCallLogDataObject.getNumber();
				}
				
				// The chosen account must support SMS and be registered before a session is
				// started.
				boolean isAnyAccountSMS = acc != null && acc.getBool(EAccSetting.IsSMS) && acc.isRegistered();
				if (!isAnyAccountSMS)
				{
					CustomToast.makeCustText(getMainActivity(), LocalString.getStr(com.google.android.gms.R.string.tNoBuddiesToastAccountsSMS), Toast.LENGTH_SHORT).show();
					return;
				}
				
				ImSession imSession = mImUiCtrl.startImSession(acc.getStr(EAccSetting.Nickname), number, ESessionType.eSMS);		
				if(imSession != null)
				{
					if(contactId > -1)
					{
						imSession.setContactId(contactId);
					}
					
					imSession.setPresence(new Presence("#SMS_SESSION#", acc));
					imSession.setNickname(nickname);
		
					mUiCtrl.getImUICBase().getUICtrlEvents().setLastIMSession(imSession);		
					getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
				}
				return;	
			}
			case FILE_SHARE:
			case SEND_IM:
			{
				int contactId = mCallLogDataObject.getContactId();
				
				// IM uses the record's account when it is registered. Otherwise it uses the first
				// active IM account for the record's account domain. The number gets @ plus the
				// account Domain when it has none. Without a usable account a toast is shown, and
				// the switch still breaks into onRefresh.
				if(contactId > -1 || contactId == -3)
				{
					Account acc = getAccountUICtrl().getAccount(mAccountName);
					
					if(acc == null || !acc.isRegistered())
					{
						List<Account> accs = getAccountUICtrl().getActiveImAccountsForDomain(mCallLogDataObject.getAccountDomain());
						if(accs.size() == 0)
						{
							acc = null;
						}
						else
						{
							acc = accs.get(0);
						}
					}

					boolean isImEnabled = acc != null && acc.getBool(EAccSetting.IsIMPresence) && acc.isRegistered();
					
					if(!isImEnabled)
					{
						CustomToast.makeCustText(getMainActivity(), LocalString.getStr(com.google.android.gms.R.string.tNoBuddiesToastAccountsIM), Toast.LENGTH_LONG).show();
						break;
					}
				
					if(!number.contains("@"))
					{
						number = number + "@" + acc.getStr(EAccSetting.Domain);
					}
					
					ImSession imSession = mImUiCtrl.startImSession( acc.getStr(EAccSetting.Nickname), number, ESessionType.eIM);
					
					if(imSession != null)
					{
						imSession.setContactId(contactId);
					
						mUiCtrl.getImUICBase().getUICtrlEvents().setLastIMSession(imSession);
						// The conversation screen is created here, so that shareFile can be called
						// on the same instance that was shown.
						ImConversationScreen screen = new ImConversationScreen(getMainActivity());	
						getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, screen);
						
						if(action == FILE_SHARE)
						{
							screen.shareFile();
						}
					}
				}
				else
				{
					Log.e(LOG_TAG, "unexpected case: no contact for selected call log");
				}
				break;
			}
			default: 
			{
				Log.e(LOG_TAG, "No proper action assigned to this item!");
				return;
			}
		}		
		
		onRefresh();
	}

	@Override
	public void onExplanationDialogResult(int requestCode, boolean allowed) {}

	/**
	 * Rebuilds the views and buttons only. Unlike onRefresh, tinting and the toolbar are not
	 * redone.
	 */
	@Override
	public void onLogListUpdated() 
	{
		initData();
	}

	@Override
	public void onContactDeleted()
	{}

	/**
	 * Posts onRefresh to a Handler on the calling thread's looper instead of running it inline.
	 */
	@Override
	public void onContactListChanged() 
	{
		Handler handler = new Handler();
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				onRefresh();				
			}
		});
	}
	@Override
	public void onBuddyRequestNumberChanged(int iNrOfNewRequests, int iNrOfRequests) 
	{}
	@Override
	public void onChangeCallLogFilterType(ECallLogFilterType aFilter)
	{}
	@Override
	public void onMissedCallListUpdated(int iNrOfMissedLogs)
	{}

	/**
	 * Adds the number to the picked contact's phone list, using the same subtype rule as
	 * handleAddContact, and opens the contact in the edit screen. The passed object is changed in
	 * place.
	 */
	@Override
	public void onExistingContactSelected(ContactFullInfo aContactFullInfo, String aNumber) 
	{
		PhoneNumber phoneNumber = new PhoneNumber();
		phoneNumber.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
		if(!Validator.isNumeric(aNumber) && mSettingsUiCtrl.getBool(ESetting.HaveSoftphoneType))
		{
			phoneNumber.setSubType(ContactFullInfo.SOFTPHONE_SUBTYPE);
		}
		else
		{
			phoneNumber.setSubType(Phone.TYPE_MOBILE);
		}
		phoneNumber.setNumber(aNumber);
		ContactFullInfo contactFullInfo = aContactFullInfo;
		contactFullInfo.getPhones().add(phoneNumber);
		
		ContactEditScreenType screenType = mSettingsUiCtrl.genbandEnabled() ? ContactEditScreenType.GENBAND : ContactEditScreenType.NORMAL;
		
		getContactUICtrl().setContactType(screenType);
		getContactUICtrl().setContactForScreens(contactFullInfo);
		ScreenKey screenKey = new ScreenKey(EScreen.ContactEditScreen.getScreenID(), screenType);
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,screenKey);
	}
	public void onBarStatusPresenceChanged( String aPresenceText ) {}	
	public void onBarStatusIconChanged( int aIconId ) {}
	public void onBarStatusMessageChanged( String aStatusMsg ) {}
	/**
	 * Any new status message closes the Genband wait dialog if it is showing. Exceptions thrown
	 * while closing it are ignored.
	 */
	@Override
	public void onNewStatusMessage(StatusMessage aStatusMessage) 
	{
		try
		{
			if(mGBAlertDialog != null && mGBAlertDialog.isShowing())
			{
				getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mGBAlertDialog);
				mGBAlertDialog = null;
			}
		}
		catch(Exception e){}
		
	}
	/**
	 * For call and video entries, when more than one SIP account is active, shows an account
	 * picker. The chosen account then dials number or number@remote host, which must be a valid
	 * user name or phone number. Returns true for those two actions even when no picker appears,
	 * and false for all others.
	 */
	@Override 
	public boolean onLongClick(View v) 
	{
		boolean handled = true;
		int actionIndex = (Integer)v.getTag();		
		final int action = mCallLogEntries.get(actionIndex).action;		
		
		String number;
		
		if (TextUtils.isEmpty(mCallLogDataObject.getRemoteHost()))
		{
			number = mCallLogDataObject.getNumber(); 
		}
		else
		{
			number = mCallLogDataObject.getNumber() + "@" + mCallLogDataObject.getRemoteHost();
		}
		
		switch (action)
		{
			case CALL:
			{
				if (mAccountUICtrl.getNumberActiveAccounts(EAccountType.Sip)  > 1)
				{
					final String numberToDial = number;
					AccountSelectDialog dialog = new AccountSelectDialog(getMainActivity(), mAccountUICtrl.getAccountsProvider(),
							IAccountsFilter.ACTIVE_SIP, mAccountUICtrl.getPrimaryAccount(), new IAccountSelectDialogObserver() {
								
								@Override
								public void onAccountSelected(AccountSelectDialog dialog, Account account)
								{
									dialog.dismiss();
									if (!Validator.isValidUserName(numberToDial) && ! Validator.isValidPhoneNumber(numberToDial))
								    {
								    	CustomToast.makeCustText(getMainActivity(), com.google.android.gms.R.string.tDialNumberIncorrect1, Toast.LENGTH_LONG).show();
								    }
								    else
								    {
								    	boolean success = mPhoneUICtrl.call(numberToDial, account.getStr(EAccSetting.Nickname), "");
								    	if (!success)
										{
											BriaError error = mPhoneUICtrl.getLastError();
											StatusMessage statusMessage = new StatusMessage(error, EStatusMsgCategory.PHONE_CATEGORY);
											mUiCtrl.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statusMessage);
										}
								    }
								}
							});
					dialog.show();
				}
				break;
			}
			case VIDEOCALL:
			{
				if (mAccountUICtrl.getNumberActiveAccounts(EAccountType.Sip)  > 1)
				{
					final String numberToDial = number;
					AccountSelectDialog dialog = new AccountSelectDialog(getMainActivity(), mAccountUICtrl.getAccountsProvider(),
							IAccountsFilter.ACTIVE_SIP, mAccountUICtrl.getPrimaryAccount(), new IAccountSelectDialogObserver() {
								
								@Override
								public void onAccountSelected(AccountSelectDialog dialog, Account account)
								{
									dialog.dismiss();
								    if (!Validator.isValidUserName(numberToDial) && ! Validator.isValidPhoneNumber(numberToDial))
								    {
								    	CustomToast.makeCustText(getMainActivity(), com.google.android.gms.R.string.tDialNumberIncorrect1, Toast.LENGTH_LONG).show();
								    }
								    else
								    {
								    	boolean success = mPhoneUICtrl.callVideo(numberToDial, account.getStr(EAccSetting.Nickname), "");
								    	if (!success)
										{
											BriaError error = mPhoneUICtrl.getLastError();
											StatusMessage statusMessage = new StatusMessage(error, EStatusMsgCategory.PHONE_CATEGORY);
											mUiCtrl.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statusMessage);
										}
								    }
								}
							});
					dialog.show();
				}
				break;
			}
			default:				
				handled = false;
				break;
		}
		
		return handled;
	}
	@Override
	public void onPresenceUpdate(Presence buddyPresence)
	{}
	/**
	 * Redraws the presence icon when the changed contact id equals the record contact's extension
	 * with domain. Records whose contact id is -1 are ignored.
	 */
	@Override
	public void onRemoteEndPresenceChanged(String aRemoteId, String aContactId,	EPresenceStatus aPresence, String aStatusText)
	{
		int contactId = mCallLogDataObject.getContactId();
		if (contactId != -1)
		{
			ContactFullInfo fPhoneContactSource = getFullContactsData(contactId);
			if (fPhoneContactSource != null && TextUtils.equals(aContactId, fPhoneContactSource.getExtensionWithDomain()))
			{
				setPresenceIcon(fPhoneContactSource);
			}
		}
	}
	/**
	 * Resumes the contact action that asked for permission, matched by request code, when the
	 * first grant result is granted. Other codes are ignored.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		switch(requestCode)
		{
			case 114:
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					handleAddContact();
				}
				break;
			case 116:
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					handleViewContact();
				}
				break;
			case 115:
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					handleUpdateToExisting();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Adds the add, update and view items according to the flags set by initData, with order
	 * values 0 to 2, and always adds delete with order 3.
	 */
	@Override
	protected boolean onPrepareOptionsMenu(Menu aMenu)
	{
		super.onPrepareOptionsMenu(aMenu);

		if (mIsAddContactVisible)
		{
			aMenu.add(0, R.id.miCallLogAddContact, 0, com.google.android.gms.R.string.addLogToContacts)
				 			.setIcon(recolorForToolbar( R.drawable.btn_add__comm_log_details))
				 			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
				
		if (mIsUpdateExistingContactVisible)
		{
			aMenu.add(0, R.id.miCallLogUpdateToExistingContact, 1, com.google.android.gms.R.string.updateExistingLogContactDetails)
						   .setIcon(recolorForToolbar(R.drawable.btn_update__comm_log_details))
						   .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);			
		}
		
		if (mIsViewContactVisible)
		{
			aMenu.add(0, R.id.miCallLogViewContact, 2, com.google.android.gms.R.string.viewLogContactDetails)
					             .setIcon(recolorForToolbar(R.drawable.btn_view__comm_log_details))
					             .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		aMenu.add(0, R.id.miCallLogDeleteCallLog, 3, com.google.android.gms.R.string.menu_delete_call_log)
						   .setIcon(recolorForToolbar(R.drawable.btn_delete_call_recording__comm_log_details))
						   .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}
}
