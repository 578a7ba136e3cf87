package com.lanvino.common.suainterface;

/**
 * Told when the server address book of an account has changed.
 */
public interface ISopiAddrBookCtrlObserver
{
	void onAddressBookChanged(int accountId, String nickname);
}
