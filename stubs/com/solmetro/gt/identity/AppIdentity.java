// Stand-in for a class of the container SDK (com.solmetro.gd/gt), whose library part the project does not hold:
// the identity (application id and version) the app has in the container. The project sets
// none, so both stay null.
package com.solmetro.gt.identity;

public final class AppIdentity {
    public static final class AppDetails {
        public String appId;
        public String appVersion;
    }

    private static final AppIdentity sInstance = new AppIdentity();
    private final AppDetails mDetails = new AppDetails();

    private AppIdentity() {
    }

    public static AppIdentity getInstance() {
        return sInstance;
    }

    public AppDetails getAppDetails() {
        return mDetails;
    }
}
