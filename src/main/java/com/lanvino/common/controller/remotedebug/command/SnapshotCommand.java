/*
 * Answers "snapshot" with one line per item of device state: local IP address, Wi-Fi, airplane
 * mode, Bluetooth, ring mode, voice call volume and the current help desk connection status. The
 * values come from LogUtils and the remote debug controller and are appended in their string form.
 * Arguments are ignored.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugMessage;
import com.lanvino.common.util.LogUtils;

/**
 * "snapshot": the network and sound state of the device.
 */
public class SnapshotCommand extends RemoteDebugCommand {

	public SnapshotCommand(IController controller, Context context, IRemoteDebugCtrlActions remoteDebug) {
		super(controller, context, remoteDebug);
	}

	@Override
	protected String getName() {
		return "snapshot";
	}

	@Override
	protected void execute(RemoteDebugMessage message, String[] args) throws RemoteDebugException {
		StringBuilder sb = new StringBuilder();
		sb.append("IP address: ").append(LogUtils.getLocalIpAddress()).append('\n');
		sb.append("WiFi on: ").append(LogUtils.isWiFiOn()).append('\n');
		sb.append("Airplane mode: ").append(LogUtils.isAirplaneModeOn()).append('\n');
		sb.append("Bluetooth on: ").append(LogUtils.isBluetoothOn()).append('\n');
		sb.append("Ring mode: ").append(LogUtils.ringMode()).append('\n');
		sb.append("Voice call volume: ").append(LogUtils.voiceCallVolume()).append('\n');
		// The status prints as the enum constant name, e.g. CONNECTED_TO_CONSOLE while a console
		// is attached.
		sb.append("Help desk connection: ").append(mRemoteDebug.getCurrentConnectionStatus()).append('\n');
		mRemoteDebug.sendResponse(sb.toString());
	}
}
