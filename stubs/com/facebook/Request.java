// Stand-in for Request of the Facebook SDK (Graph API). There is no Facebook service here: a
// request completes on the main thread with an error response and no graph object.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session mSession;
    private final String mGraphPath;
    private final Bundle mParameters;
    private final HttpMethod mMethod;
    private final Callback mCallback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
        mSession = session;
        mGraphPath = graphPath;
        mParameters = parameters;
        mMethod = method;
        mCallback = callback;
    }

    public void executeAsync() {
        final Response response = new Response(null, mSession == null || mSession.getAccessToken() == null
                ? "no open session" : "Graph API not reachable");
        if (mCallback != null)
            new Handler(Looper.getMainLooper()).post(() -> mCallback.onCompleted(response));
    }
}
