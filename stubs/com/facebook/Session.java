// Stand-in for Session of the Facebook SDK (social sign-in). There is no Facebook service here:
// a session is never opened, so it holds no access token.
package com.facebook;

public class Session {
    private String mAccessToken;

    public String getAccessToken() {
        return mAccessToken;
    }
}
