package com.lanvino.voip.ui;

/**
 * Entry for the call log detail screen list.
 */
final class CommLogEntry {

	public int icon = -1;
	public String text = null;
	public String label = null;
	public String name = null;
	public String number = null;

	/**
	 * The default 0 matches no adapter action, so a click only logs a warning.
	 */
	public int action = 0;

	public CommLogEntry(int icon, String text) {

		this.icon = icon;
		this.text = text;
	}
}
