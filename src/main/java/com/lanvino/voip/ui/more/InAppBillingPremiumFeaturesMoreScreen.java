package com.lanvino.voip.ui.more;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.inappbilling.EInAppBillingItem;
import com.lanvino.common.controller.inappbilling.EInAppBillingSupportedResult;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.ColorHelper;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.uicontroller.inappbilling.EInAppBillingUiNotification;
import com.lanvino.voip.uicontroller.inappbilling.IInAppBillingUiCtrlActions;
import com.lanvino.voip.uicontroller.inappbilling.IInAppBillingUiCtrlObserver;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

/**
 * Premium features list backed by in-app billing. It observes billing events to refresh its rows.
 */
class InAppBillingPremiumFeaturesMoreScreen extends MoreScreen implements IInAppBillingUiCtrlObserver {

    private static final String LOG_TAG = "InAppBillingMoreScreen";

    /**
     * Field initializers run after super(moreTab), so mMoreTab is already set here.
     */
    private ISettingsUiCtrlActions  mSettingsUiCtrl    = mMoreTab.getMainAct().getUIController().getSettingsUICBase().getUICtrlEvents();
    private ILicenseUiCtrlActions   mLicenceUiCtrl     = mMoreTab.getMainAct().getUIController().getLicenseUICBase().getUICtrlEvents();
    private IInAppBillingUiCtrlActions    mInAppBillingUiCtrl = mMoreTab.getMainAct().getUIController().getInAppBillingUICBase().getUICtrlEvents();

    private ListView mListView;
    private ViewGroup mInflatedView;

    private boolean mBillingSupported;

    private InAppBillingPremiumFeaturesMoreScreenListAdapter mMoreScreenListAdapter;

    InAppBillingPremiumFeaturesMoreScreen(MoreTab moreTab) {

        super(moreTab);

        // Attached in the constructor and detached only in onDestroyUI. EMoreScreen.onDestroyUI
        // calls that before dropping the cached screen.
        mMoreTab.getMainAct().getUIController().getInAppBillingUICBase().getObservable().attachObserver(this);

        // Billing support is read once, at construction. onBillingSupportedChecked does nothing,
        // so a later result is not picked up.
        mBillingSupported = mInAppBillingUiCtrl.isBillingSupported();

        mInflatedView = (ViewGroup) View.inflate(mMoreTab.getMainAct(), R.layout.more_main_screen, null);
        
        // initialize main more screen list view
        {
            mListView = (ListView) mInflatedView.findViewById(R.id.lvMainMore);
            
            // The adapter receives this screen so it can query item state and start purchases.
            mMoreScreenListAdapter = new InAppBillingPremiumFeaturesMoreScreenListAdapter(
                    mMoreTab, 
                    this);

            // Data is synchronized before setAdapter, so the first layout already shows it.
            mMoreScreenListAdapter.synchronizeViewWithData();
            
            mListView.setOnItemClickListener(mMoreScreenListAdapter);
            mListView.setOnCreateContextMenuListener(mMoreScreenListAdapter);
            
            mListView.setAdapter(mMoreScreenListAdapter);
        }

        {
            ImageView ivHeader = (ImageView) mInflatedView.findViewById(R.id.ivHeader_MoreMainScreen);
            ivHeader.setImageResource(R.drawable.premium_features);

            TextView tvHeader = (TextView) mInflatedView.findViewById(R.id.tvHeader_MoreMainScreen);
            tvHeader.setText(LocalString.getStr(R.string.tPremiumFeatures).toUpperCase());
        }

        Log.d(LOG_TAG, "g729 purchased: " + isPurchased(EInAppBillingPremiumFeaturesMoreScreenItemType.eG729Codec));
        Log.d(LOG_TAG, "IMPS feature purchased: " + isPurchased(EInAppBillingPremiumFeaturesMoreScreenItemType.eIMPS));

        // Runs after the header image is set and replaces it with a tinted copy.
        applyColors();
    }

    @Override
    protected void showScreen() {
        // Data is re-synchronized before the view is attached, so stale rows are not shown.
        refresh();

        mMoreTab.getFrameLayout().addView(mInflatedView);

        mMoreScreenListAdapter.notifyDataSetChanged();
    }

    @Override
    public EMoreScreen getScreenType() {
        return EMoreScreen.eUpgradeToPremiumInApp;
    }

    @Override
    public void refresh() {
        mMoreScreenListAdapter.synchronizeViewWithData();
    }

    @Override
    public void onDestroyUI() {
        mMoreTab.getMainAct().getUIController().getInAppBillingUICBase().getObservable().detachObserver(this);
    }

    public boolean isBillingSupported() {
        return mBillingSupported;
    }

    /**
     * Maps a screen item to its billing item. When billing is unsupported, a toast is shown and
     * nothing is bought.
     */
    public void purchase(EInAppBillingPremiumFeaturesMoreScreenItemType item) {
        if (mBillingSupported) {
            switch (item) {
                case eG729Codec:
                    mInAppBillingUiCtrl.purchase(EInAppBillingItem.eG729Codec, mMoreTab.getMainAct());
                    break;
                case eIMPS:
                    mInAppBillingUiCtrl.purchase(EInAppBillingItem.eIMPSFeature, mMoreTab.getMainAct());
                    break;
                case eBW:
                    mInAppBillingUiCtrl.purchase(EInAppBillingItem.eBroadWorksFeature, mMoreTab.getMainAct());
                    break;
                case eVideo:
                    mInAppBillingUiCtrl.purchase(EInAppBillingItem.eVideoFeature, mMoreTab.getMainAct());
                    break;
                case eAMRWB:
                    mInAppBillingUiCtrl.purchase(EInAppBillingItem.eAMRWBCodec, mMoreTab.getMainAct());
                    break;
                default:
                    break;
            }
        }
        else {
            CustomToast.makeText(mMoreTab.getMainAct(), R.string.tInAppBillingNotSupported, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Availability comes only from feature settings, independent of whether the item is already
     * purchased.
     */
    public boolean isAvailableForPurchase(EInAppBillingPremiumFeaturesMoreScreenItemType item) {
        switch (item) {
            case eG729Codec:
                return mSettingsUiCtrl.getBool(ESetting.FeatureG729);
            case eIMPS:
                return mSettingsUiCtrl.getBool(ESetting.FeatureImps);
            case eBW:
                return mSettingsUiCtrl.getBool(ESetting.FeatureBroadWorks);
            case eVideo:
                return mSettingsUiCtrl.getBool(ESetting.FeatureVideo);
            case eAMRWB:
                return mSettingsUiCtrl.getBool(ESetting.FeatureAmrwb);
            default:
                return false;
        }
    }

    /**
     * Purchase state has a different source per item: the license controller for G729, the billing
     * controller for BW, and app feature checks for the rest.
     */
    public boolean isPurchased(EInAppBillingPremiumFeaturesMoreScreenItemType item) {
        switch (item) {
            case eG729Codec:
                return mLicenceUiCtrl.isLicensed(ELicenseType.eG729License);
            case eIMPS:
                return mSettingsUiCtrl.checkAppFeature(ESetting.FeatureImps);
            case eBW:
                return mInAppBillingUiCtrl.isPurchased(EInAppBillingItem.eBroadWorksFeature);
            case eVideo:
                return mSettingsUiCtrl.checkAppFeature(ESetting.FeatureVideo);
            case eAMRWB:
                return mSettingsUiCtrl.checkAppFeature(ESetting.FeatureAmrwb);
            default:
                return false;
        }
    }

    @Override
    public void onBillingSupportedChecked(EInAppBillingSupportedResult supported) {
    }

    @Override
    public void onItemPurchaseStateChange(EInAppBillingItem item, boolean purchased) {
        // A change to any item refreshes the whole list. The item and the purchased flag are not
        // used.
        mMoreScreenListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onError(String errorMessage) {
    }

    @Override
    public void onUiNotification(EInAppBillingUiNotification notification) {
    }

    private void applyColors() {
        mInflatedView.findViewById(R.id.main_more_screen_divider).setBackgroundColor(ColorHelper.getPrimaryColor());
        mListView.setSelector(ColorHelper.getDrawable(R.drawable.list_item_bkg_2));

        ImageView iv = (ImageView) mInflatedView.findViewById(R.id.ivHeader_MoreMainScreen);
        Drawable d = mMoreTab.getMainAct().getResources().getDrawable(R.drawable.premium_features);
        // SRC_ATOP paints the primary color over the opaque pixels only, so the icon keeps its
        // shape.
        d.setColorFilter(ColorHelper.getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
        iv.setImageDrawable(d);
    }
}
