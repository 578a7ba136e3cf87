/*
 * Gets the VCCS account and conference APIs for the shared phone and registers as an account event
 * handler when the collaboration feature is on. The lifecycle runs in order: onStartCtrl stores
 * the context, the settings actions and both APIs. onReadyCtrl checks isFeatureEnabled and adds
 * the handler, and onDestroyCtrl removes it. The account callbacks return 0 and do nothing else,
 * and the provisioning callbacks are empty.
 */
package com.lanvino.common.controller.collaboration;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.common.uicf.RCtrlBase;
import com.rendator.sdk.SipVccsAccountApi;
import com.rendator.sdk.SipVccsConferenceApi;
import com.rendator.sdk.handler.SipVccsAccountHandler;
import com.rendator.sdk.pb.VccsAccount;

/**
 * This controller handles collaboration meetings.
 * Whether the collaboration controller is active or not, depends on the settings
 * from the ESetting.FeatureCollaboration value.
 */

public class CollaborationController 
    extends RCtrlBase<ICollaborationObserver, ICollaborationActions> 
    implements ICollaborationActions, IProvisioningCtrlObserver, SipVccsAccountHandler
{
    private static final String TAG = CollaborationController.class.getSimpleName();

    private Context mContext;
    private ISettingsCtrlActions mSettings;
    private SipVccsAccountApi mVccsAccountApi;
    private SipVccsConferenceApi mVccsConferenceApi;

    @Override
    public ICollaborationActions getEvents()
    {
        // The controller is its own actions implementation, so callers of getEvents reach these
        // methods directly.
        return this;
    }

    /**
     * Checks whether feature is enabled or not.
     * 
     * @return True if the VCCS APIs are available and the feature setting is on, false otherwise.
     */
    public boolean isFeatureEnabled()
    {
        // Before onStartCtrl both APIs are null, so this returns false without reading mSettings.
        return mVccsAccountApi != null && mVccsConferenceApi != null && mSettings.getBool(ESetting.FeatureCollaboration);
    }

    @Override
    public int onAccountStateChanged(SipVccsAccountApi vccsAccountApi, VccsAccount.VccsAccountStateChangedEvent event)
    {
        // The event is ignored and 0 is returned.
        return 0;
    }

    @Override
    public int onError(SipVccsAccountApi vccsAccountAP, VccsAccount.onErrorEvent event)
    {
        return 0;
    }

    @Override
    public void onDestroyCtrl()
    {
        if (mVccsAccountApi != null)
        {
            // Removal runs whenever the account API was obtained, even if onReadyCtrl skipped
            // adding the handler because the feature was off.
            mVccsAccountApi.removeHandler(this);
        }
        
    }

    @Override
    public void onProvisioningLoginStateChanged(EProvisioningLoginState loginState)
    {
        
    }

    @Override
    public void onProvisioningError(ProvisioningError error)
    {
        
    }

    @Override
    public void onReadyCtrl()
    {
        if (isFeatureEnabled())
        {
            // The feature setting is checked only at ready time, so a later change to it does not
            // add the handler here.
            mVccsAccountApi.addHandler(this);
        }
    }

    @Override
    public void onStartCtrl(IController controller, Context context)
    {
        mContext = context;
        mSettings = controller.getSettingsCtrl().getEvents();
        // Both APIs are looked up for the same phone object from PhoneHolder.
        mVccsAccountApi = SipVccsAccountApi.get(PhoneHolder.get());
        mVccsConferenceApi = SipVccsConferenceApi.get(PhoneHolder.get());
    }
}
