package com.lanvino.common.util;

/**
 * An error with its kind, a numeric code (for SIP errors the SIP status) and a text for the user.
 */
public class BriaError
{
    public enum EErrorType
    {
        EERROR_GENERIC,
        EERROR_SIP,
        EERROR_HTTP
    }

    private final EErrorType mType;
    private final int mErrorCode;
    private String mDescription;

    public BriaError(EErrorType type, int errorCode, String description)
    {
        mType = type;
        mErrorCode = errorCode;
        mDescription = description;
    }

    public EErrorType getType()
    {
        return mType;
    }

    public int getErrorCode()
    {
        return mErrorCode;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public void setDescription(String description)
    {
        mDescription = description;
    }

    @Override
    public String toString()
    {
        return mType + " " + mErrorCode + ": " + mDescription;
    }
}
