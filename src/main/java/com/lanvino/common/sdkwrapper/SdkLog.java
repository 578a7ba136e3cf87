package com.lanvino.common.sdkwrapper;

import com.lanvino.common.util.Log;

import java.util.Arrays;

/**
 * Logs an SDK wrapper call with its arguments, under the name of the calling method.
 */
public final class SdkLog {
	private static final String LOG_TAG = "SdkLog";

	private SdkLog() {
	}

	public static void logArgs(Object... args) {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		// 0 getStackTrace, 1 logArgs, 2 the caller
		String caller = stack.length > 2 ? stack[2].getClassName() + "." + stack[2].getMethodName() : "?";
		Log.d(LOG_TAG, caller + Arrays.deepToString(args));
	}
}
