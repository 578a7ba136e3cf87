package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugMessage;
import com.lanvino.common.util.Log;

/**
 * A command of the help desk console. The command word is the message's command field or, when
 * that is empty, the first word of its content; the words after it are the arguments. check()
 * remembers the message that run() then carries out.
 */
public abstract class RemoteDebugCommand implements Runnable {

	private static final String TAG = RemoteDebugCommand.class.getSimpleName();

	protected final IController mController;
	protected final Context mContext;
	protected final IRemoteDebugCtrlActions mRemoteDebug;

	private RemoteDebugMessage mMessage;

	protected RemoteDebugCommand(IController controller, Context context, IRemoteDebugCtrlActions remoteDebug) {
		mController = controller;
		mContext = context;
		mRemoteDebug = remoteDebug;
	}

	/** The command word, e.g. "ping". */
	protected abstract String getName();

	protected abstract void execute(RemoteDebugMessage message, String[] args) throws RemoteDebugException;

	public synchronized boolean check(RemoteDebugMessage message) {
		String[] words = getWords(message);
		if (words.length > 0 && getName().equalsIgnoreCase(words[0])) {
			mMessage = message;
			return true;
		}
		return false;
	}

	@Override
	public void run() {
		RemoteDebugMessage message;
		synchronized (this) {
			message = mMessage;
		}
		String[] words = getWords(message);
		String[] args = new String[Math.max(0, words.length - 1)];
		System.arraycopy(words, 1, args, 0, args.length);
		try {
			execute(message, args);
		} catch (RemoteDebugException e) {
			Log.w(TAG, getName() + " failed", e);
			try {
				mRemoteDebug.sendError(getName() + ": " + e.getMessage());
			} catch (RemoteDebugException e1) {
				Log.w(TAG, "", e1);
			}
		}
	}

	private static String[] getWords(RemoteDebugMessage message) {
		if (message == null) {
			return new String[0];
		}
		String text;
		if (!TextUtils.isEmpty(message.getCommand())) {
			text = message.getCommand() + (message.getContent() == null ? "" : " " + message.getContent());
		} else {
			text = message.getContent();
		}
		if (text == null || text.trim().length() == 0) {
			return new String[0];
		}
		return text.trim().split("\\s+");
	}
}
