/*
 * Root "More" screen: it inflates a list whose rows and click handling come from
 * MainMoreScreenListAdapter, and it shows notification dialogs such as About. An open dialog's
 * title, message and text type are kept in static fields when the UI is destroyed. The next
 * instance's showScreen reopens the dialog from those fields, so it survives the activity being
 * rebuilt.
 */
package com.lanvino.voip.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanvino.voip.R;
import com.lanvino.voip.ui.dialogs.NotificationDialog;

class MainMoreScreen extends MoreScreen
{
	private ListView              mListView;
	private MainMoreScreenListAdapter mMainMoreScreenListAdapter;
	private ViewGroup             mInflatedView;
	private NotificationDialog    mNotificationDialog;

	/**
	 * Statics outlive the screen instance, so they carry a pending dialog from onDestroyUI to the
	 * next showScreen.
	 */
	private static boolean        smbNotificationDialogShown = false;
	private static String         smNotifDlgTitle, smNotifDlgMessage;
	private static NotificationDialog.ETextType smNotifDlgTextType = NotificationDialog.ETextType.eNormalText;

	MainMoreScreen(MoreTab moreTab)
	{
		super(moreTab);

		mInflatedView = (ViewGroup)View.inflate(mMoreTab.getMainAct(), R.layout.more_main_screen, null);
		mListView = (ListView)mInflatedView.findViewById(R.id.lvMainMore);

		mMainMoreScreenListAdapter = new MainMoreScreenListAdapter(mMoreTab, this);
		mMainMoreScreenListAdapter.synchronizeViewWithData();
		mListView.setOnItemClickListener(mMainMoreScreenListAdapter);
		mListView.setAdapter(mMainMoreScreenListAdapter);
	}

	@Override
	public EMoreScreen getScreenType()
	{
		return EMoreScreen.eMain;
	}

	@Override
	protected void showScreen()
	{
		// The row list is rebuilt before the view is attached, because licence state may have
		// changed while the screen was hidden.
		refresh();
		mMoreTab.getFrameLayout().addView(mInflatedView);
		if (smbNotificationDialogShown)
		{
			MainMoreScreen.this.showNotificationDialog(smNotifDlgTitle, smNotifDlgMessage, smNotifDlgTextType);
			// The flag is cleared after reopening, so the dialog is restored only once.
			smbNotificationDialogShown = false;
		}
	}

	@Override
	public void refresh()
	{
		mMainMoreScreenListAdapter.synchronizeViewWithData();
		mMainMoreScreenListAdapter.notifyDataSetInvalidated();
	}

	public void onVmCountChanged(int oldCnt, int newCnt)
	{
		refresh();
	}

	@Override
	public void onDestroyUI()
	{
		if (mNotificationDialog != null  &&  mNotificationDialog.isShown())
		{
			// Title and message are read back from the dialog here. The text type is not available
			// from the dialog, so it was stored when the dialog was shown.
			smbNotificationDialogShown = true;
			smNotifDlgTitle = mNotificationDialog.getTitle();
			smNotifDlgMessage = mNotificationDialog.getMessage();
			mNotificationDialog.dismiss();
		}
	}
	
	public void showNotificationDialog(String title, String message, NotificationDialog.ETextType eTextType)
	{
		mNotificationDialog = new NotificationDialog(mMoreTab.getMainAct(), title, message, eTextType, null);
		// The text type is saved now, so onDestroyUI can restore the dialog with the same
		// formatting.
		smNotifDlgTextType = eTextType;
		mNotificationDialog.show();
	}
}
