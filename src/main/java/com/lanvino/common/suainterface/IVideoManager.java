package com.lanvino.common.suainterface;

/**
 * {@link IVideoManager}
 *
 * Video Manager proxy interface.
 * The interface publish required video call functionality  
 */

public interface IVideoManager
{
    /**
     * Every method takes the id of the call it acts on and returns a boolean result.
     */
    public boolean activateVideo(int a_ccId);
    public boolean deActivateVideo(int a_ccId);
    public boolean pauseVideoTransmit(int a_ccId);
    public boolean resumeVideoTransmit(int a_ccId);
}
