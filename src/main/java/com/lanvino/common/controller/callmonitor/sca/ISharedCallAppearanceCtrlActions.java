/*
 * Actions of the shared call appearance controller. They read the provisioned monitored lines and
 * their phone boxes, and track which line is selected. They also act on a line's appearances:
 * making calls and conferences, taking exclusive use, hold, unhold, bridge-in, join and answer.
 */
package com.lanvino.common.controller.callmonitor.sca;

import com.lanvino.common.controller.callmonitor.MonitoredLine;
import com.lanvino.common.controller.callmonitor.data.PhoneBox;

import java.util.HashMap;
import java.util.List;

public interface ISharedCallAppearanceCtrlActions {

	List<MonitoredLine> getAllMonitoredLines();

	MonitoredLine getMonitoredLine(String aMonitoredLineHandle);

	HashMap<String, PhoneBox> getAllPhoneBoxes();

	String getSelectedMonitoredLine();

	void setSelectedMonitoredLine(String aSelectedMonitoredLine);

	int makeCall(String monitoredLine, String remoteUri);

	int makeConferenceCall(String conferenceUri, int participant1Id, int participant2Id);

	void makeExclusive(String sipSharedCallAppearanceHandle, int appearance, boolean requestOn);

	void scapHold(String sipSharedCallAppearanceHandle, int appearenceId);

	int scapUnhold(String scaHandle, int appearence);

	int scapBridgeIn(String scaHandle, int appearence);

	int scapJoin(String scaHandle, int appearence);

	void answerCall(PhoneBox aPhoneBox);
}
