/*
 * Handles "ping" by sending a ping back through the remote debug controller; it uses neither the
 * arguments nor the message fields.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugMessage;

/**
 * "ping": answers "ping".
 */
public class PingCommand extends RemoteDebugCommand {

	public PingCommand(IController controller, Context context, IRemoteDebugCtrlActions remoteDebug) {
		super(controller, context, remoteDebug);
	}

	@Override
	protected String getName() {
		return "ping";
	}

	@Override
	protected void execute(RemoteDebugMessage message, String[] args) throws RemoteDebugException {
		// A failed send propagates as RemoteDebugException for the base command to report.
		mRemoteDebug.sendPing();
	}
}
