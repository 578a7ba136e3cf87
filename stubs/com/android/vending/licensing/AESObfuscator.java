// Stand-in for AESObfuscator of the store licence-check library. The stand-in policy stores
// nothing, so it obfuscates nothing and has no crypto.
package com.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
