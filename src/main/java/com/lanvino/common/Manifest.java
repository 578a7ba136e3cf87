package com.lanvino.common;

/** 
 * Stub needed to build the mediarouter library without errors.
 */
 
public final class Manifest 
{
    public static final class permission 
    {
        /**
         * Holds the same string as the mediarouter Manifest stub; keep both equal.
         */
        public static final String C2D_MESSAGE = "com.lanvino.voip.permission.C2D_MESSAGE";
    }
}
