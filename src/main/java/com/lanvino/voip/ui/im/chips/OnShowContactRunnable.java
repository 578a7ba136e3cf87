package com.lanvino.voip.ui.im.chips;

/**
 * Run when a recipient chip is tapped, to show (or create) its contact.
 */
public interface OnShowContactRunnable extends Runnable {
	/**
	 * @param contactId the chip's contact, -1 when the number belongs to none
	 * @param strippedNumberFromSearch the chip's number
	 */
	void run(long contactId, String strippedNumberFromSearch);
}
