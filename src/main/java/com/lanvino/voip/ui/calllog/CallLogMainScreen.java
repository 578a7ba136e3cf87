/*
 * Shows the call history as a list with four filter tabs (all, incoming, outgoing, missed) and
 * keeps the list in step with the call log and contacts UI controllers. The constructor wires the
 * list to CallLogMainScreenAdapter and attaches the screen as an observer of both controllers;
 * onDestroy detaches it. A tab click only hands the new filter type to the call log controller.
 * setupFilterButtons restyles the tabs and refreshes the list from the filter type stored in the
 * controller. onStart marks calls read and schedules one call list refresh, which onStop or
 * onDestroy cancels if it is still pending.
 */
package com.lanvino.voip.ui.calllog;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.calllog.ICallLogUiCtrlObserver;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;

public class CallLogMainScreen extends AbstractCallLogScreen 
		implements ICallLogUiCtrlObserver, IContactsUICtrlObserver, View.OnClickListener {

	private static final String LOG_TAG = "CallLogMainScreen";
	/**
	 * Acts as the list's adapter and also as its item click, context menu and scroll listener; set
	 * to null in onDestroy.
	 */
	private CallLogMainScreenAdapter mAdapter;
	private ListView mListView;
	private CallLogScreenWrapper _screen;
	/**
	 * Handler and runnable of the pending delayed refresh; both are non-null only from onStart
	 * until cancelDelayedRefresh clears them.
	 */
	private Handler mRefreshHandler;
	private Runnable mRefreshRunnable;

	public CallLogMainScreen(MainActivity mainActivity) {
		super(mainActivity);
		
		mListView = (ListView) getScreenLayout().findViewById(R.id.lvCL_list);
		
		View emptyView = getScreenLayout().findViewById(R.id.emptyView_CommLogMainScreen);
		// The list shows this view instead of rows whenever the adapter is empty.
		mListView.setEmptyView(emptyView);
		
		_screen = new CallLogScreenWrapper(getScreenLayout());
		
		_screen.getButtonFilterAll().setOnClickListener(this);
		_screen.getButtonFilterIn().setOnClickListener(this);
		_screen.getButtonFilterOut().setOnClickListener(this);
		_screen.getButtonFilterMissed().setOnClickListener(this);
		
		mAdapter = new CallLogMainScreenAdapter(getMainActivity(), mListView);
		
		// Register Observers
    	getMainActivity().getUIController().getContactsUICBase().getObservable().attachObserver(this);
		// From here on, observer callbacks may call mAdapter.notifyDataSetChanged, so the adapter
		// has to be created before these registrations.
		getMainActivity().getUIController().getLogUICBase().getObservable().attachObserver(this);
		
		mListView.setAdapter(mAdapter);
		mListView.setOnCreateContextMenuListener(mAdapter);
		mListView.setOnItemClickListener(mAdapter);
		mListView.setOnScrollListener(mAdapter);
		
		Utils.applyFontsToAllChildViews(getScreenLayout(), true);
	}
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.commlog_list;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.CommLogMainScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.CallLog;
	}
	
	@Override
	protected void onCreate()
	{
		super.onCreate();
		// Styles the tabs for the filter type kept in the controller, so the screen opens with the
		// last chosen filter.
		setupFilterButtons(getCallLogUiCtrl().getCallLogFilterType());
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		Threading.executeOnMainThread(new Runnable() {
			@Override
			public void run() 
			{
				// The controller and the adapter are null-checked inside the runnable, so it does
				// nothing for a missing controller or for an adapter already cleared by onDestroy.
				if (getCallLogUiCtrl() != null)
				{
					getCallLogUiCtrl().markAllRead();
				}
				
				if (mAdapter != null)
					mAdapter.updateCommLogEntryNames();
				
				sendAnalyticsReport(com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory);
			}
		});
		
		// Runs on every start, so the filter's analytics event is sent again and the list is
		// notified again.
		setupFilterButtons(getCallLogUiCtrl().getCallLogFilterType());
		
		// Refresh the call list again 10 seconds after the screen starts
		Handler handler = new Handler();
		Runnable runnable=new Runnable(){
		     public void run() {
		    		Log.e(LOG_TAG, "Runnable");
		    		getCallLogUiCtrl().refreshCallList();
		      }
		};
		// Each onStart posts its own delayed refresh; onStop and onDestroy remove it if it has
		// not run yet.
		handler.postDelayed(runnable, 10000);
		// Kept so that cancelDelayedRefresh can remove exactly this runnable; new Handler() with
		// no arguments posts to the looper of the thread that ran onStart.
		mRefreshHandler = handler;
		mRefreshRunnable = runnable;
		
		Utils.applyFontsToAllChildViews(getScreenLayout(), true);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Removes a refresh that has not run yet, so it does not fire while the screen is stopped.
		cancelDelayedRefresh();
	}

	private void cancelDelayedRefresh()
	{
		// Clearing both fields makes a second call, such as onDestroy after onStop, do nothing.
		if (mRefreshHandler != null)
		{
			mRefreshHandler.removeCallbacks(mRefreshRunnable);
			mRefreshHandler = null;
			mRefreshRunnable = null;
		}
	}

	@Override
	protected void onDestroy()
	{
		cancelDelayedRefresh();
		// Stops the adapter's update thread while the screen still holds a reference to the
		// adapter.
		mAdapter.stopCommLogUpdateThread();
		mAdapter = null;

		// Remove Observer
		getMainActivity().getUIController().getLogUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getContactsUICBase().getObservable().detachObserver(this);
		
		super.onDestroy();
	}
	
	/**
	 * Nothing is saved because the filter type lives in the call log controller and is read back
	 * in onCreate and onStart.
	 */
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state)
	{
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState state)
	{
	}
	
	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();
		
		// The filter tab row takes the nav bar color and the list takes the selection color.
		addColorViewMapping(R.id.call_log_tab_screen_llFilter,    null, ESetting.ColorNavBar);
        addColorViewMapping(R.id.lvCL_list,                       null, ESetting.ColorSelection);
	}
    
    protected void recolorTabs()
    {
        // IDs of the four filter tabs inside the row that is looked up below.
        final int[] ALL_BUTTON_TABS_IDS   = new int[] {
            R.id.call_log_tab_screen_btnFilterAll,
            R.id.call_log_tab_screen_btnFilterIn,
            R.id.call_log_tab_screen_btnFilterOut,
            R.id.call_log_tab_screen_btnFilterMissed
        };
        
        final ViewGroup tabsRow = (ViewGroup)getScreenLayout().findViewById(R.id.call_log_tab_screen_llFilter);
        
        ColoringHelper.colorTabsRow(ALL_BUTTON_TABS_IDS, tabsRow);
    }

	@Override
	public void onClick(View view) {
		// Only updates the controller's filter type; tab styling and the list refresh happen in
		// setupFilterButtons, which onChangeCallLogFilterType calls. Clicks on other views fall to
		// default and are ignored.
		switch (view.getId()) {
		case R.id.call_log_tab_screen_btnFilterAll:
			getCallLogUiCtrl().setCallLogFilterType(LocalCallLogController.ECallLogFilterType.ALL);
			break;
			
		case R.id.call_log_tab_screen_btnFilterIn:
			getCallLogUiCtrl().setCallLogFilterType(LocalCallLogController.ECallLogFilterType.IN);
			break;
			
		case R.id.call_log_tab_screen_btnFilterOut:
			getCallLogUiCtrl().setCallLogFilterType(LocalCallLogController.ECallLogFilterType.OUT);
			break;
			
		case R.id.call_log_tab_screen_btnFilterMissed:
			getCallLogUiCtrl().setCallLogFilterType(LocalCallLogController.ECallLogFilterType.MISSED);
			break;

		default:
			break;
		}
	}
	
	private void setupFilterButtons(LocalCallLogController.ECallLogFilterType eCallLogFilterType)
	{
		// Exactly one tab gets a pressed background. Missed uses the right-hand drawables and the
		// other three use the left-hand ones. For IN, Out and All get btn_filter_left_normal,
		// Missed gets btn_filter_right_normal and In gets btn_filter_left_pressed. Every case also
		// sends its own analytics event and notifies the adapter.
		switch (eCallLogFilterType)
		{
			case ALL:
				_screen.getButtonFilterIn().setBackgroundResource(R.drawable.btn_filter_left_normal);
				_screen.getButtonFilterOut().setBackgroundResource(R.drawable.btn_filter_left_normal);
				_screen.getButtonFilterMissed().setBackgroundResource(R.drawable.btn_filter_right_normal);
				_screen.getButtonFilterAll().setBackgroundResource(R.drawable.btn_filter_left_pressed);
				
				sendAnalyticsReport(com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_All);
				mAdapter.notifyDataSetChanged();
				break;
			case IN:
				_screen.getButtonFilterOut().setBackgroundResource(R.drawable.btn_filter_left_normal);
				_screen.getButtonFilterMissed().setBackgroundResource(R.drawable.btn_filter_right_normal);
				_screen.getButtonFilterAll().setBackgroundResource(R.drawable.btn_filter_left_normal);
				_screen.getButtonFilterIn().setBackgroundResource(R.drawable.btn_filter_left_pressed);
				
				sendAnalyticsReport(com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_In);
				mAdapter.notifyDataSetChanged();
				break;
			case OUT:
				_screen.getButtonFilterIn().setBackgroundResource(R.drawable.btn_filter_left_normal);
				_screen.getButtonFilterMissed().setBackgroundResource(R.drawable.btn_filter_right_normal);
				_screen.getButtonFilterAll().setBackgroundResource(R.drawable.btn_filter_left_normal);
				_screen.getButtonFilterOut().setBackgroundResource(R.drawable.btn_filter_left_pressed);

				sendAnalyticsReport(com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_Out);
				mAdapter.notifyDataSetChanged();
				break;
			case MISSED:
				_screen.getButtonFilterIn().setBackgroundResource(R.drawable.btn_filter_left_normal);
				_screen.getButtonFilterOut().setBackgroundResource(R.drawable.btn_filter_left_normal);
				_screen.getButtonFilterAll().setBackgroundResource(R.drawable.btn_filter_left_normal);
				_screen.getButtonFilterMissed().setBackgroundResource(R.drawable.btn_filter_right_pressed);

				sendAnalyticsReport(com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_Missed);
				mAdapter.notifyDataSetChanged();
				break;
		}
		
		// Runs for every filter type, after the backgrounds above are set.
		recolorTabs();
	}
	
	//
	// ICallLogUiCtrlObserver implementation
	//
	
	@Override
	public void onLogListUpdated() 
	{
		// Redraws the rows from the adapter's data whenever the log list changes.
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCallLogCursorRefreshed() 
	{
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Missed-call counts are not used by this screen.
	 */
	@Override
	public void onMissedCallListUpdated(int count) 
	{
		
	}
	
	//
	// IContactsUICtrlObserver implementation
	//
	
	public void onNewContactAdded(ContactData data)
	{
		
	}

	/**
	 * Contact loads are ignored here; only onContactListChanged refreshes the list.
	 */
	public void onContactsLoaded() 
	{
		
	}

	@Override
	public void onContactListChanged() 
	{
		mAdapter.notifyDataSetChanged();
		
	}

	@Override
	public void onChangeCallLogFilterType(LocalCallLogController.ECallLogFilterType filterType) {
		// Only ALL and MISSED mark every call read, since both of them show missed calls; IN and
		// OUT leave the read state unchanged.
		if ((filterType == LocalCallLogController.ECallLogFilterType.ALL) || (filterType == LocalCallLogController.ECallLogFilterType.MISSED))
		{
			getCallLogUiCtrl().markAllRead();
		}
		setupFilterButtons(filterType);
	}

	// Contact event of the newer contacts UI controller that this screen does not react to.
	@Override
	public void onContactDeleted() {
	}
}
