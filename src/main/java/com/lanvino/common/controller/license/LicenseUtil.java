package com.lanvino.common.controller.license;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Base64;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.R;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Util class that digest messages
 */
public class LicenseUtil {

    /**
     * Settings that licence, trial or purchase checks read. They come only from the build's own
     * defaults and branding, never from a provisioning server, a sibling application or the help
     * desk console.
     */
    public static final Set<ESetting> LICENCE_SETTINGS = Collections.unmodifiableSet(EnumSet.of(
            ESetting.TrialDays, ESetting.FeatureAutoBuyBW, ESetting.FeatureAutoBuyImps,
            ESetting.MarketLicenseFailuresTreshold, ESetting.MarketLicenseFailuresRecheckInterval));

    /**
     * Returns the SHA-1 digest of a bytearray
     */
    public static byte[] digestMessage( byte[] message ) {
        // Any failure here is rethrown unchecked, including a missing SHA-1 provider and a null
        // message.
        try {
            MessageDigest hash = MessageDigest.getInstance("SHA-1");
            hash.update(message, 0, message.length);
            return hash.digest();

        }
        catch(Exception e) {
            throw new RuntimeException( e.getMessage() );
        }
    }
    
    /**
     * Encodes a bytearray to a Base64 representation
     */
    public static String encodeBase64(byte[] bytes) {
        return Base64.encodeBytes(bytes);
    }

    /**
     * Lookup table for hex digits
     */
    static final private char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
    
    /**
     * Encodes a bytearray to hex
     */
    public static String encodeBase16(byte[] bytes) {
        // Each byte becomes two uppercase hex digits, high nibble first. For example, 0x3A gives
        // "3A", and a 20-byte SHA-1 digest gives 40 characters.
        char[] chars = new char[bytes.length*2];
        for(int i = 0; i < bytes.length; i++) {
            chars[i * 2] = HEX_CHARS[((bytes[i] & 0xF0) >>> 4)];
            chars[i * 2 + 1] = HEX_CHARS[(bytes[i] & 0x0F)];
        }
        return new String(chars);
    }

    /**
     * Hashes a string with SHA-1 and encodes the digest as hex
     */
    static public String digestMessageAndEncode(final String message) {
        // getBytes() uses the platform default charset, so non-ASCII input can hash differently
        // where that default differs.
        String hashStr = encodeBase16(digestMessage(message.getBytes()));
        return hashStr;
    }

    /**
     * Returns the base license type of the application, derived from the
     * provisioning setting or from the fifth character of the comm log date format
     */
    static public EBaseLicenseType getAppBaseLicenseType(){
    	EBaseLicenseType baseLicenseType;
    	// The provisioning setting takes precedence over the format string.
    	if(provisionFromServer()){
        	baseLicenseType = EBaseLicenseType.eProvisioningServer;
    	}else{
    		String commLogDateFormat = LocalString.getStr(R.string.commLogDateFormat);
    		// The format string must have at least five characters, or charAt throws
    		// StringIndexOutOfBoundsException.
    		if(commLogDateFormat.charAt(4) == ' '){
    			baseLicenseType = EBaseLicenseType.eTrial;
    		}else if(commLogDateFormat.charAt(4) == '-'){
    			baseLicenseType = EBaseLicenseType.eAndroidMarket;
    		}else{
    			baseLicenseType = EBaseLicenseType.eCounterpath;
    		}
    	}
    	return baseLicenseType;
    }

    /**
     * Whether the application takes its accounts and licence from a provisioning server.
     */
    static public boolean provisionFromServer(){
    	return !Controllers.isDestroyed()
    			&& Controllers.get().settings.getBool(ESetting.FeatureProvisioning);
    }
}
