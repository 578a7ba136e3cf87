/*
 * Singleton that decides whether screen capture of internal UI is blocked, and runs a native init
 * when the instance is first created. The decision is read once from a local debug JSON file and
 * cached in state. Capture is blocked unless that file explicitly allows it.
 */
package com.solmetro.gd.ndkproxy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that controls GD behavior with respect to DLP.
 *
 */
public class GDDLPControl {

	private static GDDLPControl instance = null;
	private boolean enabled = true;

	private static enum DlpState {
		STATE_UNKNOWN,
		STATE_ENABLED,
		STATE_DISABLED
	}

	private DlpState state = DlpState.STATE_UNKNOWN;

	private GDDLPControl(){
		ndkInit();
	}

	public static void initializeInstance() throws Exception {
		GDLog.write(16,"GDDLPControl: initializeInstance");
	}

	public static synchronized GDDLPControl getInstance() {
		if (instance==null) {
			instance=new GDDLPControl();
		}
		return instance;
	}

	private native void ndkInit();

	public final boolean isScreenCaptureDisabled() {

		// Only the first call reads the file; every later call answers from the cached state.
		if (state == DlpState.STATE_UNKNOWN) {

    		JSONObject localFiles = GDSettings.loadJSONFile("com.solmetro.gd.debug.json");
    		// No file leaves capture blocked: state becomes DISABLED and true is returned.
    		if (localFiles == null) {

    			state = DlpState.STATE_DISABLED;
    			return true; // file not present will mean go with default behaviour
    		}

    		boolean allowScreenCapture = false;

    		// A missing or non-boolean key leaves allowScreenCapture false, so capture stays
    		// blocked; only a value of true makes this method return false.
    		try {
    			allowScreenCapture = localFiles.getBoolean("GDAllowInternalUIScreenCapture");
    		}
    		catch (JSONException e) {
    			//do nothing - just log something
    			GDLog.write(13,"GDDLPControl: isInternalActivityScreenCaptureDisabled - com.solmetro.gd.debug.json file present but GDAllowInternalUIScreenCapture missing");
    		}

    		state = allowScreenCapture ? DlpState.STATE_ENABLED : DlpState.STATE_DISABLED;
		}

		return (state != DlpState.STATE_ENABLED);
	}

	public final synchronized boolean isEnabled() {
		return this.enabled;
	}
}
