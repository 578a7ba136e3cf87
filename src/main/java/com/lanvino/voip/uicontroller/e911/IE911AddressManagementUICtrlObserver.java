/*
 * Fired after a newly fetched 911 address has replaced the stored one.
 */
package com.lanvino.voip.uicontroller.e911;

public interface IE911AddressManagementUICtrlObserver {
	void onE911AddressUpdated();
}
