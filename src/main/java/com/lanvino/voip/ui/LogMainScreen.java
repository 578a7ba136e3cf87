/*
 * Lists every communication-log entry through a cursor adapter over the log provider, and keeps
 * the URI of the entry that the detail screen should show. The cursor is opened once in the
 * constructor, while each showScreen inflates a fresh list view bound to the same adapter. Showing
 * the list marks every entry read and then asks the status bar to update the missed-call
 * notification. Log updates from the observed controller redraw the list only while its view
 * exists.
 */
package com.lanvino.voip.ui;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.uicontroller.commlog.CommLogUICtrl;
import com.lanvino.voip.uicontroller.commlog.CommLogs;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlEvents;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlObserver;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;

class LogMainScreen extends LogScreen
		implements ICommLogUICtrlObserver
{

	private static final String LOG_TAG = "LogMainScreen";
	private CommLogMainScreenAdapter mAdapter;
	private ICommLogUICtrlEvents mLogUiCtrl;
	private INotificationsUiController mStBarUICtrl;
	private ViewGroup mInflatedView;
	private ListView mListView;
	private Uri mUri;

	public LogMainScreen(CommLogTab tabBaseUI) {
		super(tabBaseUI);

		Uri uri = CommLogs.CommLogColumns.CONTENT_URI;
		ContentResolver resolver = mTabBase.getMainAct().getContentResolver();
		// The query has no projection or filter, so every column and row is loaded; the activity
		// manages the cursor's lifecycle.
		Cursor c = resolver.query(uri, null, null, null, null);
		
		mTabBase.getMainAct().startManagingCursor(c);
		
		// The column names and view ids pair up by position, for example "name" to line1 and
		// "dtime" to date.
		mAdapter = new CommLogMainScreenAdapter((CommLogTab)mTabBase, mTabBase.getMainAct(), R.layout.commlog_item, 
				c, 
				new String[] {"action", "name", "number_type", "number", "callstat", "dtime"}, 
				new int[] {R.id.call_icon, R.id.line1, R.id.label, R.id.number, R.id.call_type_icon, R.id.date});		

		CommLogUICtrl.get(mLogTab.getUIController()).getObservable().attachObserver(this);
		mLogUiCtrl = CommLogUICtrl.get(tabBaseUI.getUIController()).getUICtrlEvents();
		mStBarUICtrl = tabBaseUI.getUIController().getStatusBarUICBase().getUICtrlEvents();
		
	}
	
	@Override
	public void refresh() {
	}

	@Override
	protected void showScreen(Object[] parameters) {
		Log.d(LOG_TAG, "showScreen()");
	    
		// A new view is inflated on each show, so the listeners and adapter are attached again
		// each time.
		mInflatedView = (ViewGroup)View.inflate(mTabBase.getMainAct(), R.layout.commlog_list, null);

		mListView = (ListView)mInflatedView.findViewById(R.id.lvCL_list);
		mListView.setAdapter(this.mAdapter);
		mAdapter.notifyDataSetChanged();
		mListView.setOnCreateContextMenuListener(mAdapter);
		mListView.setOnItemClickListener(mAdapter);
		mListView.setOnItemSelectedListener(mAdapter);

		mTabBase.getFrameLayout().addView(mInflatedView);
		
		if(null!=mLogUiCtrl)
			mLogUiCtrl.markAllRead();

		if(null!=mStBarUICtrl)
			mStBarUICtrl.updateMissedCallNotification();

		
	}
	
	@Override
    public boolean onOptionsItemSelectedEx(MenuItem item) {
	    return true;
    }

	@Override
	public boolean onPrepareOptionMenu(Menu menu) {
		return true;
	}

	
	/**
	 * Null until setUri is called; LogDetailScreen queries this URI to load the entry it shows.
	 */
	public Uri getUri() {
		return mUri;
	}
	
	public void setUri(Uri uri) 
	{
		mUri = uri;
	}

	@Override
	public void onLogListUpdated() {
		// mListView is null until the first showScreen, so updates before then are ignored.
		if (mListView != null)
			mListView.invalidateViews();
	}

	@Override
	public void onChangeCallLogFilterType(LocalCallLogController.ECallLogFilterType currentType) {
		// this list has no filter: it shows every entry of the provider
	}
	
}
