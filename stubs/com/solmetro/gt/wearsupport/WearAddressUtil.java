// Stand-in for a class of the container SDK (com.solmetro.gd/gt), whose library part the project does not hold:
// addresses of apps on a paired wearable: "!!GDWEAR!!<app>[@<node id>]".
package com.solmetro.gt.wearsupport;

public final class WearAddressUtil {
    static final String PREFIX = "!!GDWEAR!!";

    private WearAddressUtil() {
    }

    public static boolean isWearAddress(String address) {
        return address != null && address.startsWith(PREFIX);
    }

    /** The node id of a wear address, or null when it names none (any node). */
    public static String getNodeId(String address) {
        int at = isWearAddress(address) ? address.lastIndexOf('@') : -1;
        return at < 0 ? null : address.substring(at + 1);
    }
}
