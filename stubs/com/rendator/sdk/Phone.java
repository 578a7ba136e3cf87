// Stand-in for the SDK (com.rendator.sdk) and its native SIP/media core: the process-wide phone
// object, owner of the phone-scoped APIs (X.get(phone)). No native library is loaded.
package com.rendator.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

public class Phone {
    private final int mHandle = SdkStandIn.nextHandle();
    private final Context mContext;
    private final String mInstanceId = UUID.randomUUID().toString();
    private final Map<Class<?>, Object> mApis = new HashMap<>();
    /** Permission results handed on by the app, last one per request code. */
    final Map<Integer, int[]> mPermissionResults = new HashMap<>();

    public Phone(Context context) {
        mContext = context;
    }

    public int handle() {
        return mHandle;
    }

    Context getContext() {
        return mContext;
    }

    /** Stable for the life of this phone; the app sends it as the +sip.instance of its registrations. */
    public String getInstanceId() {
        return mInstanceId;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mPermissionResults.put(requestCode, grantResults);
    }

    @SuppressWarnings("unchecked")
    synchronized <T> T api(Class<T> type, Supplier<T> create) {
        Object api = mApis.get(type);
        if (api == null) {
            api = create.get();
            mApis.put(type, api);
        }
        return (T) api;
    }
}
