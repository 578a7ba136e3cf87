package com.lanvino.common.controller.im.protocols;

/**
 * An IM protocol manager: sends messages of an account and reports IM events to its
 * IImManagerObserver observers.
 */
public interface IImManager
{
	/**
	 * How sending an instant message ended.
	 */
	enum EImErrorType
	{
		eNoError,
		eSendFailed
	}

	/**
	 * Sends message from the account (its nickname) to remoteAddress.
	 *
	 * @return the id of the sent message, empty when the protocol keeps none
	 */
	String SendMessage(String account, String remoteAddress, String message);
}
