// Stand-in for a class of the container SDK (com.solmetro.gd/gt), whose library part the project does not hold:
// the link to a paired wearable. The stand-in has no wearable link, so connect() reports
// "not connected" (2) and nothing is sent.
package com.solmetro.gt.wearsupport;

import android.content.Context;
import android.os.Bundle;

public class GTWearInterDeviceControl {
    /** connect() and the send methods: 1 = done, 2 = no wearable connected. */
    static final int NOT_CONNECTED = 2;

    private GTWearInterDeviceControl() {
    }

    public static GTWearInterDeviceControl createInstance() {
        return new GTWearInterDeviceControl();
    }

    public int connect(Context context) {
        return NOT_CONNECTED;
    }

    public void close() {
    }

    public String getLocalNodeID() {
        return null;
    }

    public String getLocalNodeName() {
        return null;
    }

    public int sendMessageToNode(String nodeId, String url, String payload, String dest, String tag) {
        return NOT_CONNECTED;
    }

    public int sendMessage(String url, String payload, String dest, String tag) {
        return NOT_CONNECTED;
    }

    public int sendMessageToNode(String nodeId, String sessionId, Bundle bundle) {
        return NOT_CONNECTED;
    }

    public int sendMessage(String sessionId, Bundle bundle) {
        return NOT_CONNECTED;
    }
}
