package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugMessage;
import com.lanvino.common.controller.remotedebug.RemoteDebugStatusMessage;
import com.lanvino.common.util.Utils;

/**
 * The console's answer to the "init" request: a help desk console is attached now. Its
 * reference id is kept for the messages that follow.
 */
public class InitCommand extends RemoteDebugCommand {

	public InitCommand(IController controller, Context context, IRemoteDebugCtrlActions remoteDebug) {
		super(controller, context, remoteDebug);
	}

	@Override
	protected String getName() {
		return "init";
	}

	@Override
	protected void execute(RemoteDebugMessage message, String[] args) {
		if (message.getReference() != null) {
			mRemoteDebug.setLastReferenceId(message.getReference());
		}
		mRemoteDebug.statusChanged(new RemoteDebugStatusMessage(Utils.getResourceString("tRemoteDebugIsConnected"), true),
				EHdaConnectionStatus.CONNECTED_TO_CONSOLE);
	}
}
