/*
 * Shows the premium features that can be bought in app as a list and starts their purchases
 * through the billing controller. The constructor registers the screen as a billing observer,
 * caches whether billing is supported, and wires a list adapter that is given this screen. It also
 * sets the header and paints the divider and header icon in the brand color. For each feature,
 * isAvailableForPurchase reads a feature setting, and isPurchased asks one of three sources: the
 * licence controller, the app feature check, or the billing controller. purchase maps the feature
 * to its billing item. A purchase-state callback only redraws the list, while onStart
 * resynchronizes the adapter data first.
 */
package com.lanvino.voip.ui.more;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.EBillingNotification;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlActions;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlObserver;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

public class InAppBillingPremiumFeaturesMoreScreen extends BaseScreen implements IBillingUiCtrlObserver {

    private static final String LOG_TAG = "InAppBillingMoreScreen";

    /**
     * Field initializers run after super(activity), so the activity is already set here.
     */
    private ISettingsUiCtrlActions  mSettingsUiCtrl    = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
    /**
     * Like the settings controller above, these are resolved once and kept for the screen's
     * lifetime.
     */
    private ILicenseUiCtrlActions   mLicenceUiCtrl     = getMainActivity().getUIController().getLicenseUICBase().getUICtrlEvents();
    private IBillingUiCtrlActions    mInAppBillingUiCtrl = getMainActivity().getUIController().getBillingUICBase().getUICtrlEvents();

    private ListView mListView;

    private boolean mBillingSupported;

    private InAppBillingPremiumFeaturesMoreScreenListAdapter mMoreScreenListAdapter;

    public InAppBillingPremiumFeaturesMoreScreen(MainActivity activity) {

        super(activity);

        // Attached in the constructor and detached only in onDestroy.
        getMainActivity().getUIController().getBillingUICBase().getObservable().attachObserver(this);

        // Billing support is read once, at construction; a later result is not picked up.
        mBillingSupported = mInAppBillingUiCtrl.isBillingSupported();

        // initialize main more screen list view
        {
            mListView = (ListView) getScreenLayout().findViewById(R.id.lvMainMore);
            
            // The adapter receives this screen as well as the activity.
            mMoreScreenListAdapter = new InAppBillingPremiumFeaturesMoreScreenListAdapter(
                    activity, 
                    this);

            mMoreScreenListAdapter.synchronizeViewWithData();
            
            mListView.setOnItemClickListener(mMoreScreenListAdapter);
            // The same adapter object handles clicks, context menus and row data.
            mListView.setOnCreateContextMenuListener(mMoreScreenListAdapter);
            
            mListView.setAdapter(mMoreScreenListAdapter);
        }

        {
            ImageView ivHeader = (ImageView) getScreenLayout().findViewById(R.id.ivHeader_MoreMainScreen);
            // applyColors replaces this image at the end of the constructor with a brand-tinted
            // drawable.
            ivHeader.setImageResource(R.drawable.premium_features);

            TextView tvHeader = (TextView) getScreenLayout().findViewById(R.id.tvHeader_MoreMainScreen);
            // toUpperCase without an argument uses the device's default locale.
            tvHeader.setText(LocalString.getStr(R.string.tPremiumFeatures).toUpperCase());
        }

        // These logs run after every field above is initialised, so the controllers are available
        // to isPurchased.
        Log.d(LOG_TAG, "g729 purchased: " + isPurchased(EInAppBillingPremiumFeaturesMoreScreenItemType.eG729Codec));
        Log.d(LOG_TAG, "IMPS feature purchased: " + isPurchased(EInAppBillingPremiumFeaturesMoreScreenItemType.eIMPS));

        applyColors();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Data is re-synchronized when the screen shows, so stale rows are not shown.
        refresh();

        // Forces the list to redraw rows from the data that refresh just synchronized.
        mMoreScreenListAdapter.notifyDataSetChanged();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.more_main_screen;
    }

    @Override
    public EScreen getScreen() {
        return EScreen.InAppBillingPremiumFeaturesMoreScreen;
    }

    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Settings;
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {
    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {
    }

    @Override
    public void refresh() {
        mMoreScreenListAdapter.synchronizeViewWithData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching here pairs with the attach in the constructor; without it the billing
        // observable would keep calling back into this screen.
        getMainActivity().getUIController().getBillingUICBase().getObservable().detachObserver(this);
    }

    public boolean isBillingSupported() {
        return mBillingSupported;
    }

    public void purchase(EInAppBillingPremiumFeaturesMoreScreenItemType item) {
        // Uses the value cached at construction, so a change in billing support after that point
        // is not seen here.
        if (mBillingSupported) {
            switch (item) {
                case eG729Codec:
                    mInAppBillingUiCtrl.purchase(EBillingItem.G729Codec, getMainActivity());
                    break;
                case eIMPS:
                    mInAppBillingUiCtrl.purchase(EBillingItem.IMPSFeature, getMainActivity());
                    break;
                case eBW:
                    mInAppBillingUiCtrl.purchase(EBillingItem.BroadWorksFeature, getMainActivity());
                    break;
                case eVideo:
                    mInAppBillingUiCtrl.purchase(EBillingItem.VideoFeature, getMainActivity());
                    break;
                case eAMRWB:
                    mInAppBillingUiCtrl.purchase(EBillingItem.AMRWBCodec, getMainActivity());
                    break;
                // All five constants are handled above, so this branch is only reached if a new
                // feature is added without a mapping; purchase then does nothing and shows no
                // message.
                default:
                    break;
            }
        }
        else {
            CustomToast.makeText(getMainActivity(), R.string.tInAppBillingNotSupported, Toast.LENGTH_LONG).show();
        }
    }

    public boolean isAvailableForPurchase(EInAppBillingPremiumFeaturesMoreScreenItemType item) {
        switch (item) {
            case eG729Codec:
                // Availability comes only from feature settings and does not depend on whether the
                // item was already purchased.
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
     * The purchased state comes from different sources: G.729 from its licence, BroadWorks from
     * the billing controller, and IMPS, video and AMR-WB from the app feature check.
     */
    public boolean isPurchased(EInAppBillingPremiumFeaturesMoreScreenItemType item) {
        switch (item) {
            case eG729Codec:
                return mLicenceUiCtrl.isLicensed(ELicenseType.eG729License);
            case eIMPS:
                return mSettingsUiCtrl.checkAppFeature(ESetting.FeatureImps);
            case eBW:
                return mInAppBillingUiCtrl.isPurchased(EBillingItem.BroadWorksFeature);
            case eVideo:
                return mSettingsUiCtrl.checkAppFeature(ESetting.FeatureVideo);
            case eAMRWB:
                return mSettingsUiCtrl.checkAppFeature(ESetting.FeatureAmrwb);
            default:
                return false;
        }
    }

    @Override
    public void onItemPurchaseStateChange(EBillingItem item, boolean purchased) {
        // The item and purchased arguments are ignored; the whole list is redrawn without
        // resynchronizing the adapter data.
        mMoreScreenListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onUiNotification(EBillingNotification notification) {
    }

    private void applyColors() {
        // The brand color is decoded from a settings string and used both for the divider and as
        // the header icon tint.
        int primaryColor = Coloring.get().decodeColor(mSettingsUiCtrl.getStr(ESetting.ColorBrandDefault));
        getScreenLayout().findViewById(R.id.main_more_screen_divider).setBackgroundColor(primaryColor);

        ImageView iv = (ImageView) getScreenLayout().findViewById(R.id.ivHeader_MoreMainScreen);
        Drawable d = getMainActivity().getResources().getDrawable(R.drawable.premium_features);
        // SRC_ATOP paints the brand color over the drawable's opaque pixels only, keeping the
        // icon's shape.
        d.setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
        iv.setImageDrawable(d);
    }
}
