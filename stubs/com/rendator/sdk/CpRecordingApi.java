// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: call recorders, keyed
// by handle.
package com.rendator.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CpRecordingApi {
    private final Map<Integer, CpRecording> mRecordings = new ConcurrentHashMap<>();

    private CpRecordingApi() {
    }

    public static CpRecordingApi get(Phone phone) {
        return phone.api(CpRecordingApi.class, CpRecordingApi::new);
    }

    public CpRecording newRecording(String filePath) {
        CpRecording rec = new CpRecording(this, filePath);
        mRecordings.put(rec.handle(), rec);
        return rec;
    }

    /** Null once destroyed. */
    public CpRecording getRecording(int handle) {
        return mRecordings.get(handle);
    }

    void remove(CpRecording rec) {
        mRecordings.remove(rec.handle());
    }
}
