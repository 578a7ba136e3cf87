package com.solmetro.gd.ndkproxy;

import com.solmetro.gd.utils.GDInit;

/**
 * Flags that tell cpp to enable discretionary features
 *
 */
public class CppDirectives {

	public static boolean GD_USE_ENTERPRISE_PROVISIONING = false;
	
	static {
		// Static blocks run in textual order, so this runs before the native init call.
		GDInit.initialize();
	}

	static native void init();
	
	static {
		// set or reset flags for NDK
		init();
	}
}
