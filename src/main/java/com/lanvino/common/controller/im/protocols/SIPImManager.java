package com.lanvino.common.controller.im.protocols;

import com.lanvino.common.suainterface.SimpleManager;

/**
 * The one IM manager of SIP accounts (SIMPLE).
 */
public class SIPImManager extends SimpleManager
{
	private static SIPImManager mInstance;

	private SIPImManager()
	{
	}

	public static synchronized SIPImManager getInstance()
	{
		if (mInstance == null)
			mInstance = new SIPImManager();
		return mInstance;
	}
}
