/*
 * Backs the "more" settings screen by deciding which menu items are visible. The decision combines
 * feature settings, GUI visibility keys, license type and billing availability. Between create and
 * destroy the presenter observes settings, billing and provisioning events. It turns them into
 * listener callbacks that refresh the item list or clear web views. It also builds the web tab and
 * help URLs and performs provisioning logout.
 */
package com.lanvino.voip.ui.settings.presenter;

import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlEvents;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.base.BasePresenter;
import com.google.android.gms.R;

import java.util.Locale;
import java.util.Set;

public class MainMorePresenter extends BasePresenter implements IBillingCtrlObserver, IProvisioningCtrlObserver, ISettingsObserver
{
    private static final String LOG_TAG = "MainMorePresenter";
    
    /**
     * Lets the view react to changes: onRefreshItems is called when item visibility may have
     * changed, and onClearWebViews is called after a provisioning logout.
     */
    public interface IMainMorePresenterListener
    {
        public void onRefreshItems();
        public void onClearWebViews();
    }
    
    public static enum EMainMoreScreenItem
    {
        ExtraSettingsItemOne,
        
        Accounts,
        Preferences,
        BroadWorks,
        AdvancedSettings,
        DoNotDisturb,
        ForwardMyCalls,
        RingMyNumbers,
        BlockedNumbersWebView,
        WebView911,
        Help,
        RemoteDebug,
        About,
        SignOut,
        BaseLicence,
        UpgradeToPremium,
        UpgradeToPremiumInApp,
        
        SocialMediaShare,
        Divider
    }

    
    /**
     * Stays null until setListener is called. Until then the fire methods silently drop events.
     */
    private IMainMorePresenterListener mListener;
    
    private ISettingsCtrlActions mSettingsCtrl;
    
    public MainMorePresenter(IController controller)
    {
        super(controller, null);
        mSettingsCtrl = controller.getSettingsCtrl().getEvents();
    }
    
    private void fireOnClearWebViews()
    {
        if (mListener != null)
        {
            mListener.onClearWebViews();
        }
    }
    
    
    private void fireOnRefreshItems()
    {
        if (mListener != null)
        {
            mListener.onRefreshItems();
        }
    }
    
    /**
     * The settings observer is registered for the SettingsData group only. destroy detaches the
     * three observers in reverse order.
     */
    @Override
    public void create()
    {
        mSettingsCtrl.attachObserver(this, new ESettingGroup[] { ESettingGroup.SettingsData });
        getController().getBillingCtrl().getObservable().attachObserver(this);
        getController().getProvisioningCtrl().getObservable().attachObserver(this);
    }
    
    @Override
    public void destroy()
    {
        getController().getProvisioningCtrl().getObservable().detachObserver(this);
        getController().getBillingCtrl().getObservable().detachObserver(this);
        mSettingsCtrl.detachObserver(this);
    }
    
    @Override
    public void start()
    {
        
    }
    
    @Override
    public void stop()
    {
    }
    
    /**
     * Replaces every occurrence of the literal text loginusername in the WebUrl setting with the
     * provisioning username.
     */
    public String getExtraSettingsItemUrl()
    {
        String url = mSettingsCtrl.getStr(ESetting.WebUrl);
        url = url.replace("loginusername", mSettingsCtrl.getStr(ESetting.ProvisioningUsername) );
        return url;
    }
    
    /**
     * Replaces ${langCode} with the locale's language code, for example "de" for a German locale.
     * The result is then passed through LocalString.getBrandedString.
     */
    public String getWebHelpUrl(Locale locale)
    {
        String urlPath = mSettingsCtrl.getStr(ESetting.HelpServerUrl);
        urlPath = urlPath.replace("${langCode}", locale.getLanguage());
        
        return LocalString.getBrandedString(urlPath);
    }
    
    /**
     * Every enum constant has its own case here. The default branch therefore only logs and
     * returns false for a constant that has been added without a case.
     */
    public boolean isItemVisible(final EMainMoreScreenItem item)
    {
        switch (item)
        {
            // The web tab is shown only when the feature flag is on and the URL is non-empty.
            case ExtraSettingsItemOne:
                return mSettingsCtrl.getBool(ESetting.FeatureShowWebTab)
                        && !TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.WebUrl));
            case Accounts:
                return getVisibility(R.string.Accounts_GuiKey) != EGuiVisibility.Hidden;
                
            case Preferences:
                return getVisibility(R.string.UserPrefsScreen_PrefKey) != EGuiVisibility.Hidden;
                
            case AdvancedSettings:
                return getVisibility(R.string.AdvancedSettingsGlobalScreen_PrefKey) != EGuiVisibility.Hidden;

            // Of these three items, only UpgradeToPremiumInApp can ever be visible. It requires a
            // market or free base license, available billing, and a PremiumFeatures GUI key that
            // is not hidden. BaseLicence and UpgradeToPremium are always hidden, as is everything
            // under a trial license or any other license type.
            case BaseLicence:
            case UpgradeToPremium:
            case UpgradeToPremiumInApp:
                EBaseLicenseType baseLicenseType = LicenseUtil.getAppBaseLicenseType();
                
                switch (baseLicenseType)
                {
                    case eAndroidMarket:
                    case eFree:
                        return item == EMainMoreScreenItem.UpgradeToPremiumInApp
                                && BillingUtils.isBillingAvailable()
                                && getVisibility(R.string.PremiumFeatures_GuiKey) != EGuiVisibility.Hidden;
                        
                    case eTrial:
                        return false;
                }
                
                return false;
                
            case Divider:
                return false;
                
            // Help needs all three conditions: the hide flag is off, the GUI key is not hidden,
            // and web help is enabled.
            case Help:
                return !mSettingsCtrl.getBool(ESetting.FeatureHideHelpScreen)
                        && getVisibility(R.string.Help_GuiKey) != EGuiVisibility.Hidden
                        && mSettingsCtrl.getBool(ESetting.FeatureWebHelp);
            
            case About:
                return true;
                
            case RemoteDebug: 
                return mSettingsCtrl.remoteDebugEnabled();
                
            case WebView911:
                return mSettingsCtrl.getBool(ESetting.FeatureRogersE911Address);

            // These four items are controlled together by the single call-management feature flag.
            case DoNotDisturb:
            case ForwardMyCalls:
            case RingMyNumbers:
            case BlockedNumbersWebView:
                return mSettingsCtrl.getBool(ESetting.FeatureRogersCallManagement);
                
            case BroadWorks:
                return mSettingsCtrl.isBroadworksEnabled();
                
            case SocialMediaShare:
                return mSettingsCtrl.getBool(ESetting.FeatureSocialMediaShare);
                
            case SignOut: 
                return mSettingsCtrl.getBool(ESetting.ShowLogOutOnSettingsAndSystemMenu);
                
            default:
                Log.w(LOG_TAG, "isItemVisible - [" + item.name() + "] not handled properly, defaulting to false.");
                break;
        }
        
        return false;
    }

    /**
     * True only for the three rule items DoNotDisturb, ForwardMyCalls and RingMyNumbers while the
     * call-management feature is on. BlockedNumbersWebView is excluded even though it shares the
     * same visibility flag.
     */
    public boolean isRmr(EMainMoreScreenItem item) {
        return mSettingsCtrl.getBool(ESetting.FeatureRogersCallManagement)  
                && (   item == EMainMoreScreenItem.DoNotDisturb 
                    || item == EMainMoreScreenItem.ForwardMyCalls 
                    || item == EMainMoreScreenItem.RingMyNumbers );
    }
    
    /**
     * The controller's rule items are looked up only when it reports an active rule, each by its
     * fixed key. Any other item gives false.
     */
    public boolean isRmrActive(EMainMoreScreenItem item) {
        if( !mSettingsCtrl.getBool(ESetting.FeatureRogersCallManagement) ) {
            return false;
        }
        ICallManagementCtrlEvents guiEvents = getController().getCallManagementCtrl().getEvents();
        if(guiEvents.hasActiveRule()) {
            if( item == EMainMoreScreenItem.DoNotDisturb ) {
                return guiEvents.getItem("call_management_DoNotDisturb").isActive();
            } else if( item == EMainMoreScreenItem.ForwardMyCalls ) {
                return guiEvents.getItem("call_management_CallForwarding").isActive();
            } else if( item == EMainMoreScreenItem.RingMyNumbers ) {
                return guiEvents.getItem("call_management_RingMyNumbers").isActive();
            }
        }
        return false;
    }
    
    public boolean isFeatureWebHelp()
    {
        return mSettingsCtrl.getBool(ESetting.FeatureWebHelp);
    }
    
    /**
     * Only the Enabled visibility counts here, and every other visibility value gives false.
     */
    public boolean isAboutAppendAppName()
    {
        return EGuiVisibility.Enabled == getVisibility(R.string.AboutAppendAppName_PrefKey);
    }
    
    @Override
    public void onProvisioningLoginStateChanged (EProvisioningLoginState state)
    {
        // Only the LoggedOut state clears the listener's web views, and all other login states are
        // ignored.
        if (EProvisioningLoginState.LoggedOut == state)
        {
            fireOnClearWebViews();
        }
    }
    
    
    @Override
    public void onProvisioningError(ProvisioningError error)
    {
    }
    
    /**
     * Every purchase state change triggers a refresh, whatever the item or its new state.
     */
    @Override
    public void onItemPurchasedStateChange(EBillingItem item, boolean isPurchased)
    {
        fireOnRefreshItems();
    }

    @Override
    public void onBillingNotificationPending()
    {
    }
    
    @Override
    public void onSettingsChanged (Set<ESetting> changedSettings)
    {
        // Only changes to GuiVisibilities refresh the list. Other changed settings, such as
        // feature flags, do not trigger a refresh here.
        if (changedSettings.contains(ESetting.GuiVisibilities))
        {
            fireOnRefreshItems();
        }
    }
    public void setListener(IMainMorePresenterListener listener)
    {
        mListener = listener;
    }
    
    /**
     * When FeatureProvisioningOnce is set, FeatureProvisioning is switched on first, so the logout
     * below runs. When provisioning is off after that step, the method does nothing.
     */
    public void provisioningLogOut()
    {
        if ( mSettingsCtrl.getBool(ESetting.FeatureProvisioningOnce) )
            mSettingsCtrl.set(ESetting.FeatureProvisioning, true);

        if ( mSettingsCtrl.getBool(ESetting.FeatureProvisioning) )
        {
            // When the feature is on, the stored provisioning password is blanked in its own
            // transaction before logOut is called.
            if ( mSettingsCtrl.getBool(ESetting.FeatureClearPasswordOnProvLogout) )
            {
                SettingsCtrl.SettingsUpdateTransaction t = mSettingsCtrl.startUpdateTransaction();
                t.set(ESetting.ProvisioningPassword, "");
                t.commitUpdates();
            }
            
            IProvisioningCtrlActions provActions = getController().getProvisioningCtrl().getEvents();
            provActions.logOut();
        }
    }
}
