package com.lanvino.common.suainterface.jni;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

/**
 * Native crash reporting: installs the breakpad handler of the native crash-report library, which
 * writes a minidump into the given folder when native code crashes.
 */
public class NativeCrashHandler {
	private static final String LOG_TAG = "NativeCrashHandler";

	public static void setUpBreakpad(String dumpPath) {
		try {
			Utils.loadCPLibraries();
			nativeSetUpBreakpad(dumpPath);
		} catch (Throwable t) {
			Log.e(LOG_TAG, "native crash handler not installed", t);
		}
	}

	private static native void nativeSetUpBreakpad(String dumpPath);
}
