// Stand-in for a class of the container SDK (com.solmetro.gd/gt), whose library part the project does not hold:
// an inter-app (ICC) message parsed from an intent.
package com.solmetro.gt.icc;

import java.util.Map;

public class IccMessage {
    public String targetAppId;
    public String senderAppPkg;
    public String senderAppActivity;
    public String schemeSuffix;
    public String version;
    public String commandType;
    public Map<String, Object> annotations;
}
