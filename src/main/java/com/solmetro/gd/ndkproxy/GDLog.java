/*
 * Forwards log messages to a native logger, but only after setDeviceType has enabled it; until
 * then every write is dropped. The other overloads add an exception's text or extra strings and
 * then pass through the same check.
 */
package com.solmetro.gd.ndkproxy;

import com.solmetro.gd.utils.SDKType;

/**
 * Logging onto c logging calls
 *
 */
public final class GDLog {

	private static boolean enabled = false;
	private static SDKType deviceType;

	private static native void log(int type, String message);

    public static void write(int type, String message) {
    	if (enabled) {

			// Only the handheld and wearable types reach the native log; any other type, including
			// null, drops the message.
			if(deviceType == SDKType.ESDKTypeHandheld)
			{
				GDLog.log(type,message );
			}
			else if (deviceType == SDKType.ESDKTypeWearable)
			{
				GDLog.log(type,message );
			}
    	}
	}

	//print the class name for reference for the exception
	public static void write(int type, String message, Throwable e){
		write(type, message+" ["+e.toString()+"]\n");
	}

	public static void write(int type, String message, String... strings){
		StringBuffer buf = new StringBuffer(message).append(" ");
		for(int i = 0; i < strings.length; i++) {
			buf.append(strings[i]);
		}
		write(type, buf.toString());
	}

	public static void setDeviceType(SDKType type) {
		enabled = true;
		deviceType = type;
	}
}
