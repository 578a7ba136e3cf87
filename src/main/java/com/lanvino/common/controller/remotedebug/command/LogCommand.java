/*
 * Sends the console the last lines of the application log file. The optional first argument sets
 * the line count. The file is read once, line by line, keeping only the newest lines in a bounded
 * queue. The kept lines are then joined with newlines into a single response.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugMessage;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayDeque;

/**
 * "log [lines]": the last lines of the application log (100 by default).
 */
public class LogCommand extends RemoteDebugCommand {

	private static final int DEFAULT_LINES = 100;

	public LogCommand(IController controller, Context context, IRemoteDebugCtrlActions remoteDebug) {
		super(controller, context, remoteDebug);
	}

	@Override
	protected String getName() {
		return "log";
	}

	@Override
	protected void execute(RemoteDebugMessage message, String[] args) throws RemoteDebugException {
		// A non-numeric count is a usage error. A count of zero or less gives an empty response,
		// because each line is dropped right after it is added.
		int lines = DEFAULT_LINES;
		if (args.length > 0) {
			try {
				lines = Integer.parseInt(args[0]);
			} catch (NumberFormatException e) {
				throw new RemoteDebugException("usage: log [lines]");
			}
		}
		File file = Factories.getIOFactory().newFile(Log.getFilePath());
		ArrayDeque<String> tail = new ArrayDeque<String>();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(file));
			String line;
			while ((line = in.readLine()) != null) {
				tail.addLast(line);
				if (tail.size() > lines) {
					tail.removeFirst();
				}
			}
		} catch (IOException e) {
			// A missing or unreadable file becomes a RemoteDebugException, which the base command
			// reports to the console as an error.
			throw new RemoteDebugException("cannot read the log: " + e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignored
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String line : tail) {
			sb.append(line).append('\n');
		}
		mRemoteDebug.sendResponse(sb.toString());
	}
}
