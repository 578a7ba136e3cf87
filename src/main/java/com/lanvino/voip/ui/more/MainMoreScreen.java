/*
 * Builds the top-level menu of the More tab. It inflates a layout with a header, a divider and a
 * list, feeds the list from MainMoreScreenListAdapter, and rebuilds the rows when a purchase, a
 * GUI visibility setting or the voicemail count changes. The constructor registers with the
 * settings controller and the billing observable, and onDestroyUI detaches from both, so the two
 * calls must stay paired. A notification dialog opened from the list, such as About, survives
 * screen rotation through static fields: onDestroyUI saves its text and dismisses it, and the next
 * showScreen reopens it once.
 */
package com.lanvino.voip.ui.more;

import com.lanvino.voip.uicontroller.tab.TabUICtrl;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.EBillingNotification;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.ColorHelper;
import com.lanvino.voip.ui.EBriaTab;
import com.lanvino.voip.ui.dialogs.NotificationDialog;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class MainMoreScreen extends MoreScreen
implements IBillingUiCtrlObserver, AdapterView.OnItemSelectedListener, ISettingsUiObserver
{
	private static final String LOG_TAG = "MainMoreScreen";
    
    private ViewGroup mInflatedView;
    private ListView mListView;
    /**
     * Written only by the selection callbacks below: the row type at the selected position, or
     * null when nothing is selected.
     */
    private EMainMoreScreenItemType mSelectedItem = null;
    
    private MainMoreScreenListAdapter mMainMoreScreenListAdapter;
    
    // Notification Dialog
    private NotificationDialog mNotificationDialog;

	// Static to keep showing dialog on screen rotation (needs to survive onDestroy)
	private static boolean smbNotificationDialogShown = false;
	/**
	 * Title and message are copied from the open dialog in onDestroyUI and are read only while
	 * smbNotificationDialogShown is true.
	 */
	private static String smNotifDlgTitle;
	private static String smNotifDlgMessage;
	/**
	 * Updated on every showNotificationDialog call rather than in onDestroyUI, so it holds the
	 * text type of the last dialog shown.
	 */
	private static NotificationDialog.ETextType smNotifDlgTextType = NotificationDialog.ETextType.eNormalText;
	
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	/**
	 * Resolved once by name here; isAboutAppendAppName looks up this key's current visibility on
	 * every call.
	 */
	private IGuiKey mAboutAppendAppNameGuiKey;

/**
* Constructor
*
* @param moreTab The MoreTab object
*/
MainMoreScreen( MoreTab moreTab )
{
	super(moreTab);
	
	// Observer for settings
	mSettingsUiCtrl = moreTab.getMainAct().getUIController().getSettingsUICBase().getUICtrlEvents(); 
	// Only the SettingsData group is observed; onSettingsChanged rebuilds the list when GUI
	// visibilities are among the changes.
	mSettingsUiCtrl.attachObserver(this, new ESettingGroup[]{ ESettingGroup.SettingsData });
	mAboutAppendAppNameGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("AboutAppendAppName");
	
	// Inflated once with no parent; showScreen attaches this same view to the tab's frame layout.
	mInflatedView = (ViewGroup)View.inflate( mMoreTab.getMainAct(), R.layout.more_main_screen, null );
	
	mListView   = (ListView)mInflatedView.findViewById( R.id.lvMainMore );
	mMainMoreScreenListAdapter = new MainMoreScreenListAdapter( mMoreTab, this );
	// Rows are filled before the adapter is attached, so the list never binds an empty item set.
	mMainMoreScreenListAdapter.synchronizeViewWithData();
	// Clicks are handled by the adapter itself, while selection changes come back to this screen.
	mListView.setOnItemClickListener( mMainMoreScreenListAdapter );
	mListView.setAdapter( mMainMoreScreenListAdapter );

	// Observer for item selection
	mListView.setOnItemSelectedListener( this );

	TextView tvHeader = (TextView) mInflatedView.findViewById(R.id.tvHeader_MoreMainScreen);
	tvHeader.setText( LocalString.getStr(R.string.tSettings).toUpperCase() );

	mMoreTab.getMainAct().getUIController().getBillingUICBase().getObservable().attachObserver( this );
	
	// Runs last because it needs both mInflatedView and mListView to exist.
	applyColors();
}


@Override
public EMoreScreen getScreenType()
{
	return EMoreScreen.eMain;
}

@Override
protected void showScreen()
{
	// Refresh. It takes care of visibility of menu items.
	refresh();
	
	// refresh has already run, so the view shows current rows as soon as it is attached.
	mMoreTab.getFrameLayout().addView( mInflatedView );
	
	// Persistently show dialog on screen rotation
	if (smbNotificationDialogShown)
	{
		showNotificationDialog(smNotifDlgTitle, smNotifDlgMessage, smNotifDlgTextType );		
		// Cleared so the saved dialog is restored only once, not on every later showScreen.
		smbNotificationDialogShown = false;
	}		
}


@Override
public void refresh()
{
	// Rebuilds the adapter's item list from settings and license state first; notifyDataSetChanged
	// then makes the ListView re-bind. Without the first step the list would redraw the old rows.
	mMainMoreScreenListAdapter.synchronizeViewWithData();
	mMainMoreScreenListAdapter.notifyDataSetChanged();
}


/**
 * The counts themselves are not used; any change just triggers a full rebuild.
 */
public void onVmCountChanged( int oldCnt, int newCnt )
{
	refresh();
}


@Override
public void onDestroyUI()
{
	// Persistently show dialog on screen rotation
	if (mNotificationDialog != null &&
		mNotificationDialog.isShown())
	{
		smbNotificationDialogShown = true;
		// The text type is not captured here, because smNotifDlgTextType already holds it from the
		// last showNotificationDialog call.
		smNotifDlgTitle = mNotificationDialog.getTitle();
		smNotifDlgMessage = mNotificationDialog.getMessage();
		// Dismissed so the dialog does not outlive this UI; showScreen creates a new one from the
		// saved fields.
		mNotificationDialog.dismiss();
	}
	
	mMoreTab.getMainAct().getUIController().getBillingUICBase().getObservable().detachObserver( this );
	mSettingsUiCtrl.detachObserver( this );
}


/**
 * Replaces the current dialog reference with a new dialog and shows it. The text type is also
 * stored statically, so a dialog restored after rotation keeps the same formatting.
 */
public void showNotificationDialog( String title, String message, NotificationDialog.ETextType textType ) 
{
	mNotificationDialog = new NotificationDialog( 
			mMoreTab.getMainAct(), title, message, textType, null );
	smNotifDlgTextType = textType;
	mNotificationDialog.show();
}



		/**
		 * Purchases of G729 or BroadWorks only rebuild the list. For the messaging feature, three
		 * GUI keys are looked up by their preference-key strings and set to Enabled when purchased
		 * or Hidden when not. The main activity is then restarted so that every screen picks up
		 * the new visibilities.
		 */
		@Override
		public void onItemPurchaseStateChange( EBillingItem item, boolean bPurchased )
		{
			ISettingsUiCtrlActions settings = 
			mMoreTab.getMainAct().getUIController().getSettingsUICBase().getUICtrlEvents();
			Log.d("MoreTab.onItemPurchaseStateChanged", item + ", purchased: " +  bPurchased );

			if ( item == EBillingItem.G729Codec )
			{
				refresh();
			} else
			if ( item == EBillingItem.IMPSFeature )
			{
				refresh();
				Map<IGuiKey, EGuiVisibility> map = new HashMap<IGuiKey, EGuiVisibility>();
				IGuiKeyMap guiKeyMap = settings.getGuiKeyMap();
				if ( bPurchased )
				{
					// Enable IM option
					map.put( guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.MessagingCateg_PrefKey)), EGuiVisibility.Enabled );
					map.put( guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.GlobalIMPres_PrefKey)), EGuiVisibility.Enabled );
					map.put( guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.GlobalSMS_PrefKey)), EGuiVisibility.Enabled );
					settings.setGuiVisibilities( map );
					
				} else
				{
					// Unpurchased. Disable IM option
					map.put( guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.MessagingCateg_PrefKey)), EGuiVisibility.Hidden );
					map.put( guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.GlobalIMPres_PrefKey)), EGuiVisibility.Hidden );
					map.put( guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.GlobalSMS_PrefKey)), EGuiVisibility.Hidden );
					settings.setGuiVisibilities( map );
				}
				// Refresh tab
				TabUICtrl.get(mMoreTab.getMainAct().getUIController()).getUICtrlEvents().setLastActiveTab( EBriaTab.eMoreTab );
				TabUICtrl.get(mMoreTab.getMainAct().getUIController()).getUICtrlEvents().destroyAndStartAgainMainAct();
				
			} 
			else
			if ( item == EBillingItem.BroadWorksFeature )
			{
				Log.d("MoreTab.onItemPurchaseStateChanged", "FeatureBroadWorks updated.");
				refresh();
			}
		}
		
		/**
		 * Billing UI notifications need no action on this screen.
		 */
		@Override
		public void onUiNotification( EBillingNotification note )
		{}
		
		
		
		
/************************************************
 * 
 * 	OnItemSelectedListener implementation
 * 
 ************************************************/	


	@Override
	public void onItemSelected( AdapterView<?> adapter, View view, int position, long id )
	{  
		// The position indexes the adapter's current item list, so the stored type matches only
		// the rows as of the last rebuild.
		mSelectedItem = mMainMoreScreenListAdapter.getItemType( position );
	}
	

	@Override
	public void onNothingSelected( AdapterView<?> adapter )
	{  
		mSelectedItem = null;
	}


	@Override
	public void onSettingsChanged( Set<ESetting> changedSettings )
	{
		// Only visibility changes can add or remove rows; other SettingsData changes leave the
		// list alone.
		if ( changedSettings.contains(ESetting.GuiVisibilities)) {
			refresh();
		}
	}
	
	/**
	 * Colorize the UI
	 */
	private void applyColors()
	{
		mInflatedView.findViewById( R.id.main_more_screen_divider ).setBackgroundColor( ColorHelper.getPrimaryColor() );
		
		// Set selector color
		mListView.setSelector(ColorHelper.getDrawable(R.drawable.list_item_bkg_2));
		
		ImageView iv = (ImageView) mInflatedView.findViewById(R.id.ivHeader_MoreMainScreen);
		Drawable d = mMoreTab.getMainAct().getResources().getDrawable(R.drawable.tab_icon_more_selected); 
		// SRC_ATOP paints the primary color only where the icon is opaque, so the icon keeps its
		// shape but takes the theme color.
		d.setColorFilter(ColorHelper.getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
		iv.setImageDrawable(d);
	}
 
	public Boolean isAboutAppendAppName() 
	{
		EGuiVisibility guiVis = mSettingsUiCtrl.getGuiVisibility(mAboutAppendAppNameGuiKey);
		// True only when the visibility is exactly Enabled. A missing entry (null), Hidden or any
		// other value gives false. Both the About row label and the About dialog title depend on
		// this.
		return ((null != guiVis) && (EGuiVisibility.Enabled == guiVis)) ? true : false;
	}
}
