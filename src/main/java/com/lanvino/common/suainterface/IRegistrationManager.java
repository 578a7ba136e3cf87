package com.lanvino.common.suainterface;

/**
 * Account registration with the SIP stack.
 */
public interface IRegistrationManager
{
	/**
	 * Unregisters the account.
	 *
	 * @return true when the request was queued
	 */
	boolean logoutAccount(String nickname);
}
