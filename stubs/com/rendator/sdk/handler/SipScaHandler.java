// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipSca;
import com.rendator.sdk.pb.Sharedcallappearance;

public interface SipScaHandler {
    void onErrorEvent(SipSca api, Sharedcallappearance.SharedCallAppearanceEvents.ErrorEvent event);

    void onSharedCallAppearanceNewSubscriptionEvent(SipSca api, Sharedcallappearance.SharedCallAppearanceEvents.SharedCallAppearanceNewSubscriptionEvent event);

    void onSharedCallAppearanceSubscriptionEndedEvent(SipSca api, Sharedcallappearance.SharedCallAppearanceEvents.SharedCallAppearanceSubscriptionEndedEvent event);

    void onSharedCallAppearanceSubscriptionStateChangedEvent(SipSca api, Sharedcallappearance.SharedCallAppearanceEvents.SharedCallAppearanceSubscriptionStateChangedEvent event);

    void onSharedCallAppearanceStateChangedEvent(SipSca api, Sharedcallappearance.SharedCallAppearanceEvents.SharedCallAppearanceStateChangedEvent event);

    void onSharedCallAppearanceMakeExclusiveSuccessEvent(SipSca api, Sharedcallappearance.SharedCallAppearanceEvents.SharedCallAppearanceMakeExclusiveSuccessEvent event);

    void onSharedCallAppearanceMakeExclusiveFailureEvent(SipSca api, Sharedcallappearance.SharedCallAppearanceEvents.SharedCallAppearanceMakeExclusiveFailureEvent event);
}
