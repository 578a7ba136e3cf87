/*
 * Adapts the call log held by the log UI controller into list rows and handles taps on a row, on
 * its call and transfer icons, and on its long-press menu. getView reads each entry by position
 * and turns its raw number and name into display text. The account, phone, contacts, tab and
 * status-bar controllers carry out calls, transfers, deletes and contact edits. When scrolling
 * stops, the visible rows are queued for a background CommLogUpdateThread, which checks them
 * against the contact store. It writes id and name corrections back through CommLogUICtrl and
 * refreshes the list on the main thread. The worker field and its queue are guarded by this
 * adapter's monitor, and a touch scroll clears the queue and drops the worker.
 */
package com.lanvino.voip.ui.commlog;

import com.lanvino.voip.uicontroller.commlog.CommLogUICtrl;

import com.lanvino.voip.uicontroller.tab.TabUICtrl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.contact.local.data.ContactDataBase;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.ColorHelper;
import com.lanvino.voip.ui.EBriaTab;
import com.lanvino.voip.ui.MainAct;
import com.lanvino.voip.ui.contact.ContactTabScreenListAdapter;
import com.lanvino.voip.ui.contact.ContactsAddToExisting;
import com.lanvino.voip.ui.contact.EBuddyScreen;
import com.lanvino.voip.ui.contacts.base.interfaces.IContactsAddToExistingCallback;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class CommLogMainScreenAdapter extends BaseAdapter implements
AdapterView.OnItemClickListener, View.OnCreateContextMenuListener
,MenuItem.OnMenuItemClickListener, View.OnClickListener, AbsListView.OnScrollListener
, IContactsAddToExistingCallback
{
	private static final String LOG_TAG = "CommLogMainScreenAdapter";

	/**
	 * Item ids passed to menu.add in onCreateContextMenu and matched by the switch in
	 * onMenuItemClick; they only need to be distinct from each other.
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
	private final static int MENU_ITEM_DELETE_MISSED   = 11;
	private final static int MENU_ITEM_DELETE_CALL_RECORDING = 12;
	
    /**
     * Worker that resolves contact names for visible rows; null while none runs. It is read and
     * replaced only under this adapter's monitor, and the worker sets it back to null itself when
     * its queue runs dry.
     */
    private CommLogUpdateThread mCommLogUpdateThread = null;

	private CommLogTab mCommLogTab;
	private Context mContext;
	private ICommLogUICtrlEvents mLogUiCtrl;
	private IContactsUICtrlEvents mContactsUiCtrl;
	private IAccountsUiCtrlActions mAccountsUiCtrl;

	/**
	 * Taken from the tab's UI controller rather than passed in; its flag picks which contact view
	 * or edit screen to open.
	 */
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	
	/**
	 * Static lookup from two-digit month text to a three-letter English abbreviation, filled once
	 * by the static block below.
	 */
	private final static HashMap<String, String> mMths = new HashMap<String, String>();
	
	/**
	 * Five icons shared by all rows. getView uses entry codes directly as indexes, so every
	 * action, call-status and transfer code must lie in 0..4, or the lookup throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private Drawable[] mArDrawables = new Drawable[5];
	private ListView mListView;
	
	static 
	{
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
	 * Stores the references only. The list view is kept so updateCommLogEntryNames can read the
	 * visible positions later. The icons are loaded once here, not on each bind.
	 */
	public CommLogMainScreenAdapter(CommLogTab logTab, Context context, ICommLogUICtrlEvents logUiCtrl,
			IContactsUICtrlEvents contactsUiCtrl, IAccountsUiCtrlActions accountsUiCtrl, ListView listView) 
	{
		mCommLogTab = logTab;
		mListView = listView;
		mContext = context;
		mLogUiCtrl = logUiCtrl;
		mContactsUiCtrl = contactsUiCtrl;
		mAccountsUiCtrl = accountsUiCtrl;
		mSettingsUiCtrl = logTab.getUiController().getSettingsUICBase().getUICtrlEvents();
		
		// Indexed by the action, call status and transfer values of the log entries
		mArDrawables[0] = context.getResources().
			getDrawable(R.drawable.cl_call_incoming);

		mArDrawables[1] = context.getResources().
			getDrawable(R.drawable.cl_call_outgoing);

		mArDrawables[2] = context.getResources().
			getDrawable(R.drawable.cl_call_missed);
		
		mArDrawables[3] = context.getResources().
			getDrawable(R.drawable.btn_call_small);
		
		mArDrawables[4] = context.getResources().
			getDrawable(R.drawable.btn_transfer_small);
	}

	/**
	 * A recycled convertView already carries its CommLogItemWrapper in its tag, so inflation and
	 * view lookups happen only for new rows. The entry is read fresh from the log controller on
	 * every bind, and the adapter keeps no copy of the data.
	 */
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final int pos = position;
		CommLogItemWrapper wrapper = null;
		View v = convertView;
		if(convertView == null)
		{
			LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.commlog_item_2, null);
			wrapper = new CommLogItemWrapper(v);
			v.setTag(wrapper);
		}
		else
		{
			wrapper = (CommLogItemWrapper)v.getTag();
		}

		CallLogDataObject commLogDataObject = mLogUiCtrl.getCommLogItem(position);

		String  lsNumber = commLogDataObject.getNumber(); //number
		String  lsName   = commLogDataObject.getName(); //name
		final String  lsAccount = commLogDataObject.getAccount(); //account
		final String  lsNumberType = commLogDataObject.getNumberType();
		final long lllDate    = commLogDataObject.getTime(); // time //
		final int lllAction   = commLogDataObject.getAction(); // action
		final int lllCallStatus=commLogDataObject.getCallStatus(); // called status
		final int lllTransfer = commLogDataObject.getTransfer(); // transfer
		
		String lsName1;
		int liTemp;
		
		// Label prefix, e.g. a number type "Work" becomes "Work: "; an empty or null type leaves
		// the label blank.
		final String numberType = (!TextUtils.isEmpty(lsNumberType)?lsNumberType + ": ":"");
		final long llDate    = lllDate; // time //
		final int llAction   = lllAction; // action
		final int llCallStatus=lllCallStatus; // called status
		final int llTransfer = lllTransfer; // transfer

		// Relative time at minute resolution, measured against the current clock at bind time, so
		// the text only advances when the row is rebound.
		CharSequence lsDatum = DateUtils.getRelativeTimeSpanString
			(llDate,
			 System.currentTimeMillis(),
			 DateUtils.MINUTE_IN_MILLIS,
			 DateUtils.FORMAT_ABBREV_RELATIVE);
		
		// In this branch the name and number are not cut at '@' or ';'. An empty name is replaced
		// by Validator's formatted number, and the number is reformatted as well.
		if(Utils.isMetaswitch())
		{
			Log.i(LOG_TAG, "getView - scrollingState == ?");
			boolean lbDisplayNumber = true;
			if(TextUtils.isEmpty(lsName))
			{
				lbDisplayNumber = true;
				
				lsName = Validator.getMetaswitchFormattedNumber(lsNumber);
			}
			
			if(lbDisplayNumber)
			{
				// Kept so a blank result from the formatter can fall back to the unformatted
				// number.
				String originalRemotePartyExtension = lsNumber;
				lsNumber = Validator.getMetaswitchFormattedNumber(lsNumber);
				if(lsNumber==null )
					Log.e(LOG_TAG, "Validator.getMetaswitchFormattedNumber(lsNumber) is null");

				if (lsNumber.trim().length() == 0){
					lsNumber = originalRemotePartyExtension;
					if(lsNumber==null )
						Log.e(LOG_TAG, "originalRemotePartyExtension is null");
				}
			}
			else
			{
				lsNumber ="";
			}
		}
		else
		{
			// Otherwise the ShowUriDomain setting decides which part of an address is shown.
			boolean showUriDomain = mCommLogTab.getMainAct().getUIController().getSettingsUICBase()
					.getUICtrlEvents().getBool(ESetting.ShowUriDomain);
	
			// With the domain hidden, the number is cut at the first '@', e.g. "1001@host" →
			// "1001". The name is cut the same way only when its part before '@' equals the cut
			// number, and it is then phone-formatted. A different display name is left untouched,
			// and an '@' at index 0 cuts nothing.
			if(!showUriDomain)
			{
				liTemp = lsNumber.indexOf("@");
				if(liTemp > 0)
				{
					lsNumber = (String) lsNumber.subSequence(0, liTemp);
				}
				
				if(!TextUtils.isEmpty(lsName))
				{
					liTemp = lsName.indexOf("@");
					if(liTemp > 0)
					{
						lsName1 = (String) lsName.subSequence(0, liTemp);
						
						if(lsName1.compareTo(lsNumber) == 0)
						{
							lsName = PhoneNumberUtils.formatNumber(((String) lsName.subSequence(0, liTemp)));
						}
					}
				}
			}
			else
			{
				// With the domain shown, only the parameters after the first ';' are dropped, e.g.
				// "1001@host;transport=tcp" → "1001@host".
				liTemp = lsNumber.indexOf(";");
				if(liTemp > 0)
				{
					lsNumber = (String) lsNumber.subSequence(0, liTemp);
				}
				
				if(!TextUtils.isEmpty(lsName))
				{
					liTemp = lsName.indexOf(";");
					if(liTemp > 0)
					{
						lsName1 = (String) lsName.subSequence(0, liTemp);
						
						if(lsName1.compareTo(lsNumber) == 0)
						{
							lsName = PhoneNumberUtils.formatNumber(((String) lsName.subSequence(0, liTemp)));
						}
					}
				}
			}
			
			// With no usable name, the user part of an address is used, or the phone-formatted
			// number when there is no '@'. An address starting with '@' leaves the name empty.
			if(TextUtils.isEmpty(lsName))
			{
				if(lsNumber.contains("@"))
				{
					liTemp = lsNumber.indexOf("@");
					
					if(liTemp > 0)
					{
						lsName = (String) lsNumber.subSequence(0, liTemp);
					}
				}
				else
				{
					lsName = PhoneNumberUtils.formatNumber(lsNumber);
				}
			}
		}
		
		wrapper.getContactName().setText(lsName);
		wrapper.getNumber().setText(lsNumber);
		wrapper.getCallTime().setText(lsDatum);
		wrapper.getLabel().setText(numberType);
		// The recording indicator depends on a file check keyed by the entry id, done again on
		// each bind.
		wrapper.getCallRecordedIndicator().setVisibility(
				 RecordingUtils.recordingFileExistsFromCallLog(commLogDataObject.getId())?
						 View.VISIBLE: View.GONE);
		
		wrapper.getCallIcon().setImageDrawable(mArDrawables[llAction]);
		// This tag is informational; the listener below ignores it and rereads the entry by
		// position.
		wrapper.getCallIcon().setTag(lsNumber + ", " + llAction + ", " + lsAccount);
		
		wrapper.getCallIcon().setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				// Rereads the entry, so the call uses the raw stored number and account rather
				// than the trimmed display text. On failure, the phone controller's last error is
				// posted to the status bar and the list is redrawn.
				final CallLogDataObject dataObj = (CallLogDataObject) getItem(pos);
				final IUIController uiCtrl = mCommLogTab.getUiController();
				if (!uiCtrl.getPhoneUICBase().getUICtrlEvents().call(
						dataObj.getNumber(), dataObj.getAccount())) {
					final BriaError error = uiCtrl.getPhoneUICBase()
							.getUICtrlEvents().getLastError();
					uiCtrl.getStatusBarUICBase()
							.getUICtrlEvents()
							.sendNewMsg(
									new StatusMessage(error,
											StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
					notifyDataSetChanged();
				}
			}
		});
		
		// The call status code indexes the same icon array as the action code.
		wrapper.getCallTypeIcon().setImageDrawable(mArDrawables[llCallStatus]);
		
		wrapper.getTransferIcon().setImageDrawable(mArDrawables[llTransfer]);
		// onClick(View) parses this tag: the text before the first comma is the number, then the
		// transfer code, then the account.
		wrapper.getTransferIcon().setTag(lsNumber + ", " + llTransfer + ", " + lsAccount);
		wrapper.getTransferIcon().setOnClickListener(this);
		
		// Visibility and colours are reapplied on every bind, so the icons follow the live call
		// count only when the list is redrawn.
		_updateVisibilities(wrapper);
		_applyColors(wrapper);
		
		return v;
	}
	
	/**
	 * Both icon backgrounds are fetched from ColorHelper on each bind rather than cached.
	 */
	private void _applyColors(final CommLogItemWrapper loItem) {
		
		loItem.getCallIcon().setBackgroundDrawable(
			ColorHelper.getDrawable(R.drawable.btn_bkg));
		
		loItem.getTransferIcon().setBackgroundDrawable(
			ColorHelper.getDrawable(R.drawable.btn_bkg));
	}
	
	/**
	 * The call icon is hidden only when exactly two calls are active, and the transfer icon is
	 * shown only when exactly one is. With count 0 only call shows, with 1 both show, with 2 both
	 * hide along with the divider, and with 3 only call shows.
	 */
	private void _updateVisibilities(final CommLogItemWrapper listItem)
		{
		final int callCount 
			= mCommLogTab.getUiController().getPhoneUICBase()
				.getUICtrlEvents().getCallCount();
		
		listItem.getCallIcon().setVisibility(
			callCount == 2 ? View.GONE : View.VISIBLE);
		
		listItem.getTransferIcon().setVisibility(
			callCount == 1 ? View.VISIBLE : View.GONE);
		
		if(listItem.getCallIcon().getVisibility() == View.GONE 
		   &&  listItem.getTransferIcon().getVisibility() == View.GONE)
		{
			listItem.getVerticalDivider().setVisibility(View.GONE);
		}
		else
		{
			listItem.getVerticalDivider().setVisibility(View.VISIBLE);
		}
	}

	// Context Menu starts here:
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) 
	{
		Log.d(LOG_TAG, "onCreateContextMenu!");
		// Builds the menu for the long-pressed row. The header is the stored name or the trimmed
		// number. The items depend on the account's video setting, the call count, whether a
		// recording exists, whether the number is a known contact, and the log filter.
		AdapterView.AdapterContextMenuInfo menuInfo;
		
		try 
		{
			// Only adapter views supply AdapterContextMenuInfo. Without it there is no row
			// position, so the menu stays empty.
			menuInfo = (AdapterView.AdapterContextMenuInfo)menuInfoIn;
		} 
		catch (ClassCastException e) 
		{
			Log.e(LOG_TAG, "bad menuInfoIn", e);		
			return;
		}
		
		CallLogDataObject commLogDataObject = mLogUiCtrl.getCommLogItem(menuInfo.position);
		String number = commLogDataObject.getNumber();
		String name = commLogDataObject.getName();
		boolean showUriDomain = mCommLogTab.getMainAct().getUIController().getSettingsUICBase()
			.getUICtrlEvents().getBool(ESetting.ShowUriDomain);

		// This trimming drives both the header and the contact lookup below. It differs from
		// getView: no ';' cut is made, and the number is reformatted whenever Validator applies.
		if(!showUriDomain)
		{
			int len = number.indexOf('@');
			if (len > 0)
			{
				number = number.substring(0, len);
			}
		}

		if(Utils.isMetaswitch())
		{
			number = Validator.getMetaswitchFormattedNumber(number);
		}

		// Checked again after Validator's formatting. If an '@' remains while the domain is
		// hidden, the first '@'-free token is kept, so "1001@host" → "1001" but "@host" → "host".
		showUriDomain = mCommLogTab.getMainAct().getUIController().getSettingsUICBase()
			.getUICtrlEvents().getBool(ESetting.ShowUriDomain);
		if(!showUriDomain && number.contains("@"))
		{
			number = new StringTokenizer(number, "@").nextToken();
		}
		
		if (!TextUtils.isEmpty(name)) 
		{
			menu.setHeaderTitle(name);
		} 
		else 
		{
			menu.setHeaderTitle(number);
		}
		
		// CALL MENU ITEM
		menu.add(0, MENU_ITEM_CALL, 0, ((mContext.getText(R.string.callLog)) + " " + number)).setOnMenuItemClickListener(this);

		String nickname = commLogDataObject.getAccount();
		// A missing account or the literal text "null" counts as empty, and empty selects the
		// primary account instead of a named one.
		if (nickname == null || nickname.equals("null"))
		{
			nickname = "";
		}

		final Account acc = nickname.equals("") ?
			mAccountsUiCtrl.getPrimaryAccount() :
			mAccountsUiCtrl.getAccount(nickname);

		boolean videoEnabled = mAccountsUiCtrl.isVideoEnabled(acc);
		// Video is offered as a separate item only when the account has video enabled but does not
		// always offer it.
		if(videoEnabled && !acc.getBool(EAccSetting.AlwaysOfferVideo))
		{
			// VIDEOCALL MENU ITEM
			menu .add(0, MENU_ITEM_VIDEOCALL, 0,
					((mContext.getText(R.string.videoCallLog)) + " " + number))
					.setOnMenuItemClickListener(this);
		}

		// TRANSFER MENU ITEM
		if(mCommLogTab.getUiController().getPhoneUICBase()
				.getUICtrlEvents().getCallCount() == 1)
		{
			menu.add(0, MENU_ITEM_TRANSFER, 0,
					((mContext.getText(R.string.callTransferLog)) + " " + number))
					.setOnMenuItemClickListener(this);
		}

		// DELETE MENU ITEM
		menu.add(0, MENU_ITEM_DELETE, 0, R.string.deletLog).setOnMenuItemClickListener(this);
		
		//Delete call recording menu item
		if (RecordingUtils.recordingFileExistsFromCallLog(commLogDataObject.getId()))
		{
			menu .add(0, MENU_ITEM_DELETE_CALL_RECORDING, 0, R.string.tDeleteCallRecording)
				.setOnMenuItemClickListener(this);
		}

		// APPROPRIATE MENU ITEM
		if (mContactsUiCtrl.isNumberExistingInContacts(number)) 
		{
			menu.add(0, MENU_ITEM_VIEW, 0, R.string.viewLogContactDetails).setOnMenuItemClickListener(this);
		} 
		else if((null==number || number.length()==0) )
		{
			// do nothing
		}
		else 
		{
			// ADD TO CONTACTS MENU ITEM
			menu.add(0, MENU_ITEM_ADD, 0, R.string.addLogToContacts).setOnMenuItemClickListener(this);
			
			try
			{
				// The empty filter asks for the contact list. Wrapping the cursor in
				// ContactTabScreenListAdapter supplies the row count that decides the Update item,
				// and the cursor is closed after that count.
				Cursor lCursor = mContactsUiCtrl.getCursorBriaContacts("");
				ContactTabScreenListAdapter adapter =new ContactTabScreenListAdapter(mCommLogTab.getMainAct(),lCursor);
				if(adapter.getCount()>0){
					// UPDATE EXISTING MENU ITEM
					menu.add(0, MENU_ITEM_UPDATE, 0, R.string.updateExistingLogContactDetails).setOnMenuItemClickListener(this);
				}
				if(lCursor != null)
				{
					lCursor.close();
				}
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "caught exception #02");
				// Any failure here is rethrown unchecked, so it propagates out of menu creation.
				throw new RuntimeException(e);
			}
		}
		
		// Adds at most one bulk-delete item, matching the active filter; a filter outside these
		// four adds none.
		if(mLogUiCtrl.getCallLogFilterType() == LocalCallLogController.ECallLogFilterType.ALL)
		{
			menu.add(0, MENU_ITEM_DELETE_ALL, 0, R.string.tDeleteAllLog).setOnMenuItemClickListener(this);
		}
		else if(mLogUiCtrl.getCallLogFilterType() == LocalCallLogController.ECallLogFilterType.IN)
		{
			menu.add(0, MENU_ITEM_DELETE_INCOIMING, 0, R.string.tDeleteInLog).setOnMenuItemClickListener(this);
		}
		else if(mLogUiCtrl.getCallLogFilterType() == LocalCallLogController.ECallLogFilterType.OUT)
		{
			menu.add(0, MENU_ITEM_DELETE_OUTGOING, 0, R.string.tDeleteOutLog).setOnMenuItemClickListener(this);
		}
		else if(mLogUiCtrl.getCallLogFilterType() == LocalCallLogController.ECallLogFilterType.MISSED)
		{
			menu.add(0, MENU_ITEM_DELETE_MISSED, 0, R.string.tDeleteMissedLog).setOnMenuItemClickListener(this);
		}
	}
	
	/**
	 * Acts on the chosen item for the row in its menu info. It returns true for every handled id,
	 * even when nothing visible happens, and false for unknown ids or a missing adapter menu info.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) 
	{
		AdapterView.AdapterContextMenuInfo menuInfo;
		
		try
		{
			menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} 
		catch (ClassCastException e) 
		{
			Log.e(LOG_TAG, "bad menuInfoIn", e);
			return false;
		}
		
		Log.d(LOG_TAG, "onContextItemSelected! Item id is: " + item.getItemId());
		
		CallLogDataObject commLogDataObject = mLogUiCtrl.getCommLogItem(menuInfo.position);
		final CallLogDataObject commLogDataObjectCopy = commLogDataObject;
		
		// These are the raw stored values, not the trimmed text shown in the menu.
		String number = commLogDataObject.getNumber();
		String name = commLogDataObject.getName();
		String account = commLogDataObject.getAccount();
		
		final IUIController uiCtrl = mCommLogTab.getUiController();

		switch (item.getItemId()) 
		{
    		case MENU_ITEM_CALL:
    		{
    			// The phone tab is activated before dialing, so after a failed call it stays
    			// shown, with the error in the status bar.
    			TabUICtrl.get(mCommLogTab.getUiController())
						.getUICtrlEvents()
							.setActiveTab(EBriaTab.ePhoneTab, false);
    			
    			if(!mCommLogTab.getUiController().getPhoneUICBase().getUICtrlEvents().call(number, account))
    			{
    				final BriaError error = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
    				uiCtrl.getStatusBarUICBase().getUICtrlEvents().
    					sendNewMsg(new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
    			}
    			return true;
    		}
			case MENU_ITEM_DELETE:
			{
				// A single delete goes by entry id through the CommLogUICtrl of the tab's
				// controller, while the bulk deletes below go through mLogUiCtrl.
				int commLogId = commLogDataObject.getId();
				CommLogUICtrl.get(uiCtrl).getUICtrlEvents().deleteLog(commLogId);
				return true;
			}
			case MENU_ITEM_DELETE_ALL:
			{
				mLogUiCtrl.deleteAllLog();
				return true;
			}
			case MENU_ITEM_DELETE_INCOIMING:
			{
				mLogUiCtrl.deleteIncomingCallsLog();
				return true;
			}
			case MENU_ITEM_DELETE_OUTGOING:
			{
				mLogUiCtrl.deleteOutgoingCallsLog();
				return true;
			}
			case MENU_ITEM_DELETE_MISSED:
			{
				mLogUiCtrl.deleteMissedCallsLog();
				return true;
			}
			
			case MENU_ITEM_ADD:
			{
				// Prefills a new contact with one softphone number and, if present, the stored
				// name as first name. The chosen edit screen receives it through setParam.
				PhoneNumber lNumber = new PhoneNumber();
				lNumber.setNumber(number);
				lNumber.setSubType(ContactFullInfo.SOFTPHONE_SUBTYPE);
				
				ContactFullInfo lContact = new ContactFullInfo();
				lContact.getPhones().add(lNumber);
				
				if (!TextUtils.isEmpty(name)) 
				{
					lContact.setFirstName(name);
				} 
				EBuddyScreen showed;
    			if(mSettingsUiCtrl.genbandEnabled()){
    				showed = EBuddyScreen.eGBEditContact;
    				
    			}
    			else{
    				showed = EBuddyScreen.eEditContacts;
    			}
    			
    			showed.setParam(lContact);
    			// The contacts tab must be made active first, because showScreen is called on
    			// whatever getActiveTab returns.
    			TabUICtrl.get(mCommLogTab.getMainAct().getUIController()).getUICtrlEvents().
    				setActiveTab(EBriaTab.eBuddyListTab, false);
    			TabUICtrl.get(mCommLogTab.getMainAct().getUIController()).getUICtrlEvents()
    				.getActiveTab().showScreen(showed.ordinal());
				
				return true;
			}
			case MENU_ITEM_VIEW:
			{
				int commLogContactId = commLogDataObject.getContactId();
				// An id below 0 means the entry has no linked contact. In that case, or when the
				// contact data is null, nothing opens but the item still counts as handled.
				if(commLogContactId >-1)
				{
					ContactFullInfo lContact = mContactsUiCtrl.getFullContactData(commLogContactId);
					if (lContact != null) 
					{
		    			EBuddyScreen showed;
		    			if(mSettingsUiCtrl.genbandEnabled()){
		    				showed = EBuddyScreen.eGBViewContact;
		    			}
		    			else{
		    				showed = EBuddyScreen.eViewContacts;
		    			}
		    			
		    			showed.setParam(lContact);
		    			TabUICtrl.get(mCommLogTab.getMainAct().getUIController()).getUICtrlEvents().
		    				setActiveTab(EBriaTab.eBuddyListTab, false);
		    			TabUICtrl.get(mCommLogTab.getMainAct().getUIController()).getUICtrlEvents()
		    				.getActiveTab().showScreen(showed.ordinal());
					} 
				}
				return true;
			}
			case MENU_ITEM_TRANSFER:
			{
				final IPhoneUIEvents phoneUiCtrl =
					mCommLogTab.getUiController().getPhoneUICBase().getUICtrlEvents();
				
				// The count is checked again because the call state may have changed since the
				// menu was built. Only the first call in the copied list is transferred, to the
				// raw stored number.
				if(phoneUiCtrl.getCallCount() == 1)
				{
					phoneUiCtrl.transfer(
						phoneUiCtrl.getCallListCopy().get(0).getCallId(), account, number, true);
					super.notifyDataSetChanged();
				}
				
				return true;
			}
			case MENU_ITEM_UPDATE:
			{
				MainAct lMainAct = mCommLogTab.getMainAct();
				try
				{
				// The cursor goes to ContactsAddToExisting, which reports the user's pick through
				// onExistingContactSelected with this number.
				Cursor lCursor = mContactsUiCtrl.getCursorBriaContacts("");

				ContactsAddToExisting lDialog = new ContactsAddToExisting(mContext, lMainAct, lCursor, this, number);
				lDialog.show();
				
				}
				catch (Exception e)
				{
					Log.e(LOG_TAG, "caught exception #03");
					throw new RuntimeException(e);
				}

				return true;
			}
			case MENU_ITEM_VIDEOCALL:
			{
    			TabUICtrl.get(mCommLogTab.getUiController())
						.getUICtrlEvents()
							.setActiveTab(EBriaTab.ePhoneTab, false);
				
				if(!mCommLogTab.getUiController().getPhoneUICBase().getUICtrlEvents().callVideo(number, account))
    			{
    				final BriaError error = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
    				uiCtrl.getStatusBarUICBase().getUICtrlEvents().
    					sendNewMsg(new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
    			}
				
				return true;
				
			}
			
			case MENU_ITEM_DELETE_CALL_RECORDING:
			{
				// Deletion waits for confirmation. Yes deletes the recording file by the entry id
				// held in the final alias and redraws the list, so the row's indicator hides. No
				// only cancels.
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(R.string.tAreYouSureToDeleteCallLog)
				       .setCancelable(true)
				       .setPositiveButton(R.string.tYes, new DialogInterface.OnClickListener() 
				       {
				           public void onClick(DialogInterface dialog, int id) 
				           {
				               RecordingUtils.deleteRecordingFileFromCallLog(commLogDataObjectCopy.getId());
				               notifyDataSetChanged();
				           }
				       })
				       .setNegativeButton(R.string.tNo, new DialogInterface.OnClickListener() 
				       {
				           public void onClick(DialogInterface dialog, int id) 
				           {
				               dialog.cancel();
				           }
				       });
				
				AlertDialog alert = builder.create();
				alert.show();
			
				return true;
			}
			
			default:
				Log.w(LOG_TAG, "onContextItemSelected! Wrong!");
				return false;
		}
	}
	// Context Menu ends here
	
	public void onItemClick(AdapterView<?> arg0, View v, int position, long rowID) 
	{
		// A row tap stores the position as the detail screen's parameter before switching screens,
		// so the detail screen looks the entry up by position.
		Log.d(LOG_TAG, "Clicked item View:" + v.getId() + 
			" on position: " + position + " rowID:" + rowID);
		
		ECommLogScreen.eLogDetail.setParam(position);
		mCommLogTab.switchScreen(ECommLogScreen.eLogDetail);
	}

	@Override
	public void onClick(View v) 
	{
		// Reached from the transfer icons, since the call icon has its own listener. A tag "1001,
		// 4, work" splits into at most three trimmed parts: "1001", "4", "work".
		String tag = (String)v.getTag();
		Log.d("qqq", "tag " + tag);
		String nt[] = tag.split(",", 3);
		for(int i = 0; i < nt.length; i++)
		{
			nt[i] = nt[i].trim();
		}
		
		if(nt != null)
		{
			String account = nt[2].trim();
			// The account text "null" becomes empty, as in the context menu.
			if (account == null || account.equals("null"))
			{
				account = "";
			}

			Log.d(LOG_TAG, "onClick. Address is: " + nt[0]);	
			Log.d(LOG_TAG, "onClick. Action is: " + nt[1]);
			Log.d(LOG_TAG, "onClick. Account is: " + account);
			
			// Transfer code 3 places a call to the tagged number. Code 4 below transfers the
			// single active call, and it does nothing when the call count is not exactly one.
			if(nt[1].equals("3"))
			{
				final IUIController uiCtrl = mCommLogTab.getUiController();

				if(!uiCtrl.getPhoneUICBase().getUICtrlEvents().call(nt[0], account))
				{
					final BriaError error = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
					uiCtrl.getStatusBarUICBase().getUICtrlEvents().
						sendNewMsg(new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
					
					super.notifyDataSetChanged();
				}
			}
			if(nt[1].equals("4"))
			{
				final IPhoneUIEvents phoneUiCtrl =
					mCommLogTab.getUiController().getPhoneUICBase().getUICtrlEvents();
				
				if(phoneUiCtrl.getCallCount() == 1)
				{
					phoneUiCtrl.transfer(
						phoneUiCtrl.getCallListCopy().get(0).getCallId(), account, nt[0], true);
					super.notifyDataSetChanged();
				}
			}
			else
			{
				Log.d(LOG_TAG, "onClick. Action Type is IM.");	
			}
		}
	}

	/**
	 * Runs on the worker thread. It takes the display name for the stored contact id. If that name
	 * is empty, it looks the number up by calling getNameForUpdatedID, which may also return a new
	 * id. If there is still no name, the part before '@' or the whole number is used. For example,
	 * id -1 with no contact and "1001@host" gives the name "1001".
	 */
	private String getCallLogNameForExistingContactWithUpdate(int id, String number, String oldName) 
	{
		int newId = id;
		String name = mContactsUiCtrl.getDisplayName(id);
		
		if (TextUtils.isEmpty(name)) 
		{
			Object[] result = getNameForUpdatedID(mContext, number, id, oldName);
			name = (String) result[0];
			newId = (Integer)result[1];
			if (TextUtils.isEmpty(name)) 
			{
				if(number.contains("@"))
				{
					// We extract the SIP address alone without domain.
					final int positionOfAt = number.indexOf("@");
					name = number.substring(0, positionOfAt);
				}
				else
				{
					// We extract the SIP address.
					name = number;
				}
			}
		}
		
		// Id choice: with both old and new id at -1, the entry is marked -2; otherwise a changed
		// id replaces the old one. For example, old 5 with new 9 stores 9.
		if ((id == -1) && (newId == -1)) 
		{
			id = -2;
		}
		else if (newId != id)
		{
			id = newId;
		}

		// The activity is checked here and again inside the Runnable, so a null at either moment
		// skips the update.
		if(mCommLogTab.getMainAct() != null)
		{
			final String finalName = name;
			final int finalId = id;
			Threading.executeOnMainThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					if(mCommLogTab.getMainAct() != null)
					{
						CommLogUICtrl.get(mCommLogTab.getMainAct().getUIController())
							.getUICtrlEvents().updateContactNameById(finalName, finalId);
					}
				}
			});
		}

		return name;
	}

	/**
	 * Returns {name, id}, and an unmatched number gives {"", -1}. When a contact matches under a
	 * different id, three main-thread updates relink the log entries and rename them. When nothing
	 * matches but the entry had an id of 0 or more, entries with this number are unlinked with id
	 * -1.
	 */
	private Object[] getNameForUpdatedID(Context context, String number, final int oldId, final String oldName) 
	{
		int id = -1;
		String name = "";
		
		ContactDataBase cdBase = mContactsUiCtrl.getBaseContactData(number);
		
		if (cdBase != null) 
		{
			name = cdBase.getDisplayName();
			id = cdBase.getId();
			
			if (id != oldId) 
			{
				final int finalId = id;
				final String finalNumber = number;
				final String finalOldName = oldName;
				final String finalName = name;
				
				Threading.executeOnMainThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						if(mCommLogTab.getMainAct() != null)
						{
							CommLogUICtrl.get(mCommLogTab.getMainAct().getUIController())
								.getUICtrlEvents().updateContactIdByPhoneNumberAndName(finalOldName, finalNumber, finalId);
							CommLogUICtrl.get(mCommLogTab.getMainAct().getUIController())
								.getUICtrlEvents().updateContactNameById(finalName, finalId);
							CommLogUICtrl.get(mCommLogTab.getMainAct().getUIController())
								.getUICtrlEvents().updateContactIdByPhoneNumber(finalNumber, finalId);
						}
					}
				});
			}
			
			// Order matters: the caller reads result[0] as the String name and result[1] as the
			// Integer id.
			final Object[] resultArray = {name, id};
			return resultArray;
		} 
		else 
		{
			if (oldId >= 0) 
			{
				final String finalNumber = number;
				Threading.executeOnMainThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						if(mCommLogTab.getMainAct() != null)
						{
							CommLogUICtrl.get(mCommLogTab.getMainAct().getUIController()).getUICtrlEvents().updateContactIdByPhoneNumber(finalNumber, -1L);
						}
					}
				});
			}

			final Object[] resultArray = {name, id};
			return resultArray;
		}
	}
	
	/**
	 * Runs on the worker thread. It fetches contacts filtered by the stored name and scans the
	 * rows for an exact display_name match. On a match it relinks the log entries with this name
	 * and number to that row's _id if it differs, and returns true. Otherwise, including an empty
	 * or null cursor, it returns false. Exceptions are rethrown unchecked, and finally closes the
	 * cursor on every path.
	 */
	private boolean checkForExistingContact(String name, String number, int id)
	{
		Cursor lCursor = null;
		try
		{
			lCursor = mContactsUiCtrl.getCursorBriaContacts(name);

			if(lCursor != null)
			{
				try
				{
					if (lCursor.moveToFirst())
					{
						int newid = lCursor.getInt(lCursor.getColumnIndex("_id"));
						String IndexName = lCursor.getString(lCursor.getColumnIndex("display_name"));
						
						if(IndexName.equals(name))
						{
							if(id != newid)
							{
								if(mCommLogTab != null && mCommLogTab.getMainAct() != null)
								{
									CommLogUICtrl.get(mCommLogTab.getMainAct().getUIController()).getUICtrlEvents()
									.updateContactIdByPhoneNumberAndName(name, number, newid);
								}
							}
							
							return true;
						}
					}
					else
					{
						Log.d(LOG_TAG, "Cursor is empty");
						
						return false;
					}
				}
				catch (Exception e)
				{
					Log.e(LOG_TAG, "caught exception #04");
					throw new RuntimeException(e);
				}

				// The first row was checked above, so this loop walks the remaining rows up to the
				// last one.
				try
				{
					boolean next = true;
					while(next && !lCursor.isLast())
					{
						lCursor.moveToNext();
						int newid = lCursor.getInt(lCursor.getColumnIndex("_id"));
						String IndexName = lCursor.getString(lCursor.getColumnIndex("display_name"));
						if(IndexName.equals(name))
						{
							if(id != newid)
							{
								if(mCommLogTab != null && mCommLogTab.getMainAct() != null)
								{
									CommLogUICtrl.get(mCommLogTab.getMainAct().getUIController()).getUICtrlEvents()
									.updateContactIdByPhoneNumberAndName(name, number, newid);
								}
							}
							
							return true;
						}
					}
				}
				catch (Exception e)
				{
					Log.e(LOG_TAG, "caught exception #05");
					throw new RuntimeException(e);
				}
			}
			else
			{
				Log.d(LOG_TAG, "lCursor is null");

				return false;
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "caught exception #06");
			throw new RuntimeException(e);
		}
		finally
		{
			if(lCursor != null)
			{
				lCursor.close();
			}
		}

		return false;
	}

	/**
	 * Returns the text after the first '|', e.g. "Ann|12" → "12". With no '|', indexOf gives -1
	 * and the whole string comes back.
	 */
	public String parseID(String stringToBeParsed)
	{
		int delimiterPosition = stringToBeParsed.indexOf("|");
		return stringToBeParsed.substring(delimiterPosition + 1);
	}
	
	/**
	 * Drops the '|' and the character before it, e.g. "Ann |12" → "Ann". Needs a '|' at index 1 or
	 * more, or substring throws.
	 */
	public String parseName(String stringToBeParsed)
	{
		return stringToBeParsed.substring(0, stringToBeParsed.indexOf("|") - 1);
	}

	/**
	 * The count comes from the log controller. The ListView sees changes only after
	 * notifyDataSetChanged.
	 */
	@Override
	public int getCount()
	{
		return mLogUiCtrl.getListSize();
	}

	@Override
	public Object getItem(int id)
	{
		return mLogUiCtrl.getCommLogItem(id);
	}

	/**
	 * The position doubles as the id, so the rowID in onItemClick equals the position.
	 */
	@Override
	public long getItemId(int id)
	{
		return id;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}

	/**
	 * A touch scroll stops the worker and discards its queue. Going idle queues the rows now
	 * visible. Flinging changes nothing.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		switch(scrollState)
		{
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			stopCommLogUpdateThread();
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			updateCommLogEntryNames();
			break;
		default:
			break;
		}
	}

	/**
	 * Starts a worker when none exists, or appends to the running one's queue. The adapter monitor
	 * keeps this in step with the worker, which takes elements and clears this field under the
	 * same lock.
	 */
	private synchronized void updateCommLogEntryName(QueueElement[] elems) 
	{
		if (mCommLogUpdateThread == null) 
		{
			Log.i(LOG_TAG, "updateCommLogEntryName - Creating thread.");
			mCommLogUpdateThread = new CommLogUpdateThread();

			// The queue is filled before start, so the first loop in run() does not find it empty
			// and exit at once.
			mCommLogUpdateThread.addToQueue(elems);
			mCommLogUpdateThread.start();
		} 
		else 
		{
			Log.i(LOG_TAG, "updateCommLogEntryName - Adding to queue of existing thread.");
			mCommLogUpdateThread.addToQueue(elems);
		}
		
		// Clearing the flag lets a worker resume processing elements after an earlier stop
		// request.
		mCommLogUpdateThread.setShouldStopThread(false);
    }

	/**
	 * Flags, empties, interrupts and forgets the worker. An element the worker already took is
	 * skipped, because run() checks shouldStopThread before processing it.
	 */
	public synchronized void stopCommLogUpdateThread() 
	{
		Log.i(LOG_TAG, "stopCommLogUpdateThread()");

    	if (mCommLogUpdateThread != null)
		{
    		Log.i(LOG_TAG, "stopCommLogUpdateThread() - thread is not null.");
    		
			mCommLogUpdateThread.setShouldStopThread(true);
			
            //Clear the queue.
            mCommLogUpdateThread.clearQueue();

            //Interrupt the thread so that its loop ends.
            mCommLogUpdateThread.interrupt();

			mCommLogUpdateThread = null;
		}
	}

	public void updateCommLogEntryNames()
	{
		// Skipped when the list's adapter has no rows, since there are no visible positions to
		// read.
		if (!mListView.getAdapter().isEmpty()) 
		{
			final int firstVisiblePosition = mListView.getFirstVisiblePosition();
			final int lastVisiblePosition = mListView.getLastVisiblePosition();
			// One element per visible row; for example, first 3 and last 7 give five elements for
			// positions 3..7, each a snapshot of the entry's contact id, raw number, position and
			// stored name.
			QueueElement elems[] = new QueueElement[lastVisiblePosition - firstVisiblePosition + 1];
			for(int i = firstVisiblePosition; i <= lastVisiblePosition; i++)
			{
				final CallLogDataObject cldo = mLogUiCtrl.getCommLogItem(i);
				elems[i-firstVisiblePosition] = new QueueElement(
					cldo.getContactId(), cldo.getNumber(), i, cldo.getName());
			}
			
			updateCommLogEntryName(elems);
		}
	}
	

	public class CommLogUpdateThread extends Thread 
	{
		/**
		 * Written by the adapter on the UI thread and read by run() before each element.
		 */
		private boolean shouldStopThread;
		
		/**
		 * Accessed by the shown callers under the adapter's monitor: updateCommLogEntryName,
		 * clearQueue and run's synchronized block.
		 */
		private ArrayList<QueueElement> queue;

		public CommLogUpdateThread()
		{
			queue = new ArrayList<QueueElement>();
		}

		public void addToQueue(int aId, String aNumber, int aPosition, String aName) 
		{
			queue.add(new QueueElement(aId, aNumber, aPosition, aName));
		}

		public void addToQueue(QueueElement[] elems) 
		{
			for(int i = 0; i < elems.length; i++)
			{
				queue.add(elems[i]);
			}
		}

		public void clearQueue()
		{
			synchronized (CommLogMainScreenAdapter.this) 
			{
	    		if (!queue.isEmpty())
	    		{
	    			queue.clear();
	    		}
			}
		}
		
		/**
		 * Removes and returns the oldest element, or null when the queue is empty; the caller must
		 * hold the adapter monitor.
		 */
		private QueueElement getFromQueue()
		{
			QueueElement element;

			if (queue.size() == 0) 
			{
				element = null;
			} 
			else 
			{
				element = queue.get(0);
				queue.remove(0);
			}

			return element;
		}
		
		@Override
		public void run() 
		{
			QueueElement elem = null;
			
			// Lookups run outside the lock, so the UI thread's synchronized calls are not held up
			// while contacts are queried.
			while (!isInterrupted()) 
			{
				synchronized (CommLogMainScreenAdapter.this) 
				{
					elem = getFromQueue();
					
					if(elem == null)
					{
						Log.i(LOG_TAG, "CommLogUpdateThread.run() - empty queue, stopping thread.");
						// An empty queue ends the thread: it interrupts itself and clears the
						// adapter's field under the lock. A later append therefore cannot reach a
						// worker that is exiting; updateCommLogEntryName starts a new one instead.
						this.interrupt();
						mCommLogUpdateThread = null;
					}
				}
				
				if(elem != null && shouldStopThread == false)
				{
					// A contact matching the stored name finishes this element. Only otherwise is
					// the id-and-number lookup done and the result compared with the stored name.
					if(!checkForExistingContact(elem._name, elem._number, elem._id))
					{
						String name = getCallLogNameForExistingContactWithUpdate(
							elem._id, elem._number, elem._name);
						
						if (!name.equals(elem._name)) 
						{
							Log.i(LOG_TAG, "CommLogUpdateThread.run() name is changed - old name: " + elem._name + ", new name: " + name + ", phone: " + elem._number + " position: " + elem._position);
							
							notifyCommLogItemNameChanged();
						}
					}
     			}
			}
		}

		/**
		 * Skipped once the thread is interrupted. Otherwise the main thread asks the log
		 * controller to reload its list, then redraws this adapter so getView reads the new names.
		 */
		public void notifyCommLogItemNameChanged()
		{
			if (!isInterrupted()) 
			{
				// update UI
				Threading.executeOnMainThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						Log.i(LOG_TAG, "CommLogUpdateThread.notifyCommLogItemNameChanged()");
						
						if(mCommLogTab.getMainAct() != null)
						{
							CommLogUICtrl.get(mCommLogTab.getMainAct().getUIController())
								.getUICtrlEvents().refreshCallList();
						}
						notifyDataSetChanged();
					}
				});
			}
		}

		public boolean isShouldStopThread() 
		{
			return shouldStopThread;
		}

		public void setShouldStopThread(boolean shouldStopThread) 
		{
			this.shouldStopThread = shouldStopThread;
		}
	}
	
	/**
	 * Snapshot of one row, taken on the UI thread. The _position field is used only in the
	 * worker's log message.
	 */
	public static class QueueElement 
	{
		public int _id;
		public String _number;
		public int _position;
		public String _name;

		public QueueElement(int id, String number, int position, String name) 
		{
			_id = id;
			_number = number;
			_position = position;
			_name = name;
		}
	}


	/**
	 * Callback from the add-to-existing dialog. It appends the number to the chosen contact as a
	 * mobile-type phone, then opens the edit screen. The contacts tab is activated first, so
	 * showScreen reaches it.
	 */
	@Override
	public void onExistingContactSelected(ContactFullInfo aContactsFullInfo,
			String aNumber) 
	{
        PhoneNumber lNumber = new PhoneNumber();
        
        lNumber.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
        lNumber.setSubType(Phone.TYPE_MOBILE);
        lNumber.setNumber(aNumber);
        aContactsFullInfo.getPhones().add(lNumber);
		EBuddyScreen showed;
		if(mSettingsUiCtrl.genbandEnabled()){
			showed = EBuddyScreen.eGBEditContact;
		}
		else{
			showed = EBuddyScreen.eEditContacts;
		}
		
		showed.setParam(aContactsFullInfo);
		TabUICtrl.get(mCommLogTab.getUiController()).getUICtrlEvents().
			setActiveTab(EBriaTab.eBuddyListTab, false);
		TabUICtrl.get(mCommLogTab.getUiController()).getUICtrlEvents()
			.getActiveTab().showScreen(showed.ordinal());
	}
}
