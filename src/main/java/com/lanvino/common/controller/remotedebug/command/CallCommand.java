/*
 * Handles "call <number>" by placing a generic call to the first argument through the phone
 * controller. It answers with the integer result of that call. Extra arguments are ignored, and
 * with no arguments the command raises a usage error.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugMessage;
import com.lanvino.common.sdkwrapper.CallData;

/**
 * "call &lt;number&gt;": places a call from the primary account.
 */
public class CallCommand extends RemoteDebugCommand {

	public CallCommand(IController controller, Context context, IRemoteDebugCtrlActions remoteDebug) {
		super(controller, context, remoteDebug);
	}

	@Override
	protected String getName() {
		return "call";
	}

	@Override
	protected void execute(RemoteDebugMessage message, String[] args) throws RemoteDebugException {
		if (args.length < 1) {
			throw new RemoteDebugException("usage: call <number>");
		}
		IPhoneCtrlEvents phone = mController.getPhoneCtrl().getEvents();
		// Empty strings fill the other two call parameters. The result code goes into the response
		// unchanged, without interpretation.
		int result = phone.call(args[0], "", "", CallData.ECallType.Generic);
		mRemoteDebug.sendResponse("Calling " + args[0] + ", result " + result + "\n");
	}
}
