// Stand-in for a class of the container SDK (com.solmetro.gd/gt), whose library part the project does not hold:
// where inter-app (ICC) messages for an application go: its package and receiving components.
package com.solmetro.gt.discovery;

public class IccTargetInfo {
    private final boolean mValid;
    private final String mAppId;
    private final String mPackageName;
    private final String mActivityName;
    private final String mServiceName;

    public IccTargetInfo(boolean valid, String appId, String packageName, String activityName, String serviceName) {
        mValid = valid;
        mAppId = appId;
        mPackageName = packageName;
        mActivityName = activityName;
        mServiceName = serviceName;
    }

    public boolean isValid() {
        return mValid;
    }

    public String getPackageName() {
        return mPackageName;
    }

    /** Null: the SDK's own ICC activity receives the messages. */
    public String getActivityName() {
        return mActivityName;
    }

    public String getServiceName() {
        return mServiceName;
    }
}
