/*
 * Backs a list of premium features that can be bought in-app, filtered by what the owning screen
 * reports as available for purchase. synchronizeViewWithData rebuilds mItems, and getCount stays
 * zero until it runs. getView, row clicks, the context menu and menu-item clicks all look up the
 * feature by its position in mItems. Purchased rows are dimmed and only show a toast when tapped,
 * while unpurchased rows start a purchase. The context menu offers a purchase entry, and for G729
 * it also offers licence-key entry, which opens the licence screen with the licence type in the
 * screen key.
 */
package com.lanvino.voip.ui.more;

import android.content.Context;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.custom.CustomToast;

import java.util.ArrayList;

/**
 * List adapter for one list on the list of premium features for in-app billing
 */
class InAppBillingPremiumFeaturesMoreScreenListAdapter extends BaseAdapter
		implements	AdapterView.OnItemClickListener,
		View.OnCreateContextMenuListener,
		MenuItem.OnMenuItemClickListener
{
	/**
	 * Holds features in the enum's declaration order, leaving out those that are not available for
	 * purchase.
	 */
	private ArrayList<EInAppBillingPremiumFeaturesMoreScreenItemType> mItems = new ArrayList<EInAppBillingPremiumFeaturesMoreScreenItemType>();
	private Context mContext;
	private InAppBillingPremiumFeaturesMoreScreen mMoreScreen;
	private MainActivity mMainActivity;

	public InAppBillingPremiumFeaturesMoreScreenListAdapter(MainActivity activity,
                                                            InAppBillingPremiumFeaturesMoreScreen moreScreen)
	{
		mMainActivity = activity;
		mContext = activity;
		mMoreScreen = moreScreen;
	}

	public void synchronizeViewWithData()
	{
		// Clearing first stops repeated syncs from adding the same feature twice.
		mItems.clear();
		for (EInAppBillingPremiumFeaturesMoreScreenItemType item : EInAppBillingPremiumFeaturesMoreScreenItemType.values())
		{
			if (mMoreScreen.isAvailableForPurchase(item))
			{
				mItems.add(item);
			}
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
		// Returns the boxed position, not the feature, so callers that need the feature must index
		// mItems.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return	position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Create the view
		ViewGroup vg = (ViewGroup) View.inflate(mContext, R.layout.more_main_screen_inapp_premium_list_item, null);

		// convertView is never reused, so every call inflates a new row.
		EInAppBillingPremiumFeaturesMoreScreenItemType item = mItems.get(position);

		// Apply the icon and text
		ImageView iv = (ImageView) vg.findViewById(R.id.iv_MainMoreScreenItem);
		// The second icon stays visible only on purchased rows.
		ImageView iv2 = (ImageView) vg.findViewById(R.id.iv_MainMoreScreenItem2);
		iv.setImageResource(item.getImageResId());

		TextView tv = (TextView)vg.findViewById(R.id.tv_MainMoreScreenItem);
		tv.setSingleLine(false);
		tv.setText(item.getString());

		if (mMoreScreen.isPurchased(item))
		{
            // item must be dimmed in the case when it is purchased
            tv.setTextColor(mMainActivity.getResources().getColor(R.color.neutralDoubleDimmedTextColor));
		}
		else
		{
			// INVISIBLE rather than GONE keeps the icon's space, so rows with and without it keep
			// the same layout.
			iv2.setVisibility(View.INVISIBLE);
		}

		return vg;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return true;
	}

	@Override
	public void	onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		EInAppBillingPremiumFeaturesMoreScreenItemType clickedItem = mItems.get(position);
		if (mMoreScreen.isPurchased(clickedItem))
		{
			CustomToast.makeText(mMainActivity, R.string.tPremiumFeatureAlreadyPurchased, Toast.LENGTH_LONG).show();
		}
		else
		{
			mMoreScreen.purchase(clickedItem);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu,
			View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		// Assumes the menu was opened from an AdapterView row, whose menu info carries the
		// long-pressed position.
		AdapterView.AdapterContextMenuInfo adaptContextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;

		EInAppBillingPremiumFeaturesMoreScreenItemType item = mItems.get(adaptContextMenuInfo.position);
		// Purchased features add no entries, so their context menu is empty.
		if (!mMoreScreen.isPurchased(item))
		{
			switch(item)
			{
				// G729 is the only feature that gets the licence-key entry in addition to
				// purchase.
				case eG729Codec:
				{
					menu.add(0, R.id.miPremiumPurchase, 0, R.string.tPurchaseG729).setOnMenuItemClickListener(this);
					menu.add(0, R.id.miPremiumEnterLicenseKey, 0, R.string.tEnterLicenceKeyG729).setOnMenuItemClickListener(this);
					break;
				}
				case	eAMRWB:
				{
					menu.add(0, R.id.miPremiumPurchase, 0, R.string.tPurchaseAMRWB).setOnMenuItemClickListener(this);
					break;
				}
				case eIMPS:
				{
					menu.add(0, R.id.miPremiumPurchase, 0, R.string.tPurchaseIMPS).setOnMenuItemClickListener(this);
					break;
				}
				case eBW:
				{
					menu.add(0, R.id.miPremiumPurchase, 0, R.string.tPurchaseBWFeature).setOnMenuItemClickListener(this);
					break;
				}
				case eVideo:
				{
					menu.add(0, R.id.miPremiumPurchase, 0, R.string.tPurchaseVideoFeature).setOnMenuItemClickListener(this);
					break;
				}
				// Any other feature type adds no menu entries.
				default:
					break;
			}
		}
	}


	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		// The menu item carries the same AdapterContextMenuInfo, so the position maps back to the
		// row that was long-pressed.
		AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		EInAppBillingPremiumFeaturesMoreScreenItemType premiumItem = mItems.get(adapterContextMenuInfo.position);
		if(item.getItemId() == R.id.miPremiumPurchase)
		{
			mMoreScreen.purchase(premiumItem);
		}
		else if(item.getItemId() == R.id.miPremiumEnterLicenseKey && premiumItem == EInAppBillingPremiumFeaturesMoreScreenItemType.eG729Codec)
		{
			// LicenseMoreScreen reads the first instance id of this key as its licence type, so
			// passing eG729License makes it validate G729 keys.
			mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen,
					new ScreenStateStorage.ScreenKey(EScreen.LicenseMoreScreen.getScreenID(), ELicenseType.eG729License));
		}
		// Returns true for every menu id, which marks the click as handled even when neither
		// branch matched.
		return true;
	}


}
