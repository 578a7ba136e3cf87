/*
 * Shows the details of the one call-log entry that the main log screen's URI points to: name, SIP
 * number, call type with its icon, time and duration. It also offers action buttons built from
 * that entry. refresh reads the entry's first row, builds a list of CommLogEntry actions from the
 * registration state and from whether the number matches a contact, and updateButtons binds those
 * actions to up to four buttons. A button's tag is its index into that list, so onClick finds its
 * action there. The screen observes the log controller and rebuilds itself whenever the log list
 * changes.
 */
package com.lanvino.voip.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.contacts.ContactData;
import com.lanvino.voip.contacts.ContactsHelper;
import com.lanvino.voip.uicontroller.commlog.CommLogUICtrl;
import com.lanvino.voip.uicontroller.commlog.CommLogs;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlObserver;
import com.lanvino.voip.uicontroller.netlogin.INetLoginUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.ArrayList;
import java.util.List;

class LogDetailScreen extends LogScreen
		implements ICommLogUICtrlObserver, View.OnClickListener {

    /**
     * Action codes kept in CommLogEntry.action and dispatched by onClick.
     */
    public static final int CALL = 1;
    public static final int ADD = 2;
    public static final int VIEW = 3;
    public static final int UPDATE_EXISTING = 4;
    
	/**
	 * These columns are queried from the entry's URI; refresh looks each one up by name rather
	 * than by position.
	 */
	static final String[] CALL_LOG_PROJECTION = new String[] {
	    "name",
	    "callstat",
	    "dtime",
	    "number",
	    "duration",
	};

	static final int DTIME_COLUMN_INDEX = 0;
    static final int DURATION_COLUMN_INDEX = 1;
    static final int NUMBER_COLUMN_INDEX = 2;
	static final int CALL_TYPE_COLUMN_INDEX = 3;
    static int mDtimeColIndex;

	private List<CommLogEntry> mCommLogEntries = new ArrayList<CommLogEntry>();
    
    /**
     * Four fixed button slots matching mButtonIds in order; updateButtons never shows more than
     * mMaxButtonsCnt of them.
     */
    private Button[] mButtons ={null, null, null, null};
    private int[] mButtonIds = {R.id.btn0_CommLogDetails, 
    							R.id.btn1_CommLogDetails,
    							R.id.btn2_CommLogDetails,
    							R.id.btn3_CommLogDetails};
	/**
	 * Indexed by call status: 0 incoming, 1 outgoing, 2 missed, so refresh only handles statuses 0
	 * to 2.
	 */
	private Drawable[] mArDrawables = new Drawable[3];
	private String[] mArLogTypes = {"", "", ""};
	private Context mContext;

	private IPhoneUIEvents mPhoneUiCtrl;

	/**
	 * Read from resources, and caps how many actions get a button.
	 */
	private final int mMaxButtonsCnt;

	public static final String LOG_TAG = "LogDetailScreen";

	private ViewGroup mInflatedView;
	
	private TextView mDisplayName;
	private TextView mCallType;
	private ImageView mCallTypeIcon;
	private TextView mCallTime;
	private TextView mCallDuration;
	private TextView mTvExtension;

	public LogDetailScreen(CommLogTab tabBaseUI) {
		super(tabBaseUI);
		mContext = tabBaseUI.getMainAct();

		mPhoneUiCtrl = tabBaseUI.getUIController().getPhoneUICBase().getUICtrlEvents();
		
		mMaxButtonsCnt = mContext.getResources().getInteger(R.integer.commLogDetailScreen_maxButtonsCnt);
		mArDrawables[0] = tabBaseUI.getMainAct().getResources().getDrawable(R.drawable.comm_log_header_incoming_call);
		mArDrawables[1] = tabBaseUI.getMainAct().getResources().getDrawable(R.drawable.comm_log_header_outgoing_call);
		mArDrawables[2] = tabBaseUI.getMainAct().getResources().getDrawable(R.drawable.comm_log_header_missed_call);

		mArLogTypes[0] = LocalString.getStr(R.string.comm_log_incoming_call);
		mArLogTypes[1] = LocalString.getStr(R.string.comm_log_outgoing_call);
		mArLogTypes[2] = LocalString.getStr(R.string.comm_log_missed_call);


		mInflatedView = (ViewGroup)View.inflate(mTabBase.getMainAct(), R.layout.commlog_details, null);
		
		mDisplayName  = (TextView) mInflatedView.findViewById(R.id.display_name);
        mCallType     = (TextView) mInflatedView.findViewById(R.id.type);
        mCallTypeIcon = (ImageView) mInflatedView.findViewById(R.id.icon);
        mCallTime     = (TextView) mInflatedView.findViewById(R.id.time);
        mCallDuration = (TextView) mInflatedView.findViewById(R.id.duration);
        
        mTvExtension = (TextView)mInflatedView.findViewById(R.id.tvExtension_CommLogDetails);

		CommLogUICtrl.get(mLogTab.getUIController()).getObservable().attachObserver(this);

		for (int i = 0; i < mButtonIds.length; i++) {
			mButtons[i] = (Button)mInflatedView.findViewById(mButtonIds[i]);
		}
		
	}
	
	@Override
	public void refresh() {
		// The action list is rebuilt on every refresh, so the button tags set by updateButtons
		// index the current list.
		mCommLogEntries.clear();
		
		LogMainScreen sc = (LogMainScreen) ((CommLogTab)mTabBase).getScreen(CommLogTab.ELogScreen.eMain);
		Uri logUri = sc.getUri();
		
		ContentResolver resolver = mTabBase.getMainAct().getContentResolver();
		Cursor c = resolver.query(logUri, CALL_LOG_PROJECTION, null, null, null);

		try {
			// With no cursor or no row, an empty list hides every button, while the text fields
			// keep their earlier values. The finally block still closes the cursor.
			if (c == null || !c.moveToFirst()) {
				updateButtons(mCommLogEntries);
				return;
			}
			int colIndex = c.getColumnIndex("name");
			String displayName = c.getString(colIndex);
			colIndex = c.getColumnIndex("callstat");
			int callStatus = c.getInt(colIndex);
			colIndex = c.getColumnIndex("number");
			String number = c.getString(colIndex);
			colIndex = c.getColumnIndex("dtime");
			long date = c.getLong(colIndex);
			colIndex = c.getColumnIndex("duration");
			long duration = c.getLong(colIndex);
			
			// status 2 is a missed call, which has no duration
			if (callStatus == CommLogs.CALL_MISSED) {
		    	mCallDuration.setVisibility(View.GONE);
		    } else {
		    	mCallDuration.setVisibility(View.VISIBLE);
		    	mCallDuration.setText(formatDuration(duration));
		    }
			
			mCallTypeIcon.setImageDrawable(mArDrawables[callStatus]);
			mCallType.setText(mArLogTypes[callStatus]);

			// Start and end are the same instant, so one moment is shown with weekday, date, year
			// and time.
			CharSequence dateClause = DateUtils.formatDateRange(mTabBase.getMainAct(), date, date,
                    DateUtils.FORMAT_SHOW_TIME
                    | DateUtils.FORMAT_SHOW_WEEKDAY
                    | DateUtils.FORMAT_SHOW_YEAR
                    | DateUtils.FORMAT_SHOW_DATE
            );
			mCallTime.setText(dateClause);

            // An unnamed entry shows its number formatted as a phone number.
            if (TextUtils.isEmpty(displayName)) {
                displayName = PhoneNumberUtils.formatNumber(number);
            }
			mDisplayName.setText(displayName);
			mTvExtension.setText("Sip: " + number);

            String text;
	        // Outgoing calls get a "call again" label; incoming and missed calls get "call back".
	        if (callStatus != CommLogs.CALL_INCOMING &&
	        		callStatus != CommLogs.CALL_MISSED) {
	        	text = LocalString.getStr(R.string.callAgain);
	        } else {
	        	text = LocalString.getStr(R.string.callBack);
	        }
			
            INetLoginUIEvents.ENetworkLoginUIState netLoginState = ((CommLogTab)mTabBase).getUIController().getNetLoginUICBase().getState();
            // The call action is offered only while network login is registered.
            if (netLoginState.equals(INetLoginUIEvents.ENetworkLoginUIState.eRegistered)) {
            	CommLogEntry entry = new CommLogEntry(R.drawable.btn_call__comm_log_details, text);
            	entry.number = number;
            	entry.name = displayName;
                entry.action = CALL;
            	mCommLogEntries.add(entry);
            }
            
            // A number with no matching contact offers add and update actions, and a known contact
            // offers view. For example, when registered and the contact is unknown there are three
            // actions: call, add and update.
            ContactData contact = ContactsHelper.getContactByPhoneNumber(number);
            
            if (contact == null) {
                CommLogEntry entry = new CommLogEntry(R.drawable.btn_add__comm_log_details, LocalString.getStr(R.string.addLogToContacts));
                entry.action = ADD;
                entry.number = number;
                entry.name = displayName;
                mCommLogEntries.add(entry);
                
                CommLogEntry entry1 = new CommLogEntry(R.drawable.btn_update__comm_log_details, LocalString.getStr(R.string.updateExistingLogContactDetails));
                entry1.action = UPDATE_EXISTING;
                entry1.number = number;
                entry1.name = displayName;
                mCommLogEntries.add(entry1);
            } else {
                CommLogEntry entry = new CommLogEntry(R.drawable.btn_view__comm_log_details, LocalString.getStr(R.string.viewLogContactDetails));
                entry.action = VIEW;
                entry.number = number;
                entry.name = displayName;
                mCommLogEntries.add(entry);
            }
            
            updateButtons(mCommLogEntries);
            
		} finally {
			if (null!=c) c.close();
		}
		
	}
	
	private void updateButtons(List<CommLogEntry> commLogEntries) {
		commLogEntries.size();
		
		int visibleBtnsCnt;
		// Shows the smaller of the action count and mMaxButtonsCnt. For example, 2 actions with a
		// limit of 4 show buttons 0 and 1 and hide buttons 2 and 3.
		if (commLogEntries.size()<mMaxButtonsCnt)
			visibleBtnsCnt = commLogEntries.size();
		else
			visibleBtnsCnt = mMaxButtonsCnt;
		
		if (visibleBtnsCnt<commLogEntries.size())
			Log.e(LOG_TAG, "unhendled case when there are more actions than buttons on CommLogDetailsScreen");
		
		for (int i = visibleBtnsCnt; i < mButtons.length; i++) 
		{
			mButtons[i].setVisibility(View.GONE);
		}

		for (int i = 0; i < visibleBtnsCnt; i++) 
		{
			Button buttonI = mButtons[i];
			CommLogEntry commLogEntryI = commLogEntries.get(i);
			
			buttonI.setVisibility(View.VISIBLE);
			
			buttonI.setCompoundDrawablesWithIntrinsicBounds(commLogEntryI.icon, 0, 0, 0);
			buttonI.setText(commLogEntryI.text);
			// The tag is the position in the action list, which onClick uses to look the action
			// up.
			buttonI.setTag(new Integer(i));
			
			
			buttonI.setOnClickListener(this);
		}
		
	}

	
	@Override
	protected void showScreen(Object[] parameters) 
	{
		// Detaching before attaching restores the observer removed by leaveScreen without adding a
		// second registration next to the one made in the constructor.
		CommLogUICtrl.get(mLogTab.getUIController()).getObservable().detachObserver(this);
		CommLogUICtrl.get(mLogTab.getUIController()).getObservable().attachObserver(this);
		refresh();
		mTabBase.getFrameLayout().addView(mInflatedView);
	}

	@Override
	public void onDestroy() {
	}
	
	@Override
	public void leaveScreen() {
		Log.i(LOG_TAG, "leaveScreen");
		CommLogUICtrl.get(mLogTab.getUIController()).getObservable().detachObserver(this);
	}
	
	/**
	 * Splits whole seconds into minutes and leftover seconds for the localized format. For
	 * example, 125 becomes 2 minutes and 5 seconds, and 45 becomes 0 minutes and 45 seconds.
	 */
	private String formatDuration(long elapsedSeconds) {
        long minutes = 0;
        if (elapsedSeconds >= 60) {
            minutes = elapsedSeconds / 60;
            elapsedSeconds -= minutes * 60;
        }
        long seconds = elapsedSeconds;

        return mContext.getString(R.string.logMinutesAndSeconds,
                minutes, seconds);
    }
	
	public void updateView(){
		refresh();
	}

	@Override
	public void onLogListUpdated() {
		updateView();
	}

	@Override
	public void onChangeCallLogFilterType(LocalCallLogController.ECallLogFilterType currentType) {
		// the details of one entry do not depend on the list filter
	}
	
	@Override
	public void onClick(View arg0) {
		// The tag is the list position set by updateButtons.
		Integer position = (Integer)arg0.getTag();
		CommLogEntry entry = mCommLogEntries.get(position);
		
		int action = entry.action;
		String number = entry.number;
		
		switch (action) {
		case CALL:
        // Switches to the phone tab before dialling; when the call cannot start, the controller's
        // last error is posted to the status bar.
        mLogTab.getMainAct().setActiveTab(EBriaTab.ePhoneTab);
			if (!mPhoneUiCtrl.call(number, ""))
			{
				BriaError error = mPhoneUiCtrl.getLastError();
				mLogTab.getStBarUICtrlEvents().sendNewMsg(
				  new StatusMessage(error,
				  StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
			}
			
			break;
		case ADD:
            ContactsHelper.addFullContact(mContext, number, entry.name);
			break;
		case VIEW:
			// The contact is looked up again at click time, because it may have changed since
			// refresh.
			ContactData contact = ContactsHelper.getContactByPhoneNumber(number);

            if (contact != null) {
                long cId = contact.getId();
            	ContactsHelper.viewContactActivity(mContext, cId);
            }
			else
            	ContactsHelper.deleteByNumber(number);
			
			break;
        case UPDATE_EXISTING:
            ContactsHelper.updateExistingContact(mContext, number);
            break;
		default:
    		Log.e(LOG_TAG, "No proper action assigned to this item!");
    		break;
		}

	}
}
