package com.lanvino.voip.ui.commlog;

/**
 * One action button of the comm log detail screen: its icon and text, the number and name it
 * acts on, the action (one of CommLogDetailScreen2's action codes) and, for the recording
 * actions, the id of the call log entry.
 */
final class CommLogEntry {
	public int icon = -1;
	public String text = null;
	public String name = null;
	public String number = null;
	/** The default 0 matches no action, so a click only logs a warning. */
	public int action = 0;
	public int callLogId = -1;

	public CommLogEntry(int icon, String text) {
		this.icon = icon;
		this.text = text;
	}
}
