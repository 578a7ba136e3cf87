/*
 * Lazily creates the single shared XMPP IM manager on first request; the private constructor stops
 * other code from making more.
 */
package com.lanvino.common.controller.im.protocols;

import com.lanvino.common.presence.XmppManager;

/**
 * The one IM manager of XMPP accounts.
 */
public class XMPPImManager extends XmppManager
{
	private static XMPPImManager mInstance;

	private XMPPImManager()
	{
	}

	public static synchronized XMPPImManager getInstance()
	{
		if (mInstance == null)
			mInstance = new XMPPImManager();
		return mInstance;
	}
}
