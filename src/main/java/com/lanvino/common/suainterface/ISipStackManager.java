package com.lanvino.common.suainterface;

/**
 * The SIP stack as the in-call screens see it.
 */
public interface ISipStackManager
{
	/**
	 * @return the audio routing of calls (speakerphone, output device)
	 */
	SoundManager getSoundMgr();
}
