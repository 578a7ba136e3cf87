/*
 * Builds and serves the rows of the root "More" list and handles their clicks.
 * synchronizeViewWithData rebuilds the row list from four fixed entries plus licence-dependent
 * entries, and the owning screen calls it before the list is shown or refreshed. getView inflates
 * a fresh row for each position from the item's image and string. onItemClick either asks MoreTab
 * to switch to a sub-screen, starts the settings activity, or has the owning screen show an About
 * dialog.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.dialogs.NotificationDialog;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;

import java.util.ArrayList;

class MainMoreScreenListAdapter
	extends BaseAdapter
	implements AdapterView.OnItemClickListener
{
	/**
	 * Row order in this list is the display order, and the list is indexed directly by position in
	 * getView and onItemClick.
	 */
	private ArrayList<EMainMoreScreenItemType> mItems =
		new ArrayList<EMainMoreScreenItemType> ();
	private MoreTab            mMoreTab;
	private Context            mContext;
	private MainMoreScreen     mMainMoreScreen;

	public MainMoreScreenListAdapter(MoreTab moreTab,
									 MainMoreScreen mainMoreScreen)
	{
		mMoreTab = moreTab;
		mContext = mMoreTab.getMainAct();
		mMainMoreScreen = mainMoreScreen;
	}

	public void synchronizeViewWithData()
	{
		// The list is cleared first, so repeated calls rebuild it rather than append duplicate
		// rows.
		mItems.clear();

		mItems.add(EMainMoreScreenItemType.eAccounts2);
		mItems.add(EMainMoreScreenItemType.eSettings);
		mItems.add(EMainMoreScreenItemType.eHelp);
		mItems.add(EMainMoreScreenItemType.eAbout);

		// Handle licensing
		ILicenseUiCtrlActions licenceUiController =	mMoreTab.getMainAct().
			getUIController().getLicenseUICBase().getUICtrlEvents();

		EBaseLicenseType blt = LicenseUtil.getAppBaseLicenseType();
		// For eCounterpath, a missing base licence adds only the base-licence row, and the break
		// skips the premium check. With the base licence but no G729 licence, the upgrade row is
		// added instead. Provisioning-server and trial builds add no licence rows; Android Market
		// checks only G729.
		switch (blt)
		{
			case eCounterpath:
				if (!licenceUiController.isLicensed(ELicenseType.eBaseLicense))
				{
					mItems.add(EMainMoreScreenItemType.eBaseLicence);
					break;
				}
				if (!licenceUiController.isLicensed(ELicenseType.eG729License))
				{
					mItems.add(EMainMoreScreenItemType.eUpgradeToPremium);
				}
				break;

			case eProvisioningServer:
				Log.d("Provisioning Server. No need for licensing options");
				break;

			case eTrial:
				Log.d("Trial mode. No need for licensing options");
				break;

			case eAndroidMarket:
				if (!licenceUiController.isLicensed(ELicenseType.eG729License))
				{
					mItems.add(EMainMoreScreenItemType.eUpgradeToPremium);
				}
				break;
		}
	}

	@Override
	public int getCount()
	{
		return mItems.size();
	}

	@Override
	public Object getItem(int position)
	{
		// The position itself is returned as the item, and nothing in this adapter reads it back.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Each item in list view contains:
		// 1. image,
		// 2. text .
		// It is defined by layout file referenced via id.
		// Getting views from that layout is limited to its parent view.
		// To do this - instance of view group need to be created and item layout
		// need to be inflated.
		// View created by inflating contains all items from layout view referenced by id:
		// TextView and ImageView. To get reference to them, we navigate from view group
		// instance, which is root - also called parent - element there.
		ViewGroup vg = (ViewGroup)View.inflate(mContext, R.layout.more_main_screen_list_item, null);
		// The row type at this position supplies both its icon and its label.
		EMainMoreScreenItemType itemI = mItems.get(position);

		ImageView iv = (ImageView)vg.findViewById(R.id.iv_MainMoreScreenItem);
		iv.setImageResource(itemI.getImageResId());

		TextView tv = (TextView)vg.findViewById(R.id.tv_MainMoreScreenItem);
		tv.setText(itemI.getString());

		return vg;
	}

	@Override
	public boolean isEnabled(int postion)
	{
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The clicked position is taken from the same list that getView used, so the list must not
		// change between display and click.
		EMainMoreScreenItemType eClickedItem = mItems.get(position);
		switch (eClickedItem)
		{
			case eAccounts2:
				mMoreTab.showMoreScreen(EMoreScreen.eAccounts2);
				break;
				
			case eSettings:
				// Settings opens as a separate activity, not as a More sub-screen, so it is not
				// part of the parent-screen back navigation.
				Intent launchPreferencesIntent = new Intent().setClass(
						mMoreTab.getMainAct(),
						SettingsAct.class);
				mMoreTab.getMainAct().startActivity(launchPreferencesIntent);
				break;
				
			case eAbout:
			{
				// The About text combines the localized labels with app name, licence type,
				// version, debug or release build, build date and SDK, vendor, and third-party
				// codec credits. It is shown as simple HTML through the owning screen, so it can
				// be restored after the UI is rebuilt.
				String title = LocalString.getStr(R.string.tAbout) + " " + Utils.getApplicationName();
				String message =
					Utils.getLongApplicationName() + '\n' +
					'(' + LicenseUtil.getAppBaseLicenseType().getLicenseTypeString() + " version)" + '\n' + '\n' +
					LocalString.getStr(R.string.tVersion) + ' ' + Utils.getFullVersion() + ' ' +
					(Utils.isDebug() ? LocalString.getStr(R.string.tDebug) : LocalString.getStr(R.string.tRelease)) + '\n' +
					LocalString.getStr(R.string.tBuiltOn) + ' ' + Utils.getBuildDate() + " (SDK " + Utils.getBuildPlatform() + ")\n" + '\n' +
					LocalString.getStr(R.string.tCopyright) + ' ' + Utils.getLongVendorName() + '\n' +
					LocalString.getStr(R.string.tAllRights) + '\n' + '\n' +
					LocalString.getStr(R.string.tWebSite) + '\n' + '\n' +
					LocalString.getStr(R.string.tThirdPartyCredits) + ':' + '\n' + '\n' +
					"iLBC\n" +
					"Copyright (c) 1999-2005 Global IP Sound Inc.\n" + LocalString.getStr(R.string.tAllRights) + '\n' + '\n' +
					"libSRTP\n" +
					"Copyright (c) 2001-2006 Cisco Systems, Inc.\n" + LocalString.getStr(R.string.tAllRights) + '\n' + '\n' +
					"GSM Codec 06.10\n" +
					"Copyright 1992, 1993, 1994 by Jutta Degener and Carsten Bormann\n" +
					"Technische Universitaet Berlin\n";

				mMainMoreScreen.showNotificationDialog(title, message, NotificationDialog.ETextType.eSimpleHtml);
				break;
			}

			case eHelp:
				mMoreTab.showMoreScreen(EMoreScreen.eHelp);
				break;
				
			case eBaseLicence:
				mMoreTab.showMoreScreen(EMoreScreen.eBaseLicence);
				break;
				
			case eUpgradeToPremium:
				mMoreTab.showMoreScreen(EMoreScreen.eUpgradeToPremium);
				break;
				
			default:
				// Reached only by an item type with no case above; it is logged and the click is
				// ignored.
				Log.e("UI", "unexpected EMainMoreScreenItemType value");
				break;
		}
	}
}
