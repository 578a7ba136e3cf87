// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipBusyLampField;
import com.rendator.sdk.pb.Busylampfield;

public interface SipBusyLampFieldHandler {
    void onErrorEvent(SipBusyLampField api, Busylampfield.BusyLampFieldEvents.ErrorEvent event);

    void onRemoteLineNewSubscriptionEvent(SipBusyLampField api, Busylampfield.BusyLampFieldEvents.RemoteLineNewSubscriptionEvent event);

    void onRemoteLineStateChangedEvent(SipBusyLampField api, Busylampfield.BusyLampFieldEvents.RemoteLineStateChangedEvent event);

    void onRemoteLineSubscriptionEndedEvent(SipBusyLampField api, Busylampfield.BusyLampFieldEvents.RemoteLineSubscriptionEndedEvent event);

    void onRemoteLineSubscriptionStateChangedEvent(SipBusyLampField api, Busylampfield.BusyLampFieldEvents.RemoteLineSubscriptionStateChangedEvent event);
}
