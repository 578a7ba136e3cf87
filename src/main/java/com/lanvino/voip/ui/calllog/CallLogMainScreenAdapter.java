/*
 * Drives the call-log list: for each row it takes an entry from the call-log controller, formats
 * its name and number according to the settings, and sets direction, call, transfer and recording
 * icons. The same instance handles the list's item clicks, scroll events, context menu and icon
 * clicks. A long press stores the chosen entry in mSelectedCommLogDataObject, and onMenuItemClick
 * later acts on that entry. When scrolling stops or the contact list changes, the visible rows are
 * queued to a CommLogUpdateThread. The thread matches their names against contacts and sends
 * call-log updates and list refreshes to the main thread. The queue and the thread reference are
 * guarded by the adapter's own monitor.
 */
package com.lanvino.voip.ui.calllog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver.EServiceState;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.local.LocalCallLogController.ECallLogFilterType;
import com.lanvino.common.controller.contact.facebook.FacebookContactDataObject;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactDataBase;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.uiframework.coloring.ColoringHelper.EColoringMode;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.AccountChooserDialog;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.IAccountChooserDialogCallback;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.all.ContactTabScreenListAdapter;
import com.lanvino.voip.ui.contacts.all.ContactsAddToExisting;
import com.lanvino.voip.ui.contacts.base.interfaces.IContactsAddToExistingCallback;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen.ContactViewScreenType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.calllog.ICallLogUiCtrlEvents;
import com.lanvino.voip.uicontroller.commlog.CommLogs;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents.EPhoneUIState;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage.EStatusMsgCategory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * One object serves as the ListView's adapter and as its click, context-menu, scroll and observer
 * listener. Because of this, the entry picked in onCreateContextMenu can be seen by
 * onMenuItemClick.
 */
public class CallLogMainScreenAdapter extends BaseAdapter
		implements OnItemClickListener, OnCreateContextMenuListener,
		OnMenuItemClickListener, OnClickListener, OnScrollListener,
		IContactsAddToExistingCallback, IPhoneUIObserver,
		IProvisioningUiCtrlObserver, IContactsUICtrlObserver {
	private final static String LOG_TAG = "CommLogMainScreenAdapter";
	/**
	 * Menu item ids passed to menu.add in onCreateContextMenu and switched on in onMenuItemClick.
	 * Both methods must use the same constant for each action.
	 */
	private final static int MENU_ITEM_DELETE = 1;
	private final static int MENU_ITEM_CALL = 2;
	private final static int MENU_ITEM_ADD = 3;
	private final static int MENU_ITEM_VIEW = 4;
	private final static int MENU_ITEM_DELETE_ALL = 5;
	private final static int MENU_ITEM_TRANSFER = 6;
	private final static int MENU_ITEM_UPDATE = 7;
	private final static int MENU_ITEM_VIDEOCALL = 8;
	private final static int MENU_ITEM_DELETE_INCOIMING = 9;
	private final static int MENU_ITEM_DELETE_OUTGOING = 10;
	private final static int MENU_ITEM_DELETE_MISSED = 11;
	private final static int MENU_ITEM_DELETE_CALL_RECORDING = 12;
	private final static int MENU_ITEM_SEND_SMS = 13;
	private final static int MENU_ITEM_SEND_IM = 14;
	/**
	 * Maps two-digit month strings ("01" to "12") to three-letter English abbreviations. It is
	 * filled once in the static block below.
	 */
	private final static HashMap<String, String> mMths = new HashMap<String, String>();
	/**
	 * Icons indexed by the integers stored in call-log entries. Indexes 0 to 2 are incoming,
	 * outgoing and missed; index 3 is the call button and index 4 is the transfer button. getView
	 * uses getAction, getCallStatus and getTransfer directly as indexes, so the order set in the
	 * constructor must match those values.
	 */
	private Drawable[] mArDrawables = new Drawable[5];
	private ContactsAddToExisting mContactsAddToExisting;

	private ListView mListView;

	/**
	 * The entry whose context menu was opened last. onCreateContextMenu sets it and
	 * onMenuItemClick reads it, so menu creation must always come first.
	 */
	private CallLogDataObject mSelectedCommLogDataObject;

	private MainActivity mMainActivity;

	private ICallLogUiCtrlEvents mLogUiCtrl;

	private IContactsUICtrlEvents mContactsUiCtrl;

	private IAccountsUiCtrlActions mAccountsUiCtrl;

	private ISettingsUiCtrlActions mSettingsUiCtrl;

	private IImUICtrlEvents mImUiCtrl;

	private IBuddyUICtrlEvents mBuddyUiCtrl;

	/**
	 * The background name-matching worker, or null when none is running. It is set and cleared
	 * under the adapter's monitor, and the worker clears it itself when its queue runs empty.
	 */
	private CommLogUpdateThread mCommLogUpdateThread = null;

	/**
	 * The action dialog for the last tapped call icon. callDialog rebuilds it on each tap, and the
	 * button handlers dismiss it.
	 */
	private Dialog mDialog;

	/**
	 * Set by callDialog: true when the dialog hides its video row. With SingleTouchtoCall on, a
	 * true value makes a tap on the call icon place the call directly.
	 */
	private boolean mNoVideoButton = false;

	/**
	 * True when the transfer icon and menu item must not be offered. It is computed in the
	 * constructor and again on each provisioning login state change.
	 */
	private boolean mCallTransferDisabled;

	/**
	 * Cached result of Utils.isMetaswitch(). It selects the number-formatting path in getView and
	 * onCreateContextMenu, and is refreshed on provisioning login changes.
	 */
	private boolean mIsMetaswitch;

	static {
		mMths.put("01", "Jan");
		mMths.put("02", "Feb");
		mMths.put("03", "Mar");
		mMths.put("04", "Apr");
		mMths.put("05", "May");
		mMths.put("06", "Jun");
		mMths.put("07", "Jul");
		mMths.put("08", "Aug");
		mMths.put("09", "Sep");
		mMths.put("10", "Oct");
		mMths.put("11", "Nov");
		mMths.put("12", "Dec");
	}

	/**
	 * Looks up the controller interfaces once and keeps them for the adapter's lifetime. It also
	 * registers the adapter as an observer, so phone and contact events start arriving as soon as
	 * construction ends.
	 */
	public CallLogMainScreenAdapter(MainActivity mainActivity,
			ListView listView) {
		mListView = listView;
		mMainActivity = mainActivity;
		mLogUiCtrl = mainActivity.getUIController().getLogUICBase()
				.getUICtrlEvents();
		mContactsUiCtrl = mainActivity.getUIController()
				.getContactsUICBase().getUICtrlEvents();
		mAccountsUiCtrl = mainActivity.getUIController()
				.getAccountsUICBase().getUICtrlEvents();
		mSettingsUiCtrl = mainActivity.getUIController()
				.getSettingsUICBase().getUICtrlEvents();
		mImUiCtrl = mainActivity.getUIController().getImUICBase()
				.getUICtrlEvents();
		mBuddyUiCtrl = mainActivity.getUIController()
				.getBuddyUICBase().getUICtrlEvents();

		// From here on, onPhoneStatusChanged and onContactListChanged can be called on this
		// adapter. No detach appears in this class.
		mainActivity.getUIController().getPhoneUICBase().getObservable()
				.attachObserver(this);
		mainActivity.getUIController().getContactsUICBase().getObservable()
				.attachObserver(this);

		// The order of these five entries is what fixes the index meanings used in getView.
		mArDrawables[0] = mainActivity.getResources().getDrawable(
				R.drawable.cl_call_incoming);
		mArDrawables[1] = mainActivity.getResources().getDrawable(
				R.drawable.cl_call_outgoing);
		mArDrawables[2] = mainActivity.getResources().getDrawable(
				R.drawable.cl_call_missed);
		mArDrawables[3] = mainActivity.getResources().getDrawable(
				R.drawable.btn_call_small);
		mArDrawables[4] = mainActivity.getResources().getDrawable(
				R.drawable.btn_transfer_small);

		// Transfer is disabled when the genbandEnabled() setting path also has
		// GenbandDisableCallTransfer on, or when the CallControlTransfer GUI key is Hidden. Either
		// one is enough.
		mCallTransferDisabled = (mSettingsUiCtrl.genbandEnabled() && mSettingsUiCtrl
				.getBool(ESetting.GenbandDisableCallTransfer))
				|| (mSettingsUiCtrl.getGuiVisibility(mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("CallControlTransfer")) == EGuiVisibility.Hidden);

		mIsMetaswitch = Utils.isMetaswitch();
	}

	/**
	 * Builds one row for position from mLogUiCtrl.getCallLogItem. It first works out a display
	 * name and number, then sets texts, label, recording indicator, icons with their tags and
	 * listeners, and text colour. Last it calls _updateVisibilities, which decides the final
	 * visibility of the number and icons.
	 */
	@Override
	public View getView(final int position, View inView, ViewGroup parent) {
		CallLogItemWrapper loItem;
		View loView = inView;

		// Rows are recycled: a new view gets a CallLogItemWrapper in its tag, and a reused one
		// brings its wrapper back. Every field set below must be set on all paths, or it keeps the
		// previous row's value.
		if (loView == null) {
			LayoutInflater inflater = (LayoutInflater) mMainActivity
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			loView = inflater.inflate(R.layout.commlog_item_2, null);
			loItem = new CallLogItemWrapper(loView);
			loView.setTag(loItem);
		} else {
			loItem = (CallLogItemWrapper) loView.getTag();
		}

		// Positions line up with mLogUiCtrl, because getCount returns mLogUiCtrl.getListSize().
		final CallLogDataObject commLogDataObject = mLogUiCtrl
				.getCallLogItem(position);
		String lsNumber = commLogDataObject.getNumber();
		String lsName = commLogDataObject.getName();
		final String lsAccount = commLogDataObject.getAccount();
		String lsNumberType = commLogDataObject.getNumberType();
		long llDate = commLogDataObject.getTime();
		int llAction = commLogDataObject.getAction();
		int llCallStatus = commLogDataObject.getCallStatus();
		int llTransfer = commLogDataObject.getTransfer();
		CharSequence lsDate;
		// ShowUriDomain is read again for each row, so a settings change shows up on the next
		// redraw without rebuilding the adapter.
		ISettingsUiCtrlActions mSettingsUiCtr = mMainActivity
				.getUIController().getSettingsUICBase().getUICtrlEvents();
		boolean lbShowUriDomain = mSettingsUiCtr
				.getBool(ESetting.ShowUriDomain);
		int liRemoveFrom;
		try {
			// Relative time at minute granularity. If the platform call throws,
			// Utils.makeFormattedTimeString supplies the text instead.
			lsDate = DateUtils.getRelativeTimeSpanString(llDate,
					System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE);
		} catch (Exception e) {
			lsDate = Utils.makeFormattedTimeString(new Date(llDate));
			Log.i(LOG_TAG,
					"bug DateUtils.getRelativeTimeSpanString with plurals - custom date format is used: "
							+ lsDate);
		}

		boolean lbDisplayNumber = true;
		// On the mIsMetaswitch path, an empty name is replaced by the formatted number. If
		// formatting gives only whitespace, the raw number is kept, so the row never shows a blank
		// number.
		if (mIsMetaswitch) {
			Log.i(LOG_TAG, "getView - scrollingState == ?");
			if (TextUtils.isEmpty(lsName)) {
				lbDisplayNumber = true;
				lsName = Validator.getMetaswitchFormattedNumber(lsNumber);
			}
			if (lbDisplayNumber) {
				final String originalRemotePartyExtension = lsNumber;
				lsNumber = Validator.getMetaswitchFormattedNumber(lsNumber);
				if (lsNumber == null) {
					Log.e(LOG_TAG,
							"Validator.getMetaswitchFormattedNumber(lsNumber) is null");
				} else if (lsNumber.trim().length() == 0) {
					lsNumber = originalRemotePartyExtension;
					if (lsNumber == null) {
						Log.e(LOG_TAG,
								"originalRemotePartyExtension is null");
					}
				}
			} else {
				lsNumber = "";
			}
		} else {
			// Domain hidden: the part after '@' is dropped, so "1001@dom" becomes "1001". If the
			// name's part before '@' equals that number, the name becomes the formatted number,
			// which keeps a bare URI from showing as a name.
			if (!lbShowUriDomain) {
				liRemoveFrom = lsNumber.indexOf("@");
				if (liRemoveFrom > 0) {
					lsNumber = (String) lsNumber.subSequence(0, liRemoveFrom);
				}
				if (!TextUtils.isEmpty(lsName)) {
					liRemoveFrom = lsName.indexOf("@");
					if (liRemoveFrom > 0) {
						if (((String) lsName.subSequence(0, liRemoveFrom))
								.compareTo(lsNumber) == 0) {
							lsName = PhoneNumberUtils
									.formatNumber(((String) lsName
											.subSequence(0, liRemoveFrom)));
						}
					}
				}
			} else {
				// Domain shown: a bare number gets the account domain added, and everything from
				// the first ';' is cut. For example, "1001" becomes "1001@dom", and
				// "1001@dom;transport=tcp" becomes "1001@dom".
				if (!lsNumber.contains("@")) {
					lsNumber = lsNumber + "@"
							+ commLogDataObject.getAccountDomain();
				}
				liRemoveFrom = lsNumber.indexOf(";");
				if (liRemoveFrom > 0) {
					lsNumber = (String) lsNumber.subSequence(0, liRemoveFrom);
				}
				if (!TextUtils.isEmpty(lsName)) {
					liRemoveFrom = lsName.indexOf(";");
					if (liRemoveFrom > 0) {
						if (((String) lsName.subSequence(0, liRemoveFrom))
								.compareTo(lsNumber) == 0) {
							lsName = PhoneNumberUtils
									.formatNumber(((String) lsName
											.subSequence(0, liRemoveFrom)));
						}
					}
				}
			}

			// If there is still no name, the number moves into the name slot and lsNumber is
			// emptied. A URI supplies its user part; a plain number is passed through
			// PhoneNumberUtils.formatNumber. The row then shows one line instead of repeating the
			// value.
			if (TextUtils.isEmpty(lsName)) {
				if (lsNumber.contains("@")) {
					liRemoveFrom = lsNumber.indexOf("@");
					if (liRemoveFrom > 0) {
						lsName = (String) lsNumber.subSequence(0,
								liRemoveFrom);
					}
				} else {
					lsName = PhoneNumberUtils.formatNumber(lsNumber);
				}
				lsNumber = "";
			}
		}

		// Voicemail is detected by comparing the name with the localized tVoiceMail string. Such a
		// row shows only that label in the first-name view.
		boolean isVoiceMail = TextUtils.equals(lsName,
				mMainActivity.getResources().getText(R.string.tVoiceMail));
		if (isVoiceMail) {
			loItem.getLastName().setVisibility(View.GONE);
			loItem.getNumber().setVisibility(View.GONE);
			loItem.getLabel().setVisibility(View.GONE);
			loItem.getFirstName().setText(
					mMainActivity.getResources().getString(
							R.string.tVoiceMail));
			loItem.getNumber().setText(
					TextUtils.isEmpty(lsNumber) ? lsName : lsNumber);
		} else {
			// The first word goes to the first-name view and the remaining words are joined into
			// the last-name view. "Ann Lee Ray" becomes "Ann" and "Lee Ray". Showing either part
			// hides the number view.
			if (lsName != null) {
				if (lsName.contains(" ")) {
					String[] splitName = lsName.trim().split(" ");
					String firstName = splitName[0].trim();
					String lastName = "";
					for (int i = 1; i < splitName.length; i++) {
						lastName = lastName + " " + splitName[i];
					}
					if (firstName.trim().isEmpty()) {
						loItem.getFirstName().setVisibility(View.GONE);
					} else {
						loItem.getFirstName()
								.setText(firstName.trim());
						loItem.getFirstName().setVisibility(View.VISIBLE);
						loItem.getNumber().setVisibility(View.GONE);
					}

					if (lastName.trim().isEmpty()) {
						loItem.getLastName().setVisibility(View.GONE);
					} else {
						loItem.getLastName().setText(
								lastName.trim());
						loItem.getLastName()
								.setVisibility(View.VISIBLE);
						loItem.getNumber().setVisibility(View.GONE);
					}
				} else {
					loItem.getLastName().setVisibility(View.GONE);
					if (lsName.trim().isEmpty()) {
						loItem.getFirstName().setVisibility(View.GONE);
					} else {
						loItem.getFirstName().setText(lsName.trim());
						loItem.getFirstName().setVisibility(View.VISIBLE);
						loItem.getNumber().setVisibility(View.GONE);
					}
				}
			}
			// The number text is set even when the view is hidden. Its visibility is decided
			// afterwards by _updateVisibilities.
			loItem.getNumber().setText(lsNumber);
		}

		loItem.getCallTime().setText(lsDate);
		// A number-type label is shown only when the entry is linked to a contact (id > 0).
		// "Softphone" and "Home" are replaced with localized strings; any other type is shown as
		// stored. Otherwise the generic tPhone text is used.
		if ((lsNumberType != null && !TextUtils.isEmpty(lsNumberType))
				&& commLogDataObject.getContactId() > 0) {
			if (lsNumberType.trim().equalsIgnoreCase("Softphone")) {
				lsNumberType = mMainActivity
						.getString(R.string.tPhoneTypeSoftphone);
			} else if (lsNumberType.trim().equalsIgnoreCase("Home")) {
				lsNumberType = mMainActivity
						.getString(R.string.tPhoneTypeHome);
			}
			loItem.getLabel().setText((CharSequence) lsNumberType);
		} else {
			loItem.getLabel().setText(mMainActivity.getString(R.string.tPhone));
		}

		// The recording indicator appears only when recording is enabled and the entry's recording
		// file still exists on storage.
		if (mSettingsUiCtrl.callRecordingEnabled()) {
			loItem.getCallRecordedIndicator().setVisibility(
					RecordingUtils.fileExists(commLogDataObject
							.getRecordingFile()) ? View.VISIBLE : View.GONE);
		} else {
			loItem.getCallRecordedIndicator().setVisibility(View.GONE);
		}
		final int pos = position;
		// When the earlier steps moved the number into the name and emptied lsNumber, the name is
		// what gets dialled from the icon tags.
		final String numberForCall = (lsNumber != null && !lsNumber.isEmpty()) ? lsNumber
				: lsName;

		final CallLogMainScreenAdapter adapter = this;

		// The tag encodes "number, action, account". onClick splits it back into three fields, and
		// action "3" (the call-button index) means call.
		loItem.getCallIcon().setImageDrawable(mArDrawables[llAction]);
		loItem.getCallIcon().setTag(
				"" + numberForCall + ", " + llAction + ", " + lsAccount);
		// callDialog must run before mNoVideoButton is checked, because building the dialog is
		// what sets that flag for this entry.
		loItem.getCallIcon().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CallLogDataObject dataObj = (CallLogDataObject) getItem(pos);
				IUIController uiCtrl = mMainActivity.getUIController();
				callDialog(dataObj, adapter);

				// If a direct call fails, the controller's last error is posted to the status bar
				// and the list is refreshed.
				if (mSettingsUiCtrl.getBool(ESetting.SingleTouchtoCall)
						&& mNoVideoButton) {
					if (!uiCtrl.getPhoneUICBase().getUICtrlEvents()
							.call(dataObj.getNumber(), dataObj.getAccount())) {
						BriaError error = uiCtrl.getPhoneUICBase()
								.getUICtrlEvents().getLastError();
						uiCtrl.getStatusBarUICBase()
								.getUICtrlEvents()
								.sendNewMsg(
										new StatusMessage(
												error,
												EStatusMsgCategory.OTHER_CATEGORY));
						adapter.notifyDataSetChanged();
					}
				} else {
					mMainActivity.getUIController().getDialogUICBase()
							.getUICtrlEvents().show(mDialog);

					// The dialog's window is widened to full width after it is shown.
					if (mDialog != null) {
						LayoutParams lp = mDialog.getWindow()
								.getAttributes();
						lp.width = LayoutParams.FILL_PARENT;
						lp.height = LayoutParams.WRAP_CONTENT;
						mDialog.getWindow().setAttributes(lp);
					}
				}

			}
		});
		// Missed calls get red names and numbers, and all others get black. Both branches set all
		// three colours, so a recycled row never keeps the previous row's colour.
		loItem.getCallTypeIcon().setImageDrawable(mArDrawables[llCallStatus]);
		if (llCallStatus == CommLogs.CALL_MISSED) { // missed
			int red = 0xFFFF0000;
			loItem.getFirstName().setTextColor(red);
			loItem.getLastName().setTextColor(red);
			loItem.getNumber().setTextColor(red);
		} else {
			int black = 0xFF000000;
			loItem.getFirstName().setTextColor(black);
			loItem.getLastName().setTextColor(black);
			loItem.getNumber().setTextColor(black);
		}
		// The transfer icon reuses the same tag format with the transfer index. This adapter's own
		// onClick handles the tap and acts when the index is "4".
		loItem.getTransferIcon().setImageDrawable(mArDrawables[llTransfer]);
		loItem.getTransferIcon().setTag(
				"" + numberForCall + ", " + llTransfer + ", " + lsAccount);
		loItem.getTransferIcon().setOnClickListener(CallLogMainScreenAdapter.this);

		// This must run after the name views are set, because it shows the number view only when
		// neither name view is visible.
		_updateVisibilities(loItem, commLogDataObject.isAnonymous());
		
		Utils.applyFontsToAllChildViews((ViewGroup) loView, true);

		// The call and transfer icons are tinted with the ColorPhoneCall setting, falling back to
		// ColorBrandDefault.
		Collection<ColoringData> mapping = new ArrayList<ColoringData>();
		mapping.add(new ColoringData(R.id.ivCall_CommLogMain,
				ESetting.ColorPhoneCall, ESetting.ColorBrandDefault,
				EColoringMode.Simple, true));
		mapping.add(new ColoringData(R.id.ivTransfer_CommLogMain,
				ESetting.ColorPhoneCall, ESetting.ColorBrandDefault,
				EColoringMode.Simple, true));
		ColoringHelper.colorViews((ViewGroup) loView, mapping);

		return loView;
	}

	/**
	 * Replaces mDialog with a new action dialog for dataObj and wires its buttons. The dialog
	 * shows the number formatted by the same ShowUriDomain rule as the rows, but every call uses
	 * the raw stored number. It also records in mNoVideoButton whether a video option is offered.
	 */
	private void callDialog(final CallLogDataObject dataObj,
			final BaseAdapter superAdapter) {
		mDialog = new Dialog(mMainActivity);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.commlog_actions);

		TextView callButton = (TextView) mDialog
				.findViewById(R.id.commlog_accounts_tvCallNumber);
		TextView videoButton = (TextView) mDialog
				.findViewById(R.id.commlog_accounts_tvVideoNumber);

		String lsNumber = dataObj.getNumber();

		ISettingsUiCtrlActions mSettingsUiCtr = mMainActivity
				.getUIController().getSettingsUICBase().getUICtrlEvents();
		boolean lbShowUriDomain = mSettingsUiCtr
				.getBool(ESetting.ShowUriDomain);
		int liRemoveFrom;

		// A null number skips both formatting steps and appears as "null" in the button texts.
		if (lsNumber != null && !lbShowUriDomain) {
			liRemoveFrom = lsNumber.indexOf("@");
			if (liRemoveFrom > 0) {
				lsNumber = (String) lsNumber.subSequence(0, liRemoveFrom);
			}
		}
		if (lbShowUriDomain && lsNumber != null && !lsNumber.contains("@")) {
			lsNumber = lsNumber + "@" + dataObj.getAccountDomain();
		}

		callButton.setText(LocalString.getStr(R.string.tCallNumber) + " "
				+ lsNumber);
		videoButton.setText(LocalString.getStr(R.string.tVideoNumber) + " "
				+ lsNumber);

		final IAccountsUiCtrlActions accCtrl = mMainActivity.getUIController()
				.getAccountsUICBase().getUICtrlEvents();
		Account acc = accCtrl.getAccount(dataObj.getAccount());

		// A plain tap calls on the entry's own account. On failure it posts the error and
		// refreshes the list, and it dismisses the dialog either way.
		callButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				IUIController uiCtrl = mMainActivity.getUIController();
				if (!uiCtrl.getPhoneUICBase().getUICtrlEvents()
						.call(dataObj.getNumber(), dataObj.getAccount())) {
					BriaError error = uiCtrl.getPhoneUICBase()
							.getUICtrlEvents().getLastError();
					uiCtrl.getStatusBarUICBase()
							.getUICtrlEvents()
							.sendNewMsg(
									new StatusMessage(error,
											EStatusMsgCategory.OTHER_CATEGORY));
					superAdapter.notifyDataSetChanged();
				}
				if (mDialog != null && mDialog.isShowing()) {
					mMainActivity.getUIController().getDialogUICBase()
							.getUICtrlEvents().dismiss(mDialog);
				}
			}
		});

		// A long press lets the user pick another account. This happens only when more than one
		// SIP account is active; otherwise the press does nothing, but true is still returned so
		// no plain click follows.
		callButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				if (accCtrl.getNumberActiveAccounts(EAccountType.Sip) > 1) {
					final IPhoneUIEvents phoneUiCtrl = mMainActivity
							.getUIController().getPhoneUICBase()
							.getUICtrlEvents();
					AccountChooserDialog accountDialog = new AccountChooserDialog(
							mMainActivity, accCtrl, EAccountType.Sip,
							new IAccountChooserDialogCallback() {
								@Override
								public void onAccountChosen(String accountNickname) {
									String callNum = dataObj.getNumber();
									// The chosen number must pass as a user name or phone number.
									// If it does not, a toast is shown and no call is placed.
									if (Validator.isValidUserName(callNum)
											|| Validator
													.isValidPhoneNumber(callNum)) {
										if (!phoneUiCtrl
												.call(callNum, accountNickname)) {
											BriaError error = phoneUiCtrl
													.getLastError();
											StatusMessage statMsg = new StatusMessage(
													error,
													EStatusMsgCategory.PHONE_CATEGORY);
											mMainActivity.getUIController()
													.getStatusBarUICBase()
													.getUICtrlEvents()
													.sendNewMsg(statMsg);
										}
									} else {
										CustomToast.makeCustText(
												mMainActivity,
												R.string.tDialNumberIncorrect1,
												Toast.LENGTH_LONG).show();
									}
								}
							});
					accountDialog.show();
					if (mDialog != null && mDialog.isShowing()) {
						mMainActivity.getUIController().getDialogUICBase()
								.getUICtrlEvents().dismiss(mDialog);
					}
				}
				return true;
			}
		});

		// The video option is offered only when the account has video enabled and AlwaysOfferVideo
		// is off.
		if (accCtrl.isVideoEnabled(acc)
				&& !acc.getBool(EAccSetting.AlwaysOfferVideo)) {
			mNoVideoButton = false;

			videoButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {

					IUIController uiCtrl = mMainActivity.getUIController();
					if (!uiCtrl.getPhoneUICBase().getUICtrlEvents()
							.callVideo(dataObj.getNumber(), dataObj.getAccount())) {
						BriaError error = uiCtrl.getPhoneUICBase()
								.getUICtrlEvents().getLastError();
						uiCtrl.getStatusBarUICBase()
								.getUICtrlEvents()
								.sendNewMsg(
										new StatusMessage(error,
												EStatusMsgCategory.OTHER_CATEGORY));
						superAdapter.notifyDataSetChanged();
					}
					if (mDialog != null && mDialog.isShowing()) {
						mMainActivity.getUIController().getDialogUICBase()
								.getUICtrlEvents().dismiss(mDialog);
					}
				}
			});

			videoButton.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					if (accCtrl.getNumberActiveAccounts(EAccountType.Sip) > 1) {
						final IPhoneUIEvents phoneUiCtrl = mMainActivity
								.getUIController().getPhoneUICBase()
								.getUICtrlEvents();
						AccountChooserDialog accountDialog = new AccountChooserDialog(
								mMainActivity, accCtrl, EAccountType.Sip,
								new IAccountChooserDialogCallback() {
									@Override
									public void onAccountChosen(String accountNickname) {
										String callNum = dataObj.getNumber();
										if (Validator.isValidUserName(callNum)
												|| Validator
														.isValidPhoneNumber(callNum)) {
											if (!phoneUiCtrl.callVideo(
													callNum,
													accountNickname)) {
												BriaError error = phoneUiCtrl
														.getLastError();
												StatusMessage statMsg = new StatusMessage(
														error,
														EStatusMsgCategory.PHONE_CATEGORY);
												mMainActivity
														.getUIController()
														.getStatusBarUICBase()
														.getUICtrlEvents()
														.sendNewMsg(statMsg);
											}
										} else {
											CustomToast.makeCustText(
													mMainActivity,
													R.string.tDialNumberIncorrect1,
													Toast.LENGTH_LONG).show();
										}
									}
								});
						accountDialog.show();
						if (mDialog != null && mDialog.isShowing()) {
							mMainActivity.getUIController().getDialogUICBase()
									.getUICtrlEvents().dismiss(mDialog);
						}
					}
					return true;
				}
			});
		} else {
			// Hiding the whole video row, not just the button, and setting mNoVideoButton lets a
			// single touch place a voice call directly.
			mDialog.findViewById(R.id.commlog_accounts_llVideoCall)
					.setVisibility(View.GONE);
			mNoVideoButton = true;
		}
	}

	/**
	 * Decides row visibility from the live phone state. The call icon hides during two calls or
	 * for anonymous entries. The transfer icon shows only with exactly one call in eInCall. The
	 * number shows only when neither name view is visible.
	 */
	private void _updateVisibilities(CallLogItemWrapper listItem,
			boolean anonymous) {
		int callCount = mMainActivity.getUIController()
				.getPhoneUICBase().getUICtrlEvents().getCallCount();
		listItem.getCallIcon().setVisibility(
				callCount == 2 || anonymous ? View.GONE : View.VISIBLE);

		if (callCount == 1
				&& mMainActivity.getUIController().getPhoneUICBase()
						.getState().getPhoneState() == IPhoneCtrlEvents.EPhoneState.eInCall
				&& !mCallTransferDisabled && !anonymous) {
			listItem.getTransferIcon().setVisibility(View.VISIBLE);
		} else {
			listItem.getTransferIcon().setVisibility(View.GONE);
		}

		if (!anonymous
				&& listItem.getFirstName().getVisibility() != View.VISIBLE
				&& listItem.getLastName().getVisibility() != View.VISIBLE) {
			listItem.getNumber().setVisibility(View.VISIBLE);
		} else {
			listItem.getNumber().setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the long-press menu for the entry at menuInfo.position and stores it in
	 * mSelectedCommLogDataObject for onMenuItemClick. Each item is added only when its action can
	 * apply, based on anonymity, settings, call count, contact existence and the log filter.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenuInfo menuInfoIn) {
		Log.d(LOG_TAG, "onCreateContextMenu!");

		// Only adapter-view menus are handled. Any other menu info type logs an error and leaves
		// the menu empty.
		AdapterContextMenuInfo menuInfo;
		try {
			menuInfo = (AdapterContextMenuInfo) menuInfoIn;
		} catch (ClassCastException e) {
			Log.e(LOG_TAG, "bad menuInfoIn", e);
			return;
		}

		ISettingsUiCtrlActions mSettingsUiCtr = mMainActivity
				.getUIController().getSettingsUICBase().getUICtrlEvents();
		boolean lbShowUriDomain = mSettingsUiCtr
				.getBool(ESetting.ShowUriDomain);

		mSelectedCommLogDataObject = mLogUiCtrl
				.getCallLogItem(menuInfo.position);
		String number = mSelectedCommLogDataObject.getNumber();
		String name = mSelectedCommLogDataObject.getName();
		// numberWithoutAt is the user part used for contact lookups, independent of the display
		// formatting below.
		String numberWithoutAt = number;
		if (number.contains("@")) {
			int positionOfAt = number.indexOf("@");
			numberWithoutAt = number.substring(0, positionOfAt);
		}

		// The directory lookup tries the number as stored and then the other domain form. "1001"
		// becomes "1001@" plus the account domain, and "1001@dom" becomes "1001". The first
		// match's name becomes the entry's key; no match sets it to "".
		if (mSettingsUiCtrl.genbandEnabled()) {
			IGenbandContactUICtrlEvents genbandUic = mMainActivity
					.getUIController().getGenbandContactUICBase()
					.getUICtrlEvents();
			List<GenbandContactDataObject> friends = genbandUic
					.getContactByNumber(number,
							mSelectedCommLogDataObject.getAccount());
			if (friends == null || friends.isEmpty()) {
				Account acc = mAccountsUiCtrl
						.getAccount(mSelectedCommLogDataObject.getAccount());
				if (acc != null) {
					String numberTmp;
					if (number.contains("@")) {
						numberTmp = number.substring(0, number.indexOf("@"));
					} else {
						numberTmp = String.format("%s@%s", number,
								acc.getDomain());
					}
					friends = genbandUic.getContactByNumber(numberTmp,
							mSelectedCommLogDataObject.getAccount());
				}
			}
			if (friends != null && !friends.isEmpty()) {
				mSelectedCommLogDataObject.setGenbandKey(friends.get(0)
						.getName());
			} else {
				mSelectedCommLogDataObject.setGenbandKey("");
			}
		}
		int len;
		// The header and item texts use the same domain rule as the rows, with the mIsMetaswitch
		// formatting applied after it.
		if (lbShowUriDomain) {
			if (!number.contains("@")) {
				number = number + "@"
						+ mSelectedCommLogDataObject.getAccountDomain();
			}
		} else {
			len = number.indexOf('@');
			if (len > 0)
				number = number.substring(0, len);
		}

		if (mIsMetaswitch)
			number = Validator.getMetaswitchFormattedNumber(number);

		ISettingsUiCtrlActions mSettingsUiCtr1 = mMainActivity
				.getUIController().getSettingsUICBase().getUICtrlEvents();
		// Domain-hidden mode strips the domain a second time, because the mIsMetaswitch formatting
		// runs after the first strip.
		if (!mSettingsUiCtr1.getBool(ESetting.ShowUriDomain)
				&& number.contains("@")) {
			StringTokenizer st1 = new StringTokenizer(number, "@");
			number = st1.nextToken();
		}

		// The header shows the stored name when there is one, and otherwise the formatted number.
		if (!TextUtils.isEmpty(name)) {
			menu.setHeaderTitle(name);
		} else {
			menu.setHeaderTitle(number);
		}

		if (!mSelectedCommLogDataObject.isAnonymous()) {
			menu.add(0, MENU_ITEM_CALL, 0,
					mMainActivity.getText(R.string.callLog)
							+ " " + number).setOnMenuItemClickListener(this);

			String nickname = mSelectedCommLogDataObject.getAccount();
			// An account stored as null or as the text "null" falls back to the primary account
			// for the video check.
			if (nickname == null || nickname.equals("null"))
				nickname = "";
			Account acc;
			if (nickname.equals("")) {
				acc = mAccountsUiCtrl.getPrimaryAccount();
			} else {
				acc = mAccountsUiCtrl.getAccount(nickname);
			}
			if (mAccountsUiCtrl.isVideoEnabled(acc)
					&& !acc.getBool(EAccSetting.AlwaysOfferVideo)) {
				menu.add(0, MENU_ITEM_VIDEOCALL, 0,
						mMainActivity
								.getText(R.string.videoCallLog)
								+ " " + number).setOnMenuItemClickListener(this);
			} 

			// Transfer is offered only with exactly one active call, with broadWorksEnabled()
			// false, and with transfer not disabled.
			if (mMainActivity.getUIController().getPhoneUICBase()
					.getUICtrlEvents().getCallCount() == 1
					&& !mSettingsUiCtrl.broadWorksEnabled()
					&& !mCallTransferDisabled) {
				menu.add(
						0,
						MENU_ITEM_TRANSFER,
						0,
						mMainActivity
								.getText(R.string.callTransferLog)
								+ " " + number).setOnMenuItemClickListener(this);
			}
		}

		if (!mSettingsUiCtrl.broadWorksEnabled()) {
			menu.add(0, MENU_ITEM_DELETE,
					0, R.string.deletLog).setOnMenuItemClickListener(
					this);
		}

		if (RecordingUtils.fileExists(mSelectedCommLogDataObject
				.getRecordingFile()) && !mSettingsUiCtrl.broadWorksEnabled()) {
			menu.add(0, MENU_ITEM_DELETE_CALL_RECORDING, 0,
					R.string.tDeleteCallRecording).setOnMenuItemClickListener(
					this);
		}

		// A known contact (local, or with a directory key found above) gets "view details".
		// Otherwise, when the number is non-empty, the menu offers "add", plus "update existing"
		// if any contacts exist.
		if (!mSelectedCommLogDataObject.isAnonymous()) {
			if ((mContactsUiCtrl.isNumberExistingInContacts(numberWithoutAt))
					|| (!TextUtils.isEmpty(mSelectedCommLogDataObject
							.getGenbandKey()))) {
				menu.add(0, MENU_ITEM_VIEW,
						0, R.string.viewLogContactDetails)
						.setOnMenuItemClickListener(this);
			} else {
				if (!mSettingsUiCtrl.broadWorksEnabled()
						&& number != null && number.length() != 0) {
					menu.add(0, MENU_ITEM_ADD,
							0, R.string.addLogToContacts)
							.setOnMenuItemClickListener(this);
					// A failure while counting contacts is logged and rethrown as an unchecked
					// exception.
					try {
						final ContactTabScreenListAdapter adapter = new ContactTabScreenListAdapter(
								mMainActivity);
						if (adapter.getCount() > 0) {
							menu.add(0,
									MENU_ITEM_UPDATE, 0,
									R.string.updateExistingLogContactDetails)
									.setOnMenuItemClickListener(this);
						}
					} catch (Exception e) {
						Log.e(LOG_TAG, "caught exception #02");
						throw new RuntimeException(e);
					}
				}
			}
		}

		// Exactly one filter-specific delete is added, matching the list's current filter. "Delete
		// all" under the ALL filter ignores broadWorksEnabled(), while the other three require it
		// to be false.
		if (mLogUiCtrl.getCallLogFilterType() == ECallLogFilterType.ALL) {
			menu.add(0, MENU_ITEM_DELETE_ALL,
					0, R.string.tDeleteAllLog)
					.setOnMenuItemClickListener(this);
		} else if (mLogUiCtrl.getCallLogFilterType() == ECallLogFilterType.IN) {
			if (!mSettingsUiCtrl.broadWorksEnabled()) {
				menu.add(0,
						MENU_ITEM_DELETE_INCOIMING, 0,
						R.string.tDeleteInLog).setOnMenuItemClickListener(this);
			}
		} else if (mLogUiCtrl.getCallLogFilterType() == ECallLogFilterType.OUT) {
			if (!mSettingsUiCtrl.broadWorksEnabled()) {
				menu.add(0,
						MENU_ITEM_DELETE_OUTGOING, 0,
						R.string.tDeleteOutLog).setOnMenuItemClickListener(this);
			}
		} else if (mLogUiCtrl.getCallLogFilterType() == ECallLogFilterType.MISSED) {
			if (!mSettingsUiCtrl.broadWorksEnabled()) {
				menu.add(0,
						MENU_ITEM_DELETE_MISSED, 0,
						R.string.tDeleteMissedLog).setOnMenuItemClickListener(
						this);
			}
		}

		// SMS and IM items need FeatureImps and the matching setting, and the entry's account must
		// support the service.
		if (!mSelectedCommLogDataObject.isAnonymous()) {
			boolean featureImps = mSettingsUiCtrl
					.checkAppFeature(ESetting.FeatureImps);
			Account account = mAccountsUiCtrl
					.getAccount(mSelectedCommLogDataObject.getAccount());

			if (featureImps
					&& mSettingsUiCtrl.getBool(ESetting.Sms)
					&& (account != null && account.getIsSms())) {
				menu.add(0, MENU_ITEM_SEND_SMS,
						0, R.string.tSendSms)
						.setOnMenuItemClickListener(this);
			}
			if (featureImps
					&& mSettingsUiCtrl.getBool(ESetting.ImPresence)
					&& (account != null && account.getIsIMPresence())) {
				// The IM item needs the number to be a known buddy on the account's domain. With
				// the domain shown, number already carries "@domain", so the user part is used
				// instead to avoid "1001@dom@dom".
				if (!mSettingsUiCtrl.broadWorksEnabled() && (mBuddyUiCtrl.getBuddy((lbShowUriDomain ? numberWithoutAt : number) + "@"
						+ account.getDomain(), account.getNickname()) != null)) {
					menu.add(0, MENU_ITEM_SEND_IM,
							0, R.string.tBuddySendIM)
							.setOnMenuItemClickListener(this);
				}
			}
		}
	}

	/**
	 * Runs the menu action for mSelectedCommLogDataObject, the entry set by onCreateContextMenu.
	 * It returns true for every known item id and false only for unknown ids.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		Log.d(LOG_TAG,
				"onContextItemSelected! Item id is: " + item.getItemId());
		String number = mSelectedCommLogDataObject.getNumber();
		String name = mSelectedCommLogDataObject.getName();
		String account = mSelectedCommLogDataObject.getAccount();
		String numberWithoutAt = number;
		if (number.contains("@")) {
			int positionOfAt = number.indexOf("@");
			numberWithoutAt = number.substring(0, positionOfAt);
		}

		final IUIController uiCtrl = mMainActivity.getUIController();
		boolean returnValue = false;

		switch (item.getItemId()) {
		// The recording file and call status are passed together with the id, so the controller
		// can remove both the row and its recording.
		case MENU_ITEM_DELETE: {
			final int id = mSelectedCommLogDataObject.getId();
			final String recFileName = mSelectedCommLogDataObject
					.getRecordingFile();
			uiCtrl.getLogUICBase().getUICtrlEvents().deleteLog(id,
					recFileName, mSelectedCommLogDataObject.getCallStatus());
			returnValue = true;
			break;
		}
		case MENU_ITEM_CALL:
			if (!mMainActivity.getUIController().getPhoneUICBase()
					.getUICtrlEvents().call(number, account)) {
				BriaError error = uiCtrl.getPhoneUICBase().getUICtrlEvents()
						.getLastError();
				uiCtrl.getStatusBarUICBase()
						.getUICtrlEvents()
						.sendNewMsg(
								new StatusMessage(error,
										EStatusMsgCategory.OTHER_CATEGORY));
			}
			returnValue = true;
			break;

		// Transfer acts only when exactly one call exists, taking the first call from a copy of
		// the call list. If that call cannot be transferred, a status message explains why and no
		// transfer happens.
		case MENU_ITEM_TRANSFER: {
			final IPhoneUIEvents phoneUiCtrl = mMainActivity.getUIController()
					.getPhoneUICBase().getUICtrlEvents();
			if (phoneUiCtrl.getCallCount() == 1) {
				CallData call = phoneUiCtrl.getCallListCopy().get(0);
				if (call.isTransferPossible()) {
					phoneUiCtrl.transfer(call.getCallId(), number, account, false);
					super.notifyDataSetChanged();
				} else {
					mMainActivity
							.getUIController()
							.getStatusBarUICBase()
							.getUICtrlEvents()
							.sendNewMsg(
									new StatusMessage(
											LocalString
													.getStr(R.string.tPhoneTabTransferNotPossible),
															EStatusMsgCategory.PHONE_CATEGORY,
															StatusMessage.EStatusMsgType.MSG_TYPE_STATUS));
				}
			}
			returnValue = true;
			break;
		}
		// Prefills a new contact with the entry's number and name, using the softphone subtype
		// when HaveSoftphoneType is on and mobile otherwise, then opens the edit screen.
		case MENU_ITEM_ADD: {
			PhoneNumber lNumber = new PhoneNumber();
			lNumber.setNumber(number);
			boolean haveSoftphone = mSettingsUiCtrl
					.getBool(ESetting.HaveSoftphoneType);
			if (haveSoftphone) {
				lNumber.setSubType(ContactFullInfo.SOFTPHONE_SUBTYPE); // softphone number type
			} else {
				lNumber.setSubType(Phone.TYPE_MOBILE);
			}

			ContactFullInfo lContact = new ContactFullInfo();
			lContact.getPhones().add(lNumber);
			if (!TextUtils.isEmpty(name)) {
				lContact.setFirstName(name);
			}

			mMainActivity.getUIController().getContactsUICBase()
					.getUICtrlEvents().setContactForScreens(lContact);
			mMainActivity.getScreenManager().showScreen(
					EScreenContainer.DetailsScreen, EScreen.ContactEditScreen);
			returnValue = true;
			break;
		}
		// Resolves the contact to show, in this order: the entry's contact id; a lookup by user
		// part when the id is -1; a linked social profile merged in when FeatureFacebook is on;
		// and finally the directory key. If nothing resolves, no screen opens but the item is
		// still consumed.
		case MENU_ITEM_VIEW: {
			ContactFullInfo lContact = null;
			int id = mSelectedCommLogDataObject.getContactId();
			ContactData cd = null;
			if (id == -1) {
				cd = mContactsUiCtrl
						.getContactByNumber(numberWithoutAt);
				if (cd != null) {
					id = cd.getId();
				}
			}
			if (id > -1) {
				if (cd != null) {
					lContact = new ContactFullInfo(cd);
				} else {
					lContact = mContactsUiCtrl
							.getFullContactData(id);
				}
				// The merged profile is used only when a contact matches both number and name;
				// otherwise the plain contact data stays.
				if (mSettingsUiCtrl.getBool(ESetting.FeatureFacebook)) {
					FacebookContactDataObject fbContact = mContactsUiCtrl
							.getFacebookDataByContactId(id);
					if (fbContact != null) {
						ContactData smallData = mContactsUiCtrl
								.getContactByNumberAndName(number, name);
						if (smallData != null) {
							smallData.setIsFacebookMerged(true);
							smallData.setFacebookLink(fbContact.getLink());
							smallData.setFacebookUid(fbContact.getId());
							lContact = new ContactFullInfo(smallData);
						}
					}
				}
			} else {
				if (mSettingsUiCtrl.genbandEnabled()) {
					String key = mSelectedCommLogDataObject.getGenbandKey();
					if (!TextUtils.isEmpty(key)) {
						try {
							GenbandContactDataObject friend = mMainActivity
									.getUIController()
									.getGenbandContactUICBase()
									.getUICtrlEvents()
									.getContact(key,
											mSelectedCommLogDataObject
													.getAccount());
							if (friend != null) {
								lContact = GenbandContactDataConversion
										.getFriendsContactFullInfo(friend);
							}
						} catch (GenbandException e) {
							e.printStackTrace();
						}
					}
				}
			}

			if (lContact != null) {
				mMainActivity.getUIController().getContactsUICBase()
						.getUICtrlEvents().setContactForScreens(lContact);
				ScreenKey key = null;
				key = new ScreenKey(
						EScreen.ViewContacts.getScreenID(),
						mSettingsUiCtrl.genbandEnabled() ? ContactViewScreenType.Genband
								: ContactViewScreenType.Regular);
				mMainActivity.getScreenManager().showScreen(
						EScreenContainer.DetailsScreen, key);
			}
			returnValue = true;
			break;
		}

		case MENU_ITEM_DELETE_ALL: {
			mLogUiCtrl.deleteAllLog();
			returnValue = true;
			break;
		}

		case MENU_ITEM_DELETE_INCOIMING: {
			mLogUiCtrl.deleteIncomingCallsLog();
			returnValue = true;
			break;
		}
		case MENU_ITEM_DELETE_OUTGOING: {
			mLogUiCtrl.deleteOutgoingCallsLog();
			returnValue = true;
			break;
		}
		case MENU_ITEM_DELETE_MISSED: {
			mLogUiCtrl.deleteMissedCallsLog();
			returnValue = true;
			break;
		}

		// Asks for confirmation before deleting only the recording file. The selected entry is
		// captured first, so a later long press cannot change which file the confirmation deletes.
		case MENU_ITEM_DELETE_CALL_RECORDING: {
			final CallLogDataObject commLogDataObjectCopy = mSelectedCommLogDataObject;
			AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
			builder.setMessage(R.string.tAreYouSureToDeleteCallLog)
					.setCancelable(true)
					.setPositiveButton(R.string.tYes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									RecordingUtils
											.deleteFile(commLogDataObjectCopy
													.getRecordingFile());
									notifyDataSetChanged();
								}
							}).setNegativeButton(R.string.tNo,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			mMainActivity.getUIController().getDialogUICBase()
					.getUICtrlEvents().show(builder.create());
			returnValue = true;
			break;
		}

		// Opens the "add to existing contact" chooser with the number, domain stripped when
		// hidden. The choice returns through onExistingContactSelected.
		case MENU_ITEM_UPDATE:
			try {
				boolean lbShowUriDomain = mSettingsUiCtrl
						.getBool(ESetting.ShowUriDomain);

				if (!lbShowUriDomain) {
					int liRemoveFrom = number.indexOf("@");
					if (liRemoveFrom > 0) {
						number = (String) number.subSequence(0, liRemoveFrom);
					}
				}
				// On API levels above 10 the chooser uses the CustomDialog_v10 style; on lower
				// levels theme 0 is passed.
				int theme = 0;
				if (Utils.getApiLevel() > 10)
					theme = R.style.CustomDialog_v10;
				mContactsAddToExisting = new ContactsAddToExisting(
						mMainActivity, this, number, theme);
				mMainActivity
						.getUIController()
						.getDialogUICBase()
						.getUICtrlEvents()
						.show(mContactsAddToExisting);
				returnValue = true;
			} catch (Exception e) {
				Log.e(LOG_TAG, "caught exception #03");
				throw new RuntimeException(e);
			}
			break;

		case MENU_ITEM_VIDEOCALL:
			if (!mMainActivity.getUIController().getPhoneUICBase()
					.getUICtrlEvents().callVideo(number, account)) {
				BriaError error = uiCtrl.getPhoneUICBase().getUICtrlEvents()
						.getLastError();
				uiCtrl.getStatusBarUICBase()
						.getUICtrlEvents()
						.sendNewMsg(
								new StatusMessage(error,
										EStatusMsgCategory.OTHER_CATEGORY));
			}
			returnValue = true;
			break;

		// For a contact entry, the session uses the entry's account when it supports SMS, else the
		// primary account, with a "#SMS_SESSION#"-prefixed address. Without a contact, the primary
		// account and the bare number serve as both address and nickname. A registered SMS account
		// is required, or a toast is shown.
		case MENU_ITEM_SEND_SMS: {
			int id = mSelectedCommLogDataObject.getContactId();
			String remoteAddress = "#SMS_SESSION#"
					+ mSelectedCommLogDataObject.getNumber();
			String nickName = mSelectedCommLogDataObject.getName();

			Account lAccount;
			if (id > -1) {
				lAccount = mAccountsUiCtrl.getAccount(account);
				if (lAccount == null || !lAccount.getIsSms()) {
					lAccount = mAccountsUiCtrl.getPrimaryAccount();
				}
			} else {
				lAccount = mAccountsUiCtrl.getPrimaryAccount();
				remoteAddress = number;
				nickName = number;
			}

			if (lAccount != null && lAccount.getIsSms() && lAccount.isRegistered()) {
				ImSession lImSession = mImUiCtrl.startImSession(
						lAccount.getNickname(), remoteAddress,
						ESessionType.eSMS);
				if (lImSession != null) {
					if (id > -1) {
						lImSession.setContactId(id);
					}
					Presence presence = new Presence(
							"#SMS_SESSION#",
							lAccount);
					lImSession.setPresence(presence);
					lImSession.setNickname(nickName);
					mMainActivity.getUIController().getImUICBase()
							.getUICtrlEvents().setLastIMSession(lImSession);
					mMainActivity.getScreenManager().showScreen(
							EScreenContainer.DetailsScreen,
							EScreen.ImSmsScreen);
				}
			} else {
				CustomToast.makeCustText(mMainActivity,
						LocalString.getStr(R.string.tNoBuddiesToastAccountsSMS),
						Toast.LENGTH_SHORT).show();
			} 
			returnValue = true;
			break;
		}

		// IM needs a linked contact. The entry's account is used if registered; otherwise the
		// first active IM account for the entry's domain. A bare number gets that account's domain
		// before the session starts.
		case MENU_ITEM_SEND_IM: {
			int id = mSelectedCommLogDataObject.getContactId();
			if (id > -1) {
				Account lAccount = mAccountsUiCtrl.getAccount(account);
				if (lAccount == null || !lAccount.isRegistered()) {
					List<Account> accountsForDomain = mAccountsUiCtrl
							.getActiveImAccountsForDomain(mSelectedCommLogDataObject
									.getAccountDomain());
					if (accountsForDomain.size() != 0) {
						lAccount = accountsForDomain.get(0);
					}
				}
				if (lAccount != null && lAccount.getIsIMPresence()
						&& lAccount.isRegistered()) {
					String remoteAddress = mSelectedCommLogDataObject
							.getNumber();
					if (!remoteAddress.contains("@")) {
						remoteAddress = remoteAddress + "@"
								+ lAccount.getDomain();
					}
					ImSession lImSession = mImUiCtrl.startImSession(
							lAccount.getNickname(), remoteAddress,
							ESessionType.eIM);
					if (lImSession != null) {
						lImSession.setContactId(id);
						mMainActivity.getUIController().getImUICBase()
								.getUICtrlEvents().setLastIMSession(lImSession);
						mMainActivity.getScreenManager().showScreen(
								EScreenContainer.DetailsScreen,
								EScreen.ImConversationScreen);
					}
				} else {
					CustomToast
							.makeCustText(mMainActivity,
									LocalString
											.getStr(R.string.tNoBuddiesToastAccountsIM),
									Toast.LENGTH_LONG).show();
				}
			} else {
				Log.e(LOG_TAG,
						"unexpected case: no contact for selected call log");
			}
			returnValue = true;
			break;
		}

		default:
			Log.w(LOG_TAG, "onContextItemSelected! Wrong!");
			break;
		}

		return returnValue;
	}

	/**
	 * A row tap stores the entry in the log controller and opens the detail screen keyed by its
	 * position. A null entry only logs an error.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position,
			long rowId) {
		Log.d(LOG_TAG,
				"Clicked item View:" + v.getId() + " on position: "
						+ position + " rowID:" + rowId);
		CallLogDataObject commLogDataObject = mLogUiCtrl
				.getCallLogItem(position);
		if (commLogDataObject == null) {
			Log.e(LOG_TAG, "mCommLogDataObject is null");
		} else {

			mLogUiCtrl.setCallLogDataObject(commLogDataObject);
			mMainActivity.getScreenManager().showScreen(
					EScreenContainer.DetailsScreen,
					new ScreenKey(
							EScreen.CommLogDetailScreen2.getScreenID(),
							position));

		}

	}

	/**
	 * Handles the transfer icon by parsing its tag. "1001, 4, work" splits into "1001", "4" and
	 * "work", with a limit of 3 so the account keeps any later commas. An account of "null"
	 * becomes "" before the call or transfer.
	 */
	@Override
	public void onClick(View v) {
		String s = (String) v.getTag();
		Log.d("qqq", "tag "+s);
		String nt[] = s.split(",", 3);
		for (int i = 0; i < nt.length; i++) {
			nt[i] = nt[i].trim();
		}
		if (nt != null) {
			String account = nt[2].trim();
			if (account == null || account.equals("null"))
				account = "";

			Log.d(LOG_TAG, "onClick. Address is: " + nt[0]);
			Log.d(LOG_TAG, "onClick. Action is: " + nt[1]);
			Log.d(LOG_TAG, "onClick. Account is: " + account);
			// Index "3" is the call-button drawable, so a tag carrying it places a call.
			if (nt[1].equals("3")) { // Call
				IUIController uiCtrl = mMainActivity.getUIController();
				if (!uiCtrl.getPhoneUICBase().getUICtrlEvents()
						.call(nt[0], account)) {
					BriaError error = uiCtrl.getPhoneUICBase()
							.getUICtrlEvents().getLastError();
					uiCtrl.getStatusBarUICBase()
							.getUICtrlEvents()
							.sendNewMsg(
									new StatusMessage(error,
											EStatusMsgCategory.OTHER_CATEGORY));
					super.notifyDataSetChanged();
				}
			}
			// Index "4" is the transfer-button drawable, so a tag carrying it transfers the single
			// active call to the tagged number.
			if (nt[1].equals("4")) { // Transfer
				final IPhoneUIEvents phoneUiCtrl = mMainActivity
						.getUIController().getPhoneUICBase()
						.getUICtrlEvents();
				if (phoneUiCtrl.getCallCount() == 1) {
					CallData call = phoneUiCtrl.getCallListCopy()
							.get(0);
					if (call.isTransferPossible()) {
						phoneUiCtrl.transfer(call.getCallId(), nt[0],
								account, false);
						super.notifyDataSetChanged();
					} else {
						mMainActivity.getUIController().getStatusBarUICBase()
								.getUICtrlEvents()
								.sendNewMsg(new StatusMessage(LocalString
										.getStr(
												R.string.tPhoneTabTransferNotPossible),
												EStatusMsgCategory.PHONE_CATEGORY,
												StatusMessage.EStatusMsgType.MSG_TYPE_STATUS));
					}
				}
			} else {
				Log.d(LOG_TAG, "onClick. Action Type is IM.");
			}
		}
	}

	/**
	 * The row count always comes from the controller, so it follows deletions without a local
	 * copy.
	 */
	@Override
	public int getCount() {
		return mLogUiCtrl.getListSize();
	}

	@Override
	public Object getItem(int id) {
		return mLogUiCtrl.getCallLogItem(id);
	}

	/**
	 * The id is simply the position; entries have no stable id at this level.
	 */
	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Name matching runs only while the list is at rest. It starts on IDLE, is cancelled when the
	 * user touches to scroll, and is left alone during a fling.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			updateCommLogEntryNames();
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			stopCommLogUpdateThread();
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			break;
		default:
			break;
		}
	}

	/**
	 * One visible row queued for name matching: its contact id, raw number, list position and
	 * current name.
	 */
	public static class QueueElement {
		public int _id;
		public String _number;
		public int _position;
		public String _name;

		public QueueElement(int id, String number, int position, String name) {
			_id = id;
			_number = number;
			_position = position;
			_name = name;
		}
	}

	/**
	 * Worker that takes queued rows in order and checks each name against contacts until the queue
	 * is empty, then stops itself. The queue is read and cleared only under the adapter's monitor;
	 * additions happen inside the synchronized updateCommLogEntryName.
	 */
	public class CommLogUpdateThread extends Thread {
		private ArrayList<QueueElement> queue = new ArrayList<QueueElement>();
		private boolean shouldStopThread;

		public CommLogUpdateThread() {
		}

		public void addToQueue(int id, String number, int position, String name) {
			queue.add(new QueueElement(id, number, position, name));
		}

		/**
		 * Null slots are skipped; updateCommLogEntryNames leaves them for rows it handled itself
		 * or could not read.
		 */
		public void addToQueue(QueueElement[] elems) {
			for (int i = 0; i < elems.length; i++) {
				if (elems[i] != null)
					queue.add(elems[i]);
			}
		}

		public void clearQueue() {
			synchronized (CallLogMainScreenAdapter.this) {
				if (queue.isEmpty() == false) {
					queue.clear();
				}
			}
		}

		/**
		 * Removes and returns the oldest element, or null when the queue is empty. The caller must
		 * hold the adapter's monitor.
		 */
		private QueueElement getFromQueue() {
			QueueElement element;
			if (queue.size() == 0) {
				element = null;
			} else {
				element = queue.get(0);
				queue.remove(0);
			}
			return element;
		}

		@Override
		public void run() {
			while (this.isInterrupted() == false) {
				QueueElement elem;
				synchronized (CallLogMainScreenAdapter.this) {
					elem = getFromQueue();
					// An empty queue ends the thread and clears mCommLogUpdateThread while still
					// holding the lock. That way the next updateCommLogEntryName starts a fresh
					// thread instead of adding to a finished one.
					if (elem == null) {
						Log.i(LOG_TAG,
								"CommLogUpdateThread.run() - empty queue, stopping thread.");
						this.interrupt();
						mCommLogUpdateThread = null;
					}
				}
				// A row already taken stays unprocessed when stopCommLogUpdateThread has set the
				// stop flag in the meantime.
				if (elem != null && !shouldStopThread) {
					// Only rows that checkForExistingContact cannot settle go through the full
					// lookup. The list is refreshed only when the resolved name differs from the
					// queued one.
					if (!checkForExistingContact(elem._name, elem._number,
							elem._id, elem._position)) {
						String name = getCallLogNameForExistingContactWithUpdate(
								elem._id, elem._number, elem._name);
						if (!name.equals(elem._name)) {
							Log.i(LOG_TAG,
									"CommLogUpdateThread.run() name is changed - old name: "
											+ elem._name + ", new name: " + name
											+ ", phone: " + elem._number
											+ " position: " + elem._position);
							notifyCommLogItemNameChanged();
						}
					}
				}
			}
		}

		/**
		 * The refresh runs on the main thread because it touches the list. It is skipped once this
		 * thread has been interrupted.
		 */
		public void notifyCommLogItemNameChanged() {
			if (this.isInterrupted() == false) {
				Threading.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						Log.i(LOG_TAG,
								"CommLogUpdateThread.notifyCommLogItemNameChanged()");
						notifyDataSetChanged();
					}
				});
			}
		}

		public boolean isShouldStopThread() {
			return shouldStopThread;
		}

		public void setShouldStopThread(boolean shouldStopThread) {
			this.shouldStopThread = shouldStopThread;
		}
	}

	/**
	 * Reuses a running worker when there is one, or starts a new one with elems. Because the
	 * method is synchronized, queue additions happen under the same lock the worker uses.
	 */
	private synchronized void updateCommLogEntryName(QueueElement[] elems) {
		if (mCommLogUpdateThread == null) {
			Log.i(LOG_TAG, "updateCommLogEntryName - Creating thread.");
			mCommLogUpdateThread = new CommLogUpdateThread();
			mCommLogUpdateThread.addToQueue(elems);
			mCommLogUpdateThread.start();
		} else {
			Log.i(LOG_TAG,
					"updateCommLogEntryName - Adding to queue of existing thread.");
			mCommLogUpdateThread.addToQueue(elems);
		}
		// Clears any stop request so the newly queued rows get processed.
		mCommLogUpdateThread.setShouldStopThread(false);
	}

	/**
	 * Sets the stop flag, empties the queue, interrupts the worker and drops the reference. A
	 * later updateCommLogEntryNames then starts a new worker.
	 */
	public synchronized void stopCommLogUpdateThread() {
		Log.i(LOG_TAG, "stopCommLogUpdateThread()");
		if (mCommLogUpdateThread != null) {
			Log.i(LOG_TAG,
					"stopCommLogUpdateThread() - thread is not null.");
			mCommLogUpdateThread.setShouldStopThread(true);
			mCommLogUpdateThread.clearQueue();
			mCommLogUpdateThread.interrupt();
			mCommLogUpdateThread = null;
		}
	}

	/**
	 * Queues every visible row for name matching, but only when the list has rows and the contacts
	 * cursor has loaded. When genbandEnabled() is true, each row is first matched against the
	 * directory by user part, then sanitized number, then number with the account domain.
	 */
	public void updateCommLogEntryNames() {
		if ((mListView.getAdapter().isEmpty() == false)
				&& (mContactsUiCtrl.isCursorLoaded())) {
			int firstVisiblePosition = mListView.getFirstVisiblePosition();
			int lastVisiblePosition = mListView.getLastVisiblePosition();
			// One slot per visible row: positions 3 to 7 give 5 slots, and position 5 goes into
			// slot 2.
			QueueElement[] elems = new QueueElement[lastVisiblePosition
					- firstVisiblePosition + 1];
			for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {

				CallLogDataObject cldo = mLogUiCtrl.getCallLogItem(i);
				if (cldo != null) {
					if (mSettingsUiCtrl.genbandEnabled()) {
						String numberWithoutDomain = cldo.getNumber();
						String cleanNumber = sanitizeNumber(numberWithoutDomain);
						int liRemoveFrom;
						if (cleanNumber != null) {
							liRemoveFrom = cleanNumber.indexOf("@");
							if (liRemoveFrom > 0) {
								numberWithoutDomain = (String) cleanNumber
										.subSequence(0, liRemoveFrom);
								if (!mSettingsUiCtrl
										.getBool(ESetting.ShowUriDomain)) {
									cleanNumber = numberWithoutDomain;
								}
							}
						}
						String account;
						try {
							account = cldo.getAccount();
						} catch (Exception e) {
							Log.w(LOG_TAG, e.toString());
							Log.d(LOG_TAG,
									"There is a problem with getting the account from the CommLogItem. Use Primary Account");
							account = mAccountsUiCtrl.getPrimaryAccount()
									.getNickname();
						}
						String numberWithDomain = numberWithoutDomain
								+ "@"
								+ mAccountsUiCtrl.getAccount(account)
										.getDomain();

						IGenbandContactUICtrlEvents genbandUic = mMainActivity
								.getUIController().getGenbandContactUICBase()
								.getUICtrlEvents();
						List<GenbandContactDataObject> friends = genbandUic
								.getContactByNumber(numberWithoutDomain,
										account);
						if (friends.size() == 0) {
							friends = genbandUic.getContactByNumber(
									cleanNumber, account);
						}
						if (friends.size() == 0) {
							friends = genbandUic.getContactByNumber(
									numberWithDomain, account);
						}
						// A directory match with id -1 writes its display name into the log,
						// refreshes the list, and skips queueing, leaving the slot null.
						if (friends.size() > 0 && friends.get(0) != null
								&& !TextUtils.isEmpty(friends.get(0).getDisplayName())){ 
							if (friends.get(0).getId() == -1){
								mMainActivity.getUIController()
									.getLogUICBase().getUICtrlEvents()
									.updateContactIdByPhoneNumber(
											numberWithDomain, -1);
								mMainActivity.getUIController()
										.getLogUICBase().getUICtrlEvents()
										.updateCallLogNameByPhoneNumber(
												friends.get(0).getDisplayName(),
												numberWithDomain);
								notifyDataSetChanged();
								continue;
							}
						} else {
							// With no usable directory match, the row's contact id is reset to -1
							// and its current name is written back.
							mMainActivity.getUIController()
									.getLogUICBase().getUICtrlEvents()
									.updateContactIdByPhoneNumber(
											numberWithDomain, -1);
							mMainActivity.getUIController()
									.getLogUICBase().getUICtrlEvents()
									.updateCallLogNameByPhoneNumber(
											cldo.getName(), numberWithDomain);
						}

					}

					int i1 = i - firstVisiblePosition;
					try {
						elems[i1] = new QueueElement(cldo.getContactId(),
								cldo.getNumber(), i, cldo.getName());
					} catch (NullPointerException e){
						Log.e(LOG_TAG, e.toString());
					}
				}
			}
			updateCommLogEntryName(elems);
		}
	}

	/**
	 * Returns the name the row should show for contact id and number, and posts the matching id
	 * and name updates for the log to the main thread. Voicemail rows return oldName unchanged.
	 * When no contact matches, the name falls back to the number's user part.
	 */
	private String getCallLogNameForExistingContactWithUpdate(int id,
			String number, String oldName) {
		
		if (TextUtils.isEmpty(oldName)
				|| !oldName.equals(mMainActivity.getResources().getString(
						R.string.tVoiceMail))) {
			int newId = id;
			String finalNumber = number;
			String name = mContactsUiCtrl.getDisplayName(id);
			
			String numberWithoutAt = number;
			if (number.contains("@")) {
				int positionOfAt = number.indexOf("@");
				numberWithoutAt = number.substring(0, positionOfAt);
			}
			
			// An empty name for the stored id leads to a lookup by user part. If that also gives
			// no name, the user part is shown as the name.
			if (TextUtils.isEmpty(name)) {
				Object[] result = getNameForUpdatedID(mMainActivity, number, numberWithoutAt, id,
						oldName);
				name = (String)result[0];
				newId = (Integer)result[1];
				if (TextUtils.isEmpty(name)){
					Pair<String,String> pair = displayNameInsteadOfNumber(name,number);
					name = pair.first;
					number = pair.second;
				}
			}
			
			// Without a base contact for the user part, the id is reset to -1 and the name falls
			// back as above.
			ContactDataBase cdBase = mContactsUiCtrl.getBaseContactData(numberWithoutAt); 
			
			if (cdBase == null){
				newId = -1;
				Pair<String,String> pair = displayNameInsteadOfNumber(name,finalNumber);
				name = pair.first;
				String second = pair.second;
			}
			
			// A row that had no contact and still has none is marked with -2.
			if (id == -1 && newId == -1) {
				id = -2;
			} else if (newId != id) {
				id = newId;
			}
			if (mMainActivity != null){
				final String finalName = name;
				final String finalOldName = oldName;
				final int finalId = id;
				Threading.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (mMainActivity != null) {
							mMainActivity
									.getUIController()
									.getLogUICBase()
									.getUICtrlEvents()
									.updateContactIdByPhoneNumberAndName(
											finalOldName, finalNumber, finalId);
							mMainActivity.getUIController().getLogUICBase()
									.getUICtrlEvents()
									.updateContactNameById(finalName, finalId);
						}
					}
				});
			}
			oldName = name;
		}
		return oldName;
	}

	/**
	 * Returns the number's user part as the name and "" as the number. "1001@dom" gives ("1001",
	 * "").
	 */
	private Pair<String, String> displayNameInsteadOfNumber(String name, String number) {
		String s;
		if (number.contains("@")) {
			int positionOfAt = number.indexOf("@");
			s = number.substring(0, positionOfAt);
		} else {
			s = number;
		}
	    return new Pair<String,String>(s,"");    	
	}

	/**
	 * Looks up the base contact for the user part. Returns {display name, id}, or {"", -1} when
	 * none is found. A changed id is written to the log on the main thread. A row that had an id
	 * but now has no contact is reset to -1 there.
	 */
	private Object[] getNameForUpdatedID(Context context, String number,
			String numberWithoutAt, int oldId, String oldName) {
		String name = "";
		int id = -1;
		
		ContactDataBase cdBase = mContactsUiCtrl
				.getBaseContactData(numberWithoutAt);
		if (cdBase != null) {
			name = cdBase.getDisplayName();
			id = cdBase.getId();
			// The id and name are updated by old name only when contacts match that old name. The
			// id is always updated by number, and a final searchContactList("") resets the contact
			// search.
			if (id != oldId) { // update ID and name in CL
				final int finalId = id;
				final String finalNumber = number;
				final String finalOldName = oldName;
				final String finalName = name;
				Threading.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (mMainActivity != null) {
							int numContacts = mContactsUiCtrl.searchContactList(finalOldName);
							if (numContacts > 0) {
								mMainActivity
										.getUIController()
										.getLogUICBase()
										.getUICtrlEvents()
										.updateContactIdByPhoneNumberAndName(
												finalOldName, finalNumber,
												finalId);
								mMainActivity.getUIController().getLogUICBase()
										.getUICtrlEvents()
										.updateContactNameById(finalName, finalId);
							}
							
							mMainActivity.getUIController().getLogUICBase()
									.getUICtrlEvents()
									.updateContactIdByPhoneNumber(finalNumber, finalId);
							mContactsUiCtrl.searchContactList("");
						}
					}
				});
			}
		} else if (oldId >= 0) {
				final String finalNumber = number;
				Threading.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (mMainActivity != null) {
							mMainActivity.getUIController()
									.getLogUICBase().getUICtrlEvents()
									.updateContactIdByPhoneNumber(finalNumber, -1);
						}
					}
				});
		}
		return new Object[]{name, id};
	}

	/**
	 * Returns true when the row needs no further lookup: voicemail, a matching contact or
	 * directory entry, or an id corrected here. False sends the row to
	 * getCallLogNameForExistingContactWithUpdate.
	 */
	private boolean checkForExistingContact(String name, String number, int id,
			int position) {
		boolean returnValue = false;

		if (TextUtils.equals(name, mMainActivity.getResources().getString(
				R.string.tVoiceMail))) {
			return true;
		}

		int update = 0;
		Log.d(LOG_TAG, "number: " + number);
		String numberWithDomain = number;
		String numberWithoutDomain = number;
		String cleanNumberWithoutDomain = number;
		// Forms compared: raw, sanitized ("+1 555-0100" becomes "15550100"), and each with or
		// without its domain. The sanitized form keeps its domain only when ShowUriDomain is on.
		String cleanNumber = sanitizeNumber(number);
		int liRemoveFrom;
		if (cleanNumber != null) {
			liRemoveFrom = cleanNumber.indexOf("@");
			if (liRemoveFrom > 0) {
				cleanNumberWithoutDomain = (String) cleanNumber.subSequence(0,
						liRemoveFrom);
				if (!mSettingsUiCtrl.getBool(ESetting.ShowUriDomain)) {
					cleanNumber = cleanNumberWithoutDomain;
				}
			}
		}
		if (numberWithDomain != null) {
			liRemoveFrom = numberWithDomain.indexOf("@");
			if (liRemoveFrom > 0) {
				numberWithoutDomain = (String) numberWithDomain.subSequence(0,
						liRemoveFrom);
			}
		}

		if (TextUtils.equals(name, mMainActivity.getResources().getString(
				R.string.tVoiceMail))) {
			return true;
		}

		Log.d(LOG_TAG, "checkForExistingContact" + " -- name: " + name
				+ ", cleanNumber: " + cleanNumber + ", id:" + id);
		// Local contacts are searched by sanitized number first, then by sanitized user part. With
		// no match and genbandEnabled() false, the method returns false at once.
		ArrayList<ContactIDPhoneNumberPair> contactList = mContactsUiCtrl
				.getListOfIdsByPhoneNumber(cleanNumber); // get a list of all
															// matching contacts
															// for the phone
															// number in the
															// call log
		Log.d(LOG_TAG, "contactList size: " + contactList.size());
		if (contactList.size() == 0) {
			contactList = mContactsUiCtrl
					.getListOfIdsByPhoneNumber(cleanNumberWithoutDomain);
			Log.d(LOG_TAG, "contactList size: " + contactList.size());
			if (contactList.size() == 0) {
				if (mSettingsUiCtrl.genbandEnabled()) {
					if (mMainActivity != null) {
						String account;
						try {
							account = mMainActivity.getUIController()
									.getLogUICBase().getUICtrlEvents()
									.getCallLogItem(position).getAccount();
						} catch (Exception e) {
							Log.w(LOG_TAG, e.toString());
							Log.d(LOG_TAG,
									"There is a problem with getting the account from the CommLogItem. Use Primary Account");
							account = mAccountsUiCtrl.getPrimaryAccount()
									.getNickname();
						}
						String cleanNumberWithDomain = cleanNumberWithoutDomain
								+ "@"
								+ mAccountsUiCtrl.getAccount(account)
										.getDomain();

						IGenbandContactUICtrlEvents genbandUic = mMainActivity
								.getUIController().getGenbandContactUICBase()
								.getUICtrlEvents();
						List<GenbandContactDataObject> friends = genbandUic
								.getContactByNumber(cleanNumberWithoutDomain,
										account);

						Log.d(LOG_TAG, "CleanNumberWithDomain: "
								+ cleanNumberWithDomain);

						// While the directory is still loading for the first time, the row is
						// treated as settled so it is not renamed from incomplete data.
						if (genbandUic.isFirstLoadingFriends()) {
							Log.d(LOG_TAG,
									"Genband Contacts not loaded yet do not update");
							returnValue = true;
						}

						if (friends.size() == 0) {
							friends = genbandUic.getContactByNumber(
									cleanNumber, account);
						}

						if (friends.size() == 0) {
							friends = genbandUic.getContactByNumber(
									cleanNumberWithDomain, account);
						}

						if (friends.size() == 0) {
							friends = genbandUic.getContactByNumber(
									numberWithoutDomain, account);
						}

						if (friends.size() == 0) {
							friends = genbandUic.getContactByNumber(
									numberWithDomain, account);
						}

						// Directory entries with id at or below -1 are written to the log with id
						// -3. Five number forms are tried in turn until one update reports a
						// changed row.
						if (friends.size() > 0 && friends.get(0) != null) {
							if (friends.get(0).getId() <= -1) {
								update = mMainActivity
										.getUIController()
										.getLogUICBase()
										.getUICtrlEvents()
										.updateContactIdByPhoneNumberAndName(
												friends.get(0).getDisplayName(),
												number, -3);
								if (update == 0) {
									update = mMainActivity
											.getUIController()
											.getLogUICBase()
											.getUICtrlEvents()
											.updateContactIdByPhoneNumberAndName(
													friends.get(0)
															.getDisplayName(),
													cleanNumberWithDomain, -3);
								}
								if (update == 0) {
									update = mMainActivity
											.getUIController()
											.getLogUICBase()
											.getUICtrlEvents()
											.updateContactIdByPhoneNumberAndName(
													friends.get(0)
															.getDisplayName(),
													cleanNumberWithoutDomain, -3);
								}
								if (update == 0) {
									update = mMainActivity
											.getUIController()
											.getLogUICBase()
											.getUICtrlEvents()
											.updateContactIdByPhoneNumberAndName(
													friends.get(0)
															.getDisplayName(),
													numberWithDomain, -3);
								}
								if (update == 0) {
									update = mMainActivity
											.getUIController()
											.getLogUICBase()
											.getUICtrlEvents()
											.updateContactIdByPhoneNumberAndName(
													friends.get(0)
															.getDisplayName(),
													numberWithoutDomain, -3);
								}
								Log.d(LOG_TAG, "update: " + update);
							}
							// A directory match settles the row only if the row already has a
							// name.
							if (TextUtils.isEmpty(name)) {
								returnValue = false;
							} else {
								returnValue = true;
							}
						}
					}
				} else {
					return false;
				}
			}
		}

		// Local matches: the first contact whose display name equals the row's name wins, and its
		// id is written to the log if it differs. If no name matches and no directory update
		// happened, the first contact's name is written for the sanitized number.
		if (!returnValue) {
			for (int i = 0; i < contactList.size(); i++) {
				ContactData contact = mContactsUiCtrl.getContactData(contactList
						.get(i).id); // Verify that the name is correct for the
										// contactId, Handles the case where 2
										// contacts
										// have the same number (could be from
										// different accounts).
				if (contact != null && contact.getDisplayName().equals(name)) {
					if (id != contactList.get(i).id && mMainActivity != null) { // update
																				// ID
																				// in
																				// CL
						mMainActivity.getUIController().getLogUICBase()
								.getUICtrlEvents()
								.updateContactIdByPhoneNumberAndName(name, number,
										contactList.get(i).id);
					}

					returnValue = true;
					break;
				} else if (update == 0 && i == contactList.size() - 1) {
					contact = mContactsUiCtrl.getContactData(contactList.get(0).id);
					if (contact != null && contact.getId() > -1) {
						mMainActivity
								.getUIController()
								.getLogUICBase()
								.getUICtrlEvents()
								.updateCallLogNameByPhoneNumber(
										contact.getDisplayName(), cleanNumber);
					}
					returnValue = true;
					break;
				}
			}
		}
		return returnValue;
	}

	/**
	 * Removes every '+', ' ' and '-'. A number without them is returned unchanged.
	 */
	private String sanitizeNumber(String number) {
		String res = "";
		if (number.indexOf("+") < 0 && number.indexOf(" ") < 0
				&& number.indexOf("-") < 0) {
			return (number);
		}

		for (int i = 0; i < number.length(); i++) {
			if (number.substring(i, i + 1).compareTo("+") == 0
					|| number.substring(i, i + 1).compareTo(" ") == 0
					|| number.substring(i, i + 1).compareTo("-") == 0) {
				continue;
			}
			res = res.concat(number.substring(i, i + 1));
		}
		return res;
	}

	/**
	 * Returns the text after the first '|': "Ann|42" gives "42". With no '|', the whole string is
	 * returned.
	 */
	public String parseID(String stringToBeParsed) {
		int delimiterPosition = stringToBeParsed.indexOf("|");
		return stringToBeParsed.substring(delimiterPosition + 1);
	}

	/**
	 * Cuts one character before the '|': "Ann |42" gives "Ann". The '|' must be at index 1 or
	 * later, or substring throws.
	 */
	public String parseName(String stringToBeParsed) {
		return stringToBeParsed.substring(0,
				stringToBeParsed.indexOf("|") - 1);
	}

	/**
	 * Adds the number as a mobile phone to the chosen contact and opens the edit screen. Contacts
	 * that exist only from the social source are left alone.
	 */
	@Override
	public void onExistingContactSelected(ContactFullInfo aContactsFullInfo,
			String aNumber) {
		if (aContactsFullInfo.isFacebookOnly() == false) {
			PhoneNumber lNumber = new PhoneNumber();
			lNumber.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
			lNumber.setSubType(Phone.TYPE_MOBILE);
			lNumber.setNumber(aNumber);
			aContactsFullInfo.getPhones().add(lNumber);
			mMainActivity.getUIController().getContactsUICBase()
					.getUICtrlEvents()
					.setContactForScreens(aContactsFullInfo);

			mMainActivity.getScreenManager().showScreen(
					EScreenContainer.DetailsScreen, EScreen.ContactEditScreen);
		}

	}

	/**
	 * Every phone status change refreshes the rows, because the call and transfer icons depend on
	 * the call count and phone state. An incoming call also stops the name worker.
	 */
	@Override
	public void onPhoneStatusChanged(EPhoneUIState uiState, Object[] params) {
		notifyDataSetChanged();
		Log.d(LOG_TAG, "onPhoneStatusChanged uiState: " + uiState);
		if (uiState == EPhoneUIState.eIncomingVoipCall) {
			stopCommLogUpdateThread();
		}
	}

	// IContactsUICtrlObserver
	@Override
	public void onContactListChanged() {
		// A changed contact list re-queues the visible rows so their names follow the contacts.
		updateCommLogEntryNames();
	}
	

	/**
	 * These remaining observer callbacks do nothing. Only phone status, contact list changes and
	 * provisioning login state affect this adapter.
	 */
	public void onNewContactAdded(ContactData cd) {
	}

	public void onContactsLoaded() {
	}
	// END IContactsUICtrlObserver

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
	public void onContactDeleted() {
	}

	@Override
	public void onPhoneUIShutdown() {
	}

	@Override
	public void onNewCommLog(ICommLog commLog) {
	}

	@Override
	public void onGoodQualityProven() {
	}

	@Override
	public void onPktLossInfo(int lossRate) {
	}

	@Override
	public void onNoAudioFix(CallData callData, EConnType netType) {
	}

	@Override
	public void onSetPhoneNumber(String number) {
	}

	@Override
	public void onPoorNetworkQuality(boolean bPoor) {
	}

	@Override
	public void onDataConnectionStatusChanged(EConnType connType) {
	}

	@Override
	public void onSetAddCallPhoneNumber(String number) {
	}

	@Override
	public void onWiredHeadsetStateChanged(boolean isHeadsetPluggedIn) {
	}

	@Override
	public void OnCallDataUpdated(CallData call) {
	}

	@Override
	public void onProvisioningError(ProvisioningError error) {
	}

	@Override
	public void showRegEventDialog() {
	}

	@Override
	public void onServiceStatusChanged(EServiceState status) {
	}

	@Override
	public void onNativeCallTerminated() {
	}

	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState loginState) {
		// Same rule as in the constructor, recomputed because provisioning can change these
		// settings.
		mCallTransferDisabled = (mSettingsUiCtrl.genbandEnabled() && mSettingsUiCtrl
				.getBool(ESetting.GenbandDisableCallTransfer))
				|| (mSettingsUiCtrl.getGuiVisibility(mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("CallControlTransfer")) == EGuiVisibility.Hidden);
		mIsMetaswitch = Utils.isMetaswitch();
	}

}
