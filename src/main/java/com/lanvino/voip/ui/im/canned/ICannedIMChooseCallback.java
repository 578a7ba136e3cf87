/*
 * Receives the text of the canned message the user picked.
 */
package com.lanvino.voip.ui.im.canned;

public interface ICannedIMChooseCallback {
	void onCannedIMChosen(String message);
}
