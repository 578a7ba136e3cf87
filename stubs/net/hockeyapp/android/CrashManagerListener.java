// Stand-in for CrashManagerListener of the HockeyApp SDK (crash reports): the app's hooks into
// crash reporting, with the defaults of the SDK's listener.
package net.hockeyapp.android;

public abstract class CrashManagerListener {
    /** Text sent with a crash report; none by default. */
    public String getDescription() {
        return null;
    }

    /** Whether stored crash reports are sent without asking the user. */
    public boolean shouldAutoUploadCrashes() {
        return false;
    }
}
