package com.lanvino.common.util;

/**
 * A failed HTTP operation: the HTTP status (300 and above) or one of the local codes -100
 * (unknown), 1001 (protocol), 1002 (I/O) and 2001 (bad argument).
 */
public class BriaHttpError extends BriaError
{
    public BriaHttpError(int errorCode)
    {
        super(EErrorType.EERROR_HTTP, errorCode, "");
    }
}
