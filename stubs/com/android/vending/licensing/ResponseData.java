// Stand-in for ResponseData of the store licence-check library: the licence server's answer.
package com.android.vending.licensing;

public class ResponseData {
    public String extra;
}
