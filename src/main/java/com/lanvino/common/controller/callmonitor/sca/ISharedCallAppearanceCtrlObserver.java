/*
 * Callbacks for shared call appearance lines. They report phone boxes and their calls being added,
 * updated or removed, the success or failure of a make-exclusive request, and a change of the
 * selected monitored line.
 */
package com.lanvino.common.controller.callmonitor.sca;

import com.lanvino.common.controller.callmonitor.data.PhoneBox;
import com.lanvino.common.controller.callmonitor.data.PhoneBoxCall;
import com.lanvino.common.uicf.IRealCtrlObserver;

public interface ISharedCallAppearanceCtrlObserver extends IRealCtrlObserver {

	void onPhoneBoxAdded(String monitoredLineHandle, PhoneBox phoneBox);

	void onPhoneBoxRemoved(String sipSharedCallAppearanceHandle);

	void onPhoneBoxUpdated(String monitoredLineHandle, PhoneBox phoneBox);

	void onPhoneBoxCallAdded(String remoteUri, PhoneBoxCall phoneBoxCall);

	void onPhoneBoxCallUpdated(String remoteUri, PhoneBoxCall phoneBoxCall);

	void onPhoneBoxCallRemoved(String sipSharedCallAppearanceHandle, String phoneBoxCallDialogId);

	/**
	 * Both outcomes carry the phone box, so an observer can redraw the line whether the request
	 * succeeded or failed.
	 */
	void onScaMakeExclusiveSuccess(String sipSharedCallAppearanceHandle, PhoneBox phoneBox);

	void onScaMakeExclusiveFailure(String sipSharedCallAppearanceHandle, PhoneBox phoneBox);

	void onSelectedMonitoredLineChanged(String selectedMonitoredLine);
}
