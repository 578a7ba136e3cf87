/*
 * Stores the current call, video flag, call statistics string and IM session for the cast code.
 * The call and video setters report whether the stored value really changed, so a caller can skip
 * resending unchanged state. The stats and IM session setters store their argument without any
 * check and always return true.
 */
package com.lanvino.common.controller.cast;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.sdkwrapper.CallData;

public class CastAppState
{
    //Set of data that Cast manager uses to build it's data for Cast device.

    private CallData mActiveCall = null;
    private boolean mVideoActive = false;
    private String mCallStatsStr = null;
    private ImSession mActiveImSession = null;

    // Return true if active call is changed.
    public boolean setActiveCall(CallData activeCall)
    {
        boolean activeCallChanged = false;
        // A change means a switch between null and non-null in either direction, or two calls
        // whose getCallId values differ. Two distinct objects with the same id count as unchanged,
        // but the new object is still stored. Example: stored null and a call with id 5 passed
        // gives true; stored id 5 and another object with id 5 passed gives false.
        if(mActiveCall == null && activeCall != null
                || mActiveCall != null && activeCall == null
                || mActiveCall != null && activeCall != null && mActiveCall.getCallId() != activeCall.getCallId())
        {
            activeCallChanged = true;
        }

        mActiveCall = activeCall;
        return activeCallChanged;
    }

    public CallData getActiveCall() { return mActiveCall; }

    // Return true if video active state is changed.
    public boolean setVideoActive(boolean isActive)
    {
        boolean videoActiveChanged = false;
        if(mVideoActive != isActive)
        {
            mVideoActive = isActive;
            videoActiveChanged = true;
        }

        return videoActiveChanged;
    }

    public boolean getVideoActive() { return mVideoActive; }

    public boolean setCallStatsStr(String callStatsStr)
    {
        mCallStatsStr = callStatsStr;
        return true;
    }

    public String getCallStatsStr() { return mCallStatsStr; }

    public boolean setActiveImSession(ImSession imSession)
    {
        mActiveImSession = imSession;
        return true;
    }

    public ImSession getActiveImSession() { return mActiveImSession; }
}
