/*
 * Supplies the rows of the More tab's main menu and acts on taps. synchronizeViewWithData rebuilds
 * mItems from branding GUI visibilities, feature flags and the app's base license type. getView
 * and onItemClick then index that list by position, so the ListView must be notified after every
 * rebuild, which MainMoreScreen.refresh does. A click either switches the tab to another More
 * screen, starts an activity or a web help page, or builds the About text and passes it to the
 * owning screen's notification dialog.
 */
package com.lanvino.voip.ui.more;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.AdvancedSettingsAct;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.dialogs.NotificationDialog;
import com.lanvino.voip.ui.PreferencesAct;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class MainMoreScreenListAdapter 
extends BaseAdapter 
implements AdapterView.OnItemClickListener, ISettingsUiObserver
{
	/**
	 * Ordered rows currently shown. It is rebuilt as a whole by synchronizeViewWithData and
	 * indexed by list position everywhere else.
	 */
	private ArrayList<EMainMoreScreenItemType> mItems = new ArrayList<EMainMoreScreenItemType>(); 
	private Context mContext;
	private MoreTab mMoreTab;
	private MainMoreScreen mMainMoreScreen;
   
	/**
	 * Constructor
	 */
	public MainMoreScreenListAdapter( MoreTab moreTab, MainMoreScreen mainMoreScreen )
	{
		mMoreTab = moreTab;
		mContext = mMoreTab.getMainAct();
		mMainMoreScreen = mainMoreScreen;
		mMoreTab.getMainAct().getUIController().getSettingsUICBase().getUICtrlEvents().attachObserver( this, new ESettingGroup[]{ ESettingGroup.Test } );
	}
	
	
	/**
	 * The order of the adds sets the row order: Accounts, Preferences, Advanced Settings,
	 * BroadWorks, at most one license row, Help, then About, which is always added, so the list is
	 * never empty. A branding row is dropped only when its visibility is exactly Hidden. A key
	 * with no entry in the map yields null, which is not Hidden, so that row is shown.
	 */
	public void synchronizeViewWithData()
	{
		// Items displayed or hidden depending on various factors (incl. branding)
		
		ISettingsUiCtrlActions settingsController = mMoreTab.getMainAct().getUIController().getSettingsUICBase().getUICtrlEvents();
		Map<IGuiKey, EGuiVisibility> visibilities = settingsController.getGuiVisibilities();
		IGuiKeyMap guiKeyMap = settingsController.getGuiKeyMap();
		
		// Cleared first so that repeated calls do not duplicate rows.
		mItems.clear();
		
		// Accounts
		if ( visibilities.get( guiKeyMap.getGuiKey(R.string.Accounts_GuiKey) ) != EGuiVisibility.Hidden)
		{
			mItems.add(EMainMoreScreenItemType.eAccounts2);
		}
		// Preferences
		if ( visibilities.get( guiKeyMap.getGuiKey(R.string.UserPrefsScreen_PrefKey) ) != EGuiVisibility.Hidden )
		{
			mItems.add(EMainMoreScreenItemType.ePreferences);
		}
		// AdvancedSettings
		if ( visibilities.get( guiKeyMap.getGuiKey(R.string.AdvancedSettingsGlobalScreen_PrefKey) ) != EGuiVisibility.Hidden )
		{
			mItems.add(EMainMoreScreenItemType.eAdvancedSettings);
		}
		// Show BroadWorks if enabled in settings
        if ( settingsController.broadWorksEnabled() )
		{
			// The BroadWorks row depends only on the settings flag, not on any GUI visibility key.
			mItems.add(EMainMoreScreenItemType.eBroadWorks);
		}

		// Licensing options depend on the base license type
		ILicenseUiCtrlActions licenceUiController = mMoreTab.getMainAct().getUIController().getLicenseUICBase().getUICtrlEvents();
		EBaseLicenseType blt = LicenseUtil.getAppBaseLicenseType();
		 
		
		// eFree and eTrial add no license row. eAndroidMarket adds the in-app upgrade unless
		// premium features are hidden, either by setting or by branding. The last listed type adds
		// nothing when provisioning is on. Otherwise it adds the base license row when no base
		// license is installed, or the upgrade row when G729 is unlicensed and premium features
		// are not hidden. Any unlisted license type adds no row.
		switch (blt)
		{
		// Do nothing for Free/Trial mode.
		case eFree:
		case eTrial:
			Log.d("Free/Trial mode. No need for licensing options");
			break;
		case eAndroidMarket:
			// UPGRADE TO PREMIUM
			if ( ! settingsController.getBool(ESetting.FeatureHidePremiumFeatures) &&
					(visibilities.get( guiKeyMap.getGuiKey( R.string.PremiumFeatures_GuiKey)) != EGuiVisibility.Hidden ))
			{
				mItems.add(EMainMoreScreenItemType.eUpgradeToPremiumInApp);
			}
			break;
				
		case eCounterpath:
				// Do nothing if Provisioning server in enabled
				if ( mMoreTab.getMainAct().getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureProvisioning) )
				{
					Log.d("Provisioning Server. No need for licensing options");
					// Leaves the switch, so neither the base license row nor the upgrade row is
					// added.
					break;
				} else
					// Show "Base License" option if base license is not installed
					if ( !licenceUiController.isLicensed(ELicenseType.eBaseLicense))
					{
						mItems.add(EMainMoreScreenItemType.eBaseLicence);
						
					} else
					{
						// Show "Upgrade to Premium" option if G729 is not available
						if ((! licenceUiController.isLicensed(ELicenseType.eG729License)) && 
								(false == settingsController.getBool(ESetting.FeatureHidePremiumFeatures)))
						{
							mItems.add(EMainMoreScreenItemType.eUpgradeToPremium);
						}
					}

		}
		
		
		// HELP
		
		// FeatureHideHelpScreen setting is checked before the branding visibility
		ISettingsUiCtrlActions mSettingsUiCtrl = mMoreTab.getMainAct().getUIController().getSettingsUICBase().getUICtrlEvents();
		// The feature flag is checked first and wins: when it is set, Help stays hidden even if
		// branding marks it visible.
		if ( !mSettingsUiCtrl.getBool(ESetting.FeatureHideHelpScreen)
			&&
			(visibilities.get( guiKeyMap.getGuiKey(R.string.Help_GuiKey) ) != EGuiVisibility.Hidden) )
		{
			mItems.add(EMainMoreScreenItemType.eHelp);
		}
		
		// ABOUT
		mItems.add(EMainMoreScreenItemType.eAbout);
	}
   

	@Override
	public int getCount()
	{ 
		return mItems.size();
	}

	
	@Override
	public Object getItem( int position )
	{
		// Returns the position itself rather than the row; callers that need the row type use
		// getItemType.
		return position;
	}
   

	@Override
	public long getItemId( int position )
	{
		return position;
	}

	
	public EMainMoreScreenItemType getItemType( int position )
	{
		// Throws IndexOutOfBoundsException for a position outside the current list, for example a
		// stale position after a rebuild removed rows.
		return mItems.get( position );
	}
	
	
	public int getPositionOfItemType( EMainMoreScreenItemType itemType )
	{
		// Linear search by enum identity. It returns the first matching index, or -1 when that
		// type is not currently shown, for example eBaseLicence once a base license is installed.
		for ( int i=0; i<mItems.size(); i++ )
		{
			if ( mItems.get(i) == itemType )
			{
				return i;
			}
		}
		
		return -1;
	}
	

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		// A fresh row is inflated on every call; convertView is not reused.
		ViewGroup vg = (ViewGroup)View.inflate( mContext, R.layout.more_main_screen_list_item, null );	
		EMainMoreScreenItemType itemI =  mItems.get( position );
		
		ImageView iv = (ImageView)vg.findViewById( R.id.iv_MainMoreScreenItem );
		iv.setImageResource( itemI.getImageResId() );
		
		TextView tv = (TextView)vg.findViewById( R.id.tv_MainMoreScreenItem );
		// The About row is matched by enum name, and its label follows isAboutAppendAppName: the
		// branded about-app string when true, the plain about string otherwise. Every other row
		// uses its enum's own string.
		if ( itemI.name().contentEquals(EMainMoreScreenItemType.eAbout.name()) )
		{
			if ( !mMainMoreScreen.isAboutAppendAppName() )
			{
				tv.setText( LocalString.getStr( R.string.tAbout ) );
			} else 
			{
				tv.setText( LocalString.getBrandedString( LocalString.getStr( R.string.tAboutApp)) );
			}
		} else
		{
			tv.setText( itemI.getString() );
		}
		
		return vg;
	}


	@Override
	public boolean isEnabled( int position )
	{
		// Every row, About included, can be clicked.
		return true;
	}


	@Override
	public void onItemClick( AdapterView<?> parent, View aView, int position, long id )
	{
		// The position is read against mItems as of the last rebuild, so the list and the ListView
		// must be in step.
		EMainMoreScreenItemType eClickedItem = mItems.get( position );
		
		switch ( eClickedItem )
		{
		case eAccounts2:
			Log.d("MoreScreen", "onItemClick() Accounts");
			mMoreTab.showMoreScreen( EMoreScreen.eAccounts2 );
			break;
			
		case ePreferences:
			Log.d("MoreScreen", "onItemClick() Preferences");
			Intent launchPreferencesIntent = new Intent().setClass( mMoreTab.getMainAct(), PreferencesAct.class );
			mMoreTab.getMainAct().startActivity( launchPreferencesIntent );
			break;
			
		case eAdvancedSettings:
			Log.d("MoreScreen", "onItemClick() Advanced Settings");
			Intent launchPreferencesIntent2 = new Intent().setClass( mMoreTab.getMainAct(), AdvancedSettingsAct.class );
			mMoreTab.getMainAct().startActivity( launchPreferencesIntent2 );
			break;
			
		case eAbout:
			Log.d("MoreScreen", "onItemClick() About");
			{
			ISettingsUiCtrlActions settings = mMoreTab.getMainAct().getUIController().getSettingsUICBase().getUICtrlEvents();
			
			// Title
			String title = LocalString.getStr( R.string.tAbout );
			// Same title choice as the About row label in getView, so the dialog title matches the
			// row.
			if ( mMainMoreScreen.isAboutAppendAppName() )
			{
				title = LocalString.getBrandedString( LocalString.getStr( R.string.tAboutApp));
			}
			
			// Version string and build info
			String versionStr =  LocalString.getStr( R.string.tVersion ) + " " + Utils.getFullVersion();
			// With FeatureSimpleVersionInfo set, only the version label and number are shown.
			// Otherwise the debug or release marker is appended, and a second line adds the build
			// date and SDK platform.
			if (!settings.getBool(ESetting.FeatureSimpleVersionInfo)) {
				// full version-info and sdk version
				versionStr += " " + ((Utils.isDebug()) ? LocalString.getStr( R.string.tDebug ) : LocalString.getStr( R.string.tRelease ) ) + '\n';
				versionStr += LocalString.getStr( R.string.tBuiltOn ) + " " + Utils.getBuildDate() + " (SDK " + Utils.getBuildPlatform() + ")";
			}
			
			// Whole message
			String message = Utils.getLongApplicationName() + '\n'
			+ (settings.getBool(ESetting.FeatureHideLicenseType) ? "" : "(" + LicenseUtil.getAppBaseLicenseType().getLicenseTypeString() + " version)\n")
			+ '\n'
			+ versionStr + '\n'
			+ '\n'
			+ LocalString.getStr( R.string.tCopyright ) +' '
			+ Utils.getLongVendorName() + ' '
			+ LocalString.getStr( R.string.tLicensors ) + '\n'
			+ LocalString.getStr( R.string.tAllRights ) + '\n'
			+ '\n'
			+ LocalString.getStr( R.string.tWebSite ) + '\n'
			+ '\n'
			+ LocalString.getStr( R.string.tThirdPartyCredits ) + ':' + '\n'
			+ '\n'
			+ "iLBC\n"
			+ "Copyright (c) 1999-2005 Global IP Sound Inc.\n"
			+ LocalString.getStr( R.string.tAllRights ) + '\n'
			+ '\n'
			+ "libSRTP\n"
			+ "Copyright (c) 2001-2006 Cisco Systems, Inc.\n"
			+ LocalString.getStr( R.string.tAllRights ) + '\n'
			+ '\n'
			+ "GSM Codec 06.10\n"
			+ "Copyright 1992, 1993, 1994 by Jutta Degener and Carsten Bormann\n"
			+ "Technische Universitaet Berlin\n"
			+ '\n'
			+ "SILK Codec 1.0.8\n"
			+ "Copyright (c) 2006-2011, Skype Limited.\n"
			+ LocalString.getStr( R.string.tAllRights ) + '\n'
			+ '\n'
			+ "VP8 Codec 1.1.0\n"
			+ "Copyright (c) 2010 The WebM project authors.\n"
			+ LocalString.getStr( R.string.tAllRights ) + '\n'
			;
			
			// The message built above leaves out the license-type line when FeatureHideLicenseType
			// is set. It is passed with the simple-HTML text type, which the screen stores so a
			// dialog reopened after rotation is formatted the same way.
			mMainMoreScreen.showNotificationDialog( 
					title, 
					message,
					NotificationDialog.ETextType.eSimpleHtml );
			}
			break;
			
		case eHelp:
			Log.d("MoreScreen", "onItemClick() Help");
			ISettingsUiCtrlActions settings = mMoreTab.getMainAct().getUIController().getSettingsUICBase().getUICtrlEvents();
			String webHelpUrl = settings.getStr(ESetting.HelpServerUrl);
			// The browser is used only when FeatureWebHelp is on and the URL setting is non-empty;
			// otherwise the in-app help screen is shown.
			boolean isFeatureWebHelp = settings.getBool(ESetting.FeatureWebHelp);
		
			// If available and flag is set, show html webpage as help.
			// Otherwise this is a standard help screen.
			if (isFeatureWebHelp && (!TextUtils.isEmpty(webHelpUrl))) 
			{
				// Compute language code
				Locale curLocale = mMoreTab.getMainAct().getResources().getConfiguration().locale;
				// The ${langCode} placeholder in the configured URL is replaced by this language
				// code. Under an English locale, a template ending in /${langCode}/help becomes
				// /en/help.
				String langCode = curLocale.getLanguage();
				// Splice language code to help url
				String helpUrl = webHelpUrl.replace("${langCode}", langCode);
				helpUrl = LocalString.getBrandedString( helpUrl );
				Log.d("MoreScreen", "Opening URL '"+helpUrl+"' in web browser" );
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl)); 
				// NEW_TASK lets the browser run in its own task, and REORDER_TO_FRONT brings an
				// existing instance forward instead of stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				mMoreTab.getMainAct().startActivity(intent);
			} else {
				mMoreTab.showMoreScreen(EMoreScreen.eHelp);				
			}

			break;
			
		case eBaseLicence:
			Log.d("MoreScreen", "onItemClick() BaseLicence");
			mMoreTab.showMoreScreen( EMoreScreen.eBaseLicence );
			break;
			
		case eUpgradeToPremium:
			Log.d("MoreScreen", "onItemClick() UpgradeToPremium");
			mMoreTab.showMoreScreen( EMoreScreen.eUpgradeToPremium );
			break;
			
		case eUpgradeToPremiumInApp:
			Log.d("MoreScreen", "onItemClick() UpgradeToPremiumInApp");
			mMoreTab.showMoreScreen( EMoreScreen.eUpgradeToPremiumInApp );
			break;

		case eBroadWorks:
			Log.d("MoreScreen", "onItemClick() BroadWorks");
			// Getting/loading BroadWorks settings information
			CustomToast.makeText( mMoreTab.getMainAct(), R.string.tBroadWorksSettingsLoad, Toast.LENGTH_SHORT ).show();
			Intent intent = new Intent();
			// The target activity is named by a class-name string in this app's package, so
			// renaming that class breaks this launch without a compile error.
			intent.setComponent(new ComponentName(Utils.getPackageName(),
			    "com.lanvino.voip.ui.bw.ServiceMgtActivity"));
			mMoreTab.getMainAct().startActivity(intent);
			break;
			
		default:
			// Reached only if a row type without a case here is ever added to mItems.
			Log.e("UI", "unexpected EMainMoreScreenItemType value" );
		}
	}


	/**
	 * Left empty: this adapter's rows are rebuilt only through MainMoreScreen.refresh, not through
	 * its own settings callback.
	 */
	@Override
	public void onSettingsChanged( Set<ESetting> changedSettings )
	{

	}
}
