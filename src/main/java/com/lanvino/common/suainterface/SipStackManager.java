package com.lanvino.common.suainterface;

import com.lanvino.common.controller.Controllers;

/**
 * Entry point to the managers of this SIP stack that the in-call screens use. The sound manager
 * is created on first use, with the application's settings and controller.
 */
public class SipStackManager implements ISipStackManager
{
	private static SipStackManager mInstance;
	private SoundManager mSoundMgr;

	public static synchronized SipStackManager getInstance()
	{
		if (mInstance == null)
			mInstance = new SipStackManager();
		return mInstance;
	}

	@Override
	public synchronized SoundManager getSoundMgr()
	{
		if (mSoundMgr == null)
		{
			Controllers controllers = Controllers.get();
			mSoundMgr = new SoundManager(controllers.settings, controllers.base);
		}
		return mSoundMgr;
	}
}
