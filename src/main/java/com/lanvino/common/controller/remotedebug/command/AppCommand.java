/*
 * Handles the "app" console command. Its first argument selects exiting the application or writing
 * the settings to the log, and any other argument is answered with a usage error.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugMessage;

/**
 * "app exit" ends the application, "app settings" writes the settings to the log.
 */
public class AppCommand extends RemoteDebugCommand {

	public AppCommand(IController controller, Context context, IRemoteDebugCtrlActions remoteDebug) {
		super(controller, context, remoteDebug);
	}

	@Override
	protected String getName() {
		return "app";
	}

	@Override
	protected void execute(RemoteDebugMessage message, String[] args) throws RemoteDebugException {
		// With no arguments the action is empty, so it falls through to the usage error.
		String action = args.length > 0 ? args[0] : "";
		if ("exit".equalsIgnoreCase(action)) {
			// The response goes out before appExit, since after the exit the application may no
			// longer answer.
			mRemoteDebug.sendResponse("Exiting application\n");
			mRemoteDebug.appExit();
		} else if ("settings".equalsIgnoreCase(action)) {
			// Here the order is reversed: the settings are logged first, then the confirmation is
			// sent.
			mRemoteDebug.logSettingsToLog();
			mRemoteDebug.sendResponse("Settings written to the log\n");
		} else {
			throw new RemoteDebugException("usage: app exit|settings");
		}
	}
}
