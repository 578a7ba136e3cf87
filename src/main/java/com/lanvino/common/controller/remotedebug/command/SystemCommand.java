/*
 * Answers "system" with one line each for device maker and model, Android release and API level,
 * application version, uptime and Java heap use; arguments are ignored.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugMessage;
import com.lanvino.common.util.Utils;

/**
 * "system": device, system and application versions and memory.
 */
public class SystemCommand extends RemoteDebugCommand {

	public SystemCommand(IController controller, Context context, IRemoteDebugCtrlActions remoteDebug) {
		super(controller, context, remoteDebug);
	}

	@Override
	protected String getName() {
		return "system";
	}

	@Override
	protected void execute(RemoteDebugMessage message, String[] args) throws RemoteDebugException {
		Runtime rt = Runtime.getRuntime();
		StringBuilder sb = new StringBuilder();
		sb.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
		sb.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
		sb.append("Application: ").append(Utils.getFullVersion()).append('\n');
		// elapsedRealtime counts milliseconds since boot, including deep sleep, so this is device
		// uptime, not application uptime; e.g. 3,725,000 ms prints 3725.
		sb.append("Uptime (s): ").append(SystemClock.elapsedRealtime() / 1000).append('\n');
		// Used heap is the allocated heap minus its free part, and max is the most the runtime
		// will attempt to use. Both are divided by 1024 to give KB; e.g. 8,388,608 bytes prints
		// 8192.
		sb.append("Memory used/max (KB): ").append((rt.totalMemory() - rt.freeMemory()) / 1024)
				.append('/').append(rt.maxMemory() / 1024).append('\n');
		mRemoteDebug.sendResponse(sb.toString());
	}
}
