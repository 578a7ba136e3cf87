/*
 * Builds and shows the phone tab's quick-start menu. Its entries depend on the call count, whether
 * a call was pushed to the cellular network, VoIP and cell availability, and feature settings.
 * createDataLists refills the shared mQsItems list, and refreshList pushes that list into the
 * adapter that showScreen attached to the list view. onItemClick maps the tapped position back to
 * an item, runs the matching phone controller action, and reports any returned error text on the
 * status bar. showScreen must run before refreshList, because refreshList uses the adapter that
 * showScreen creates.
 */
package com.lanvino.voip.ui.phone;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.ArrayList;
import java.util.List;

class QuickStartPhoneScreen extends PhoneScreen implements AdapterView.OnItemClickListener {

	private static final String LOG_TAG = "QuickStartPhoneScreen";
	private ViewGroup mInflatedLayout = null;
	private ListView mLvMain = null;
	
	/**
	 * Item IDs kept in QSItem.mID and switched on in onItemClick; they are not list positions,
	 * since absent items shift later ones, e.g. push-to-VoIP (ID 3) sits at position 1 when it is
	 * shown.
	 */
	public static final int ITEM_VOICEMAIL = 0;
	public static final int ITEM_CALL_GRABBER = 1;
	public static final int ITEM_PUSH_TO_CELL = 2;
	public static final int ITEM_PUSH_TO_VOIP = 3;
	public static final int ITEM_MEET_ME_CONF = 4;
	
	private IPhoneUIEvents mPhoneUic;
	private String mPrimAccNickName;
	private ISettingsUiCtrlActions mSettings;
	private List<String> mLItems;
	private List<Integer> mlItemsImages;
	private List<QSItem> mQsItems;
	private QuickStartPhoneScreenAdapter mAdapter;
	/**
	 * Value of isVoIPOutgoingCallAvailable as of the last createDataLists; onItemClick passes it
	 * to callGrabber without asking again.
	 */
	private boolean mVoipAvailable;

	public QuickStartPhoneScreen(PhoneTab phoneTab) {
		super(phoneTab);
		
        IAccountsUiCtrlActions accountsUiCtrl = mPhoneTab.getMainAct().getUIController().getAccountsUICBase()
                .getUICtrlEvents();
        // With no primary account the nickname stays null, and the voicemail entry then does
        // nothing when tapped.
        Account primaryAccount = accountsUiCtrl.getPrimaryAccount();
        if(primaryAccount != null)
        {
        	mPrimAccNickName  = primaryAccount.getNickname();
        }
        else 
        {
        	Log.w(LOG_TAG, "No valid active account!");
        }
		
		mInflatedLayout = (ViewGroup)View.inflate(mPhoneTab.getMainAct(), R.layout.phone_quick_start,
				null);
		mLvMain = (ListView) mInflatedLayout.findViewById(R.id.gb_quickMenu_lv);
		mSettings = mPhoneTab.getUiController().getSettingsUICBase().getUICtrlEvents();
		mPhoneUic = mPhoneTab.getPhoneUiController();
		mQsItems = new ArrayList<QSItem> ();
	}
 	
	private void createDataLists()
	{
		// Cleared in place because the adapter holds this same list object.
		mQsItems.clear();
		// voice mail option is always present
		QSItem item = new QSItem(ITEM_VOICEMAIL, R.string.tVoiceMail, R.drawable.btn_dialer_voice_mail);
		mQsItems.add(item);
		
		// Reset so the debug log below fires only when one of the middle items was added.
		item = null;
		int numOfCalls = mPhoneTab.getPhoneUiController().getCallCount();
		boolean pushedToCell = mPhoneTab.getPhoneUiController().isPushedToCell();
		mVoipAvailable = mPhoneUic.isVoIPOutgoingCallAvailable();
		
		// At most one conditional middle item is added: with no calls, push-to-VoIP if a call was
		// pushed to cell, otherwise call grabber; with exactly one call, push-to-cell; with two or
		// more, none. Example: no calls, not pushed, grabber and meet-me enabled, VoIP available
		// gives voicemail, call grabber, meet-me.
		if(numOfCalls == 0)
		{
			if(pushedToCell)
			{
				if(mSettings.getBool(ESetting.GenbandEnablePushToVoIP) && mVoipAvailable)
				{
					//add push to voip option
					item = new QSItem(ITEM_PUSH_TO_VOIP, R.string.tPushToVoIPItem, R.drawable.icon_callvoip);
					mQsItems.add(item);
				}
				else
				{
					Log.w(LOG_TAG, "PushToVoIP is not available. Can not move back to VoIP!");
				}
			}
			else
			{
				if(mSettings.getBool(ESetting.GenbandEnableCallGrabber))
				{
					//add call grabber option
					item = new QSItem(ITEM_CALL_GRABBER, R.string.tCallGrabberItem, R.drawable.icon_callgrabber);
					mQsItems.add(item);
				}
			}
		}
		else if(numOfCalls == 1)
		{
			if(mSettings.getBool(ESetting.GenbandEnablePushToCell) && mPhoneUic.isCellServiceAvailable())
			{
				//add push to cell item
				item = new QSItem(ITEM_PUSH_TO_CELL , R.string.tPushToCellItem, R.drawable.icon_pushcell);
				mQsItems.add(item);
			}
		}
		
		if(item != null)
		{
			Log.d(LOG_TAG, "Added item " + mPhoneTab.getMainAct().getString(item.mName));
		}
		
		// Meet-me is appended last, after any middle item, and also needs VoIP to be available.
		if(mSettings.getBool(ESetting.GenbandEnableMeetMeConference) && mVoipAvailable)
		{
			QSItem meetMeItem = new QSItem(ITEM_MEET_ME_CONF , R.string.tMeetMeConferenceItem, R.drawable.btn_conference);
			mQsItems.add(meetMeItem);
			Log.d(LOG_TAG, "meet-me-conference Uri: " + mSettings.getStr(ESetting.GenbandMeetMeConferenceSipUri));
			Log.d(LOG_TAG, "meet-me-conference access code: " + mSettings.getStr(ESetting.GenbandMeetMeAccessCode));
		}
	}
	
    public void refreshList()
    {
    	createDataLists();
    	// The adapter only swaps its list reference, so notifyDataSetChanged is what makes the
    	// list view redraw.
    	mAdapter.updateItems(mQsItems);
    	mAdapter.notifyDataSetChanged();
    }

	@Override
	protected void justPresentedToUser() {
		// Leaves the screen when VoIP calls can't be placed; otherwise rebuilds the items so they
		// match the current call state.
		if(!mPhoneUic.isVoIPOutgoingCallAvailable())
		{
			mPhoneTab.backToPreviousScreen();
		}
		else
		{
			refreshList();
		}
	}

	@Override
	protected void showScreen() {

		mAdapter = new QuickStartPhoneScreenAdapter(mPhoneTab.getMainAct(), R.layout.phone_quick_menu_item, mQsItems);
		mLvMain.setAdapter(mAdapter);
		mLvMain.setOnItemClickListener(this);
        mPhoneTab.getFrameLayout().addView(mInflatedLayout);
	}

	@Override
	public EPhoneScreen getScreenType() {
		return EPhoneScreen.eQuickStartPhoneScreen;
	}

	@Override
	public void onDestroyUI() {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position indexes mQsItems directly, since the adapter serves rows in the same order.
		QSItem item = mQsItems.get(position);
		String stErr = null;
		
		switch (item.mID) {
			case ITEM_CALL_GRABBER:
				// The setting is read again at click time, so an entry shown before the setting
				// was turned off does nothing.
				if(mSettings.getBool(ESetting.GenbandEnableCallGrabber))
					{
					stErr = mPhoneTab.getPhoneUiController().callGrabber(mPrimAccNickName, mVoipAvailable);
					}
				break;
				
			case ITEM_PUSH_TO_CELL:
				// pushToCell returns only a boolean, so failure is reported with a fixed message.
				if(!mPhoneTab.getPhoneUiController().pushToCell(mPrimAccNickName))
				{
					stErr = "Failed to place Cell Call!";
				}
				break;
				
			case ITEM_PUSH_TO_VOIP:
				stErr = mPhoneTab.getPhoneUiController().pushToVoIP(mPrimAccNickName);
				break;
				
			case ITEM_VOICEMAIL:
				if (!TextUtils.isEmpty(mPrimAccNickName)) {
					stErr = mPhoneTab.getPhoneUiController().callVoiceMail(mPrimAccNickName);
				}
				break;
			case ITEM_MEET_ME_CONF:
				if (mSettings.getBool(ESetting.GenbandEnableMeetMeConference)) {
					stErr = mPhoneTab.getPhoneUiController().meetMeConference(mPrimAccNickName);
				}
				break;
				
			default:
				Log.w(LOG_TAG, " Pressed an inactive option!");
		}

		// A null result means nothing to report; any other string is shown on the status bar as a
		// phone error.
		if(stErr != null)
		{
			mPhoneTab.getStBarUICtrlEvents().sendNewErrorMsg(stErr, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to the previous phone screen and consumes the key; other keys go to the
		// base class.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			mPhoneTab.backToPreviousScreen();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}	
}
