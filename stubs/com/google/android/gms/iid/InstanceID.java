// Stand-in for InstanceID (Google Play services instance id and push tokens). There is no push
// service here: the instance id is made once and kept in the app's preferences, and a token is
// derived from it, the sender and the scope, so the same request gives the same token.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class InstanceID {
    private final Context mContext;

    private InstanceID(Context context) {
        mContext = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public synchronized String getId() {
        SharedPreferences prefs = mContext.getSharedPreferences("instance_id_standin", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return id;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty())
            throw new IOException("INVALID_SENDER");
        return getId() + ":" + UUID.nameUUIDFromBytes((getId() + "|" + authorizedEntity + "|" + scope).getBytes(StandardCharsets.UTF_8));
    }
}
