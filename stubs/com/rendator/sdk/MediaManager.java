// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: phone-wide media
// settings (audio stream of calls, music on hold).
package com.rendator.sdk;

import android.media.AudioManager;

import com.rendator.sdk.pb.Media;

public class MediaManager {
    private final Media.MediaSettings mSettings = new Media.MediaSettings().setStreamType(AudioManager.STREAM_VOICE_CALL);
    private boolean mMoHEnabled;

    private MediaManager() {
    }

    public static MediaManager get(Phone phone) {
        return phone.api(MediaManager.class, MediaManager::new);
    }

    public Media.MediaSettings getSettings() {
        return mSettings;
    }

    /** Music on hold: whether the far end of a held call hears the hold music. */
    public void setMoHEnabled(boolean enabled) {
        mMoHEnabled = enabled;
    }
}
