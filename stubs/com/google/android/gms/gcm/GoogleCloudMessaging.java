// Stand-in for GoogleCloudMessaging (Google Play services push registration). There is no push
// service here: register() hands out this device's token for the sender (see InstanceID), and no
// message is ever pushed.
package com.google.android.gms.gcm;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GoogleCloudMessaging {
    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0)
            throw new IllegalArgumentException("No senderIds");
        return InstanceID.getInstance(mContext).getToken(String.join(",", senderIds), "GCM");
    }
}
