/*
 * Callbacks for busy lamp field lines, keyed by remote line handle. They report a phone box being
 * added, updated or removed, and its calls being added, updated or removed, with removed calls
 * named by dialog id.
 */
package com.lanvino.common.controller.callmonitor.blf;

import com.lanvino.common.controller.callmonitor.data.PhoneBox;
import com.lanvino.common.controller.callmonitor.data.PhoneBoxCall;
import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IBusyLampFieldCtrlObserver extends IRealCtrlObserver {

	void onPhoneBoxAdded(String remoteLineHandle, PhoneBox phoneBox);

	void onPhoneBoxRemoved(String remoteLineHandle);

	void onPhoneBoxUpdated(String remoteLineHandle, PhoneBox phoneBox);

	void onPhoneBoxCallAdded(String remoteLineHandle, PhoneBoxCall phoneBoxCall);

	void onPhoneBoxCallUpdated(String remoteLineHandle, PhoneBoxCall phoneBoxCall);

	void onPhoneBoxCallRemoved(String remoteLineHandle, String dialogId);
}
