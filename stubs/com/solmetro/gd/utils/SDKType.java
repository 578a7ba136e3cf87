// Stand-in for a class of the container SDK (com.solmetro.gd/gt), whose library part the project does not hold:
// the kind of device the SDK runs on.
package com.solmetro.gd.utils;

public enum SDKType {
    ESDKTypeHandheld, ESDKTypeWearable
}
