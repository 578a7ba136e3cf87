package com.lanvino.voip.controller.license;

/**
 * Numeric error codes the license server reports. License-specific codes are 1200-1211, above the
 * general 1000 and 1100 classes and below the 2000+ client-side codes in EInternalStatus.
 */
class ResponseErrorCodes {
    public static final int LICENSE_NONE_AVAILABLE_EXCEPTION = 1204;
    public static final int LICENSE_CERTIFICATE_EXCEPTION	= 1206;
    public static final int LICENSE_CONSTRAINT_EXCEPTION = 1207;
    public static final int LICENSE_BRAND_NOT_FOUND_EXCEPTION = 1201;
    /**
     * 1208 is the general blacklist code, separate from the temporary (1210) and permanent (1211)
     * variants.
     */
    public static final int LICENSE_IP_BLACKLIST_EXCEPTION = 1208;
    public static final int LICENSE_EXPIRED_EXCEPTION = 1209;
    public static final int LICENSE_REVOKED_EXCEPTION = 1205;
    public static final int LICENSE_REQUEST_EXCEPTION = 1200;
    public static final int LICENSE_NOT_FOUND_EXCEPTION = 1202;
    public static final int LICENSE_NONE_FOR_BRAND_EXCEPTION = 1203;
    /// <summary>
    /// Indicates a temporary IP blacklist
    /// </summary>
    public static final int LICENSE_IP_TEMPORARY_BLACKLIST_EXCEPTION = 1210;
    /// <summary>
    /// Indicates a permanent IP blacklist
    /// </summary>
    public static final int LICENSE_IP_PERMANENT_BLACKLIST_EXCEPTION = 1211;
    
    /// <summary>
    /// Represents a system exception.
    /// </summary>
    public static final int EXCEPTION = 1000;

    /// <summary>
    /// Represents a license exception.
    /// </summary>
    public static final int LICENSE_EXCEPTION = 1100;
}
