/*
 * Builds the main communication-log list screen. It inflates a list layout, wires four filter
 * buttons (all, incoming, outgoing, missed) and a list adapter, and observes both the comm-log and
 * the contacts UI controllers to keep the list current. A button click only sets the filter on the
 * comm-log controller. Button restyling and list redraws happen in setupFilterButtons, which is
 * reached from the onChangeCallLogFilterType callback, from showScreen, from justPresentedToUser
 * and during construction. Observers are attached in the constructor and detached in onDestroyUI,
 * which also clears the adapter and controller references.
 */
package com.lanvino.voip.ui.commlog;
import com.lanvino.voip.ui.calllog.CallLogScreenWrapper;

import com.lanvino.voip.uicontroller.commlog.CommLogUICtrl;

import android.graphics.PorterDuff.Mode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.commlog.local.LocalCallLogController.ECallLogFilterType;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.ColorHelper;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlEvents;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;

public class CommLogMainScreen
extends CommLogBaseScreen
implements ICommLogUICtrlObserver, IContactsUICtrlObserver, View.OnClickListener{
	private static final String LOG_TAG = "CommLogMainScreen";
	private ListView mListView;
	private CommLogMainScreenAdapter mAdapter;
	private ViewGroup mInflatedView;
	private TextView mTvCloud;
	/**
	 * Comm-log controller events, used to read and set the current filter and to mark entries
	 * read; set to null in onDestroyUI.
	 */
	private ICommLogUICtrlEvents mLogUiCtrl;
	/**
	 * Wrapper over the inflated layout that supplies the four filter buttons.
	 */
	private CallLogScreenWrapper _screen;
	
	@Override
	public ECommLogScreen getScreenType() {
		return ECommLogScreen.eMain;
	}
	
	
	/**
	 * The layout is inflated with a null parent, so it is not attached yet; showScreen adds it to
	 * the tab's frame. The order of steps matters. _applyColors calls setupFilterButtons, which
	 * reads the filter from mLogUiCtrl and calls notifyDataSetChanged on mAdapter, so both must
	 * already be set when it runs at the end.
	 */
	public CommLogMainScreen(CommLogTab callLogTab) {
		super(callLogTab);
		mInflatedView = (ViewGroup)View.inflate(mCommLogTab.getMainAct(), R.layout.commlog_list, null);
		mListView = (ListView) mInflatedView.findViewById(R.id.lvCL_list);
		View emptyView = mInflatedView.findViewById(R.id.emptyView_CommLogMainScreen);
		// While the adapter reports no items, the ListView shows this view instead of the list.
		mListView.setEmptyView(emptyView);

		_screen = new CallLogScreenWrapper(mInflatedView);
		_screen.getButtonFilterAll().setOnClickListener(this);
		_screen.getButtonFilterIn().setOnClickListener(this);
		_screen.getButtonFilterOut().setOnClickListener(this);
		_screen.getButtonFilterMissed().setOnClickListener(this);

		// Registering for contact events lets onContactListChanged redraw rows when contacts
		// change.
		mCommLogTab.getUiController().getContactsUICBase().getObservable().attachObserver(this);

		mTvCloud = (TextView) mInflatedView.findViewById(R.id.tvCloud_CommLogMainScreen);
		
		mLogUiCtrl = CommLogUICtrl.get(mCommLogTab.getUiController()).getUICtrlEvents();
		IContactsUICtrlEvents contactsUiCtrl = mCommLogTab.getUiController().getContactsUICBase().getUICtrlEvents();
		IAccountsUiCtrlActions accountsUiCtrl = mCommLogTab.getUiController().getAccountsUICBase().getUICtrlEvents();

		mAdapter = new CommLogMainScreenAdapter(mCommLogTab, mCommLogTab.getMainAct(), mLogUiCtrl, contactsUiCtrl, accountsUiCtrl, mListView);

		CommLogUICtrl.get(mCommLogTab.getUiController()).getObservable().attachObserver(this);
		
		mListView.setAdapter(mAdapter);
		// The adapter also acts as the context-menu, item-click and scroll listener, so all
		// per-row handling lives in it.
		mListView.setOnCreateContextMenuListener(mAdapter);
		mListView.setOnItemClickListener(mAdapter);
		mListView.setOnScrollListener(mAdapter);
		
		_applyColors();
		
	}
	
	@Override
	public void onDestroyUI() {
		CommLogUICtrl.get(mCommLogTab.getUiController()).getObservable().detachObserver(this);

		mAdapter.stopCommLogUpdateThread();
		mAdapter = null;
		mLogUiCtrl = null;
		
		mCommLogTab.getUiController().getContactsUICBase().getObservable().detachObserver(this);		
	}
	
	@Override
	public void refresh() {
		mAdapter.notifyDataSetChanged();
	}	

	
	@Override
	protected void showScreen() {
		// The buttons are styled for the controller's current filter before the view is added to
		// the frame.
		setupFilterButtons(mLogUiCtrl.getCallLogFilterType());				
		mCommLogTab.getFrameLayout().addView(mInflatedView);		
	}
	
	@Override
	public void justPresentedToUser() {
		if (!Threading.isOnMainThread()) {
			Log.e(LOG_TAG, "Unexpected case: CommLogMainScreen::justPresentedToUser() not called form main thread");
		}

		Threading.executeOnMainThread(  new Runnable() {
			@Override
			public void run() {
				if (mLogUiCtrl != null) { 
					// Entries are marked read first; after that, the status-bar missed-call
					// notification and the tab's missed-call badge are refreshed.
					mLogUiCtrl.markAllRead();
				}
				if (mAdapter != null) {
					mAdapter.updateCommLogEntryNames();
				}
				mCommLogTab.getUiController().getStatusBarUICBase().getUICtrlEvents().updateMissedCallNotification();
				mCommLogTab.updateNumberOfMissedCallInTabOverlay();
			}
		});
		
		// The filter buttons are restyled directly on the calling thread, not inside the Runnable.
		setupFilterButtons(mLogUiCtrl.getCallLogFilterType());		
	}




	//ICommLogUICtrlObserver callbacks
	@Override
	public void onLogListUpdated() {
		// A changed log list only needs the adapter to redraw its rows.
		mAdapter.notifyDataSetChanged();
		
	}

	//IContactsUICtrlObserver callbacks
	public void onNewContactAdded(ContactData cd) {
	}

	@Override
	public void onContactListChanged() {
		// Contact changes can alter the names shown in rows, so the list is redrawn.
		mAdapter.notifyDataSetChanged();
	}
	
	
	@SuppressWarnings("deprecation")
	private void _applyColors() {
		mTvCloud.setTextColor(ColorHelper.getColoredTextColor());
		setupFilterButtons(mLogUiCtrl.getCallLogFilterType());
		mListView.setSelector(ColorHelper.getDrawable(R.drawable.list_item_bkg_2));
	}
	
	@Override
	public void onClick(View v) {

		switch (v.getId()){

		case R.id.call_log_tab_screen_btnFilterAll:
			mLogUiCtrl.setCallLogFilterType(ECallLogFilterType.ALL);
			break;
		case R.id.call_log_tab_screen_btnFilterIn:
			mLogUiCtrl.setCallLogFilterType(ECallLogFilterType.IN);
			break;
		case R.id.call_log_tab_screen_btnFilterOut:
			mLogUiCtrl.setCallLogFilterType(ECallLogFilterType.OUT);
			break;
		case R.id.call_log_tab_screen_btnFilterMissed:
			mLogUiCtrl.setCallLogFilterType(ECallLogFilterType.MISSED);
			break;
		}
	}
	
	@Override
	public void onChangeCallLogFilterType( ECallLogFilterType callLogFilterType) {		
		setupFilterButtons(callLogFilterType);
	}

	/**
	 * Each case dims the three unselected buttons with the neutral dimmed text color and plain
	 * backgrounds, gives the selected button a pressed background and the primary color, and then
	 * redraws the list. For example, MISSED gives Missed the btn_filter_right_pressed background,
	 * while All, In and Out get filter_left. A value outside the four cases leaves the buttons
	 * unchanged.
	 */
	private void setupFilterButtons(ECallLogFilterType callLogFilterType){

		int primaryColor = ColorHelper.getPrimaryColor();

		switch (callLogFilterType) {
		case ALL:
			_screen.getButtonFilterIn().setBackgroundResource(R.drawable.filter_left);
			_screen.getButtonFilterIn().setTextColor(mCommLogTab.getMainAct().getResources().getColor(R.color.neutralDimmedTextColor));
			_screen.getButtonFilterOut().setBackgroundResource(R.drawable.filter_left);
			_screen.getButtonFilterOut().setTextColor(mCommLogTab.getMainAct().getResources().getColor(R.color.neutralDimmedTextColor));
			_screen.getButtonFilterMissed().setBackgroundResource(R.drawable.filter_right);
			_screen.getButtonFilterMissed().setTextColor(mCommLogTab.getMainAct().getResources().getColor(R.color.neutralDimmedTextColor));

			_screen.getButtonFilterAll().setBackgroundResource(R.drawable.btn_filter_left_pressed);
			_screen.getButtonFilterAll().setTextColor(primaryColor);

			mAdapter.notifyDataSetChanged();
			break;
		case IN:
			_screen.getButtonFilterOut().setBackgroundResource(R.drawable.filter_left);
			_screen.getButtonFilterOut().setTextColor(mCommLogTab.getMainAct().getResources().getColor(R.color.neutralDimmedTextColor));
			_screen.getButtonFilterMissed().setBackgroundResource(R.drawable.filter_right);
			_screen.getButtonFilterMissed().setTextColor(mCommLogTab.getMainAct().getResources().getColor(R.color.neutralDimmedTextColor));
			_screen.getButtonFilterAll().setBackgroundResource(R.drawable.filter_left);
			_screen.getButtonFilterAll().setTextColor(mCommLogTab.getMainAct().getResources().getColor(R.color.neutralDimmedTextColor));
			
			_screen.getButtonFilterIn().setBackgroundResource(R.drawable.btn_filter_left_pressed);
			_screen.getButtonFilterIn().setTextColor(primaryColor);
			
			mAdapter.notifyDataSetChanged();
			break;
		case OUT:
			_screen.getButtonFilterIn().setBackgroundResource(R.drawable.filter_left);
			_screen.getButtonFilterIn().setTextColor(mCommLogTab.getMainAct().getResources().getColor(R.color.neutralDimmedTextColor));
			_screen.getButtonFilterMissed().setBackgroundResource(R.drawable.filter_right);
			_screen.getButtonFilterMissed().setTextColor(mCommLogTab.getMainAct().getResources().getColor(R.color.neutralDimmedTextColor));
			_screen.getButtonFilterAll().setBackgroundResource(R.drawable.filter_left);
			_screen.getButtonFilterAll().setTextColor(mCommLogTab.getMainAct().getResources().getColor(R.color.neutralDimmedTextColor));
			
			_screen.getButtonFilterOut().setBackgroundResource(R.drawable.btn_filter_left_pressed);
			_screen.getButtonFilterOut().setTextColor(primaryColor);
			
			mAdapter.notifyDataSetChanged();
			break;
		case MISSED:
			_screen.getButtonFilterIn().setBackgroundResource(R.drawable.filter_left);
			_screen.getButtonFilterIn().setTextColor(mCommLogTab.getMainAct().getResources().getColor(R.color.neutralDimmedTextColor));
			_screen.getButtonFilterOut().setBackgroundResource(R.drawable.filter_left);
			_screen.getButtonFilterOut().setTextColor(mCommLogTab.getMainAct().getResources().getColor(R.color.neutralDimmedTextColor));
			_screen.getButtonFilterAll().setBackgroundResource(R.drawable.filter_left);
			_screen.getButtonFilterAll().setTextColor(mCommLogTab.getMainAct().getResources().getColor(R.color.neutralDimmedTextColor));
			
			_screen.getButtonFilterMissed().setBackgroundResource(R.drawable.btn_filter_right_pressed);
			_screen.getButtonFilterMissed().setTextColor(primaryColor);
			
			mAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
		// Each case may have just replaced a button's background drawable, so all four are tinted
		// again after the switch, whatever the filter was. SRC_ATOP paints the primary color only
		// where the drawable is opaque.
		_screen.getButtonFilterAll().getBackground().setColorFilter(primaryColor, Mode.SRC_ATOP);
		_screen.getButtonFilterMissed().getBackground().setColorFilter(primaryColor, Mode.SRC_ATOP);
		_screen.getButtonFilterOut().getBackground().setColorFilter(primaryColor, Mode.SRC_ATOP);
		_screen.getButtonFilterIn().getBackground().setColorFilter(primaryColor, Mode.SRC_ATOP);
	}

	@Override
	public void onContactDeleted() {
	}
}
