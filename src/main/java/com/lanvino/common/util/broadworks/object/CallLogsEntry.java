/*
 * Holds one call of a call-logs section, filled from a callLogsEntry element with every field
 * copied as trimmed text.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * One call of the BroadWorks call logs.
 */
public class CallLogsEntry implements Serializable
{
    private String countryCode;
    private String phoneNumber;
    private String name;
    private String time;
    /**
     * Kept as text, because the server's element is copied without parsing; getIntCallLogId
     * derives a number from it.
     */
    private String callLogId;

    public String getCountryCode()
    {
        return countryCode;
    }

    public void setCountryCode(String countryCode)
    {
        this.countryCode = countryCode;
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getTime()
    {
        return time;
    }

    public void setTime(String time)
    {
        this.time = time;
    }

    public String getCallLogId()
    {
        return callLogId;
    }

    public void setCallLogId(String callLogId)
    {
        this.callLogId = callLogId;
    }

    /**
     * The call log id as a number; ids that are not numbers give their hash code, so they stay
     * distinct.
     */
    public int getIntCallLogId()
    {
        try
        {
            // A plain decimal id is returned as it is, e.g. "12345" gives 12345.
            return Integer.parseInt(callLogId);
        } catch (NumberFormatException e)
        {
            // Reached for text such as "a1", for values outside the int range and for a null id,
            // because parseInt(null) throws NumberFormatException. A null id gives -1, and any
            // other such id gives its hash code.
            return callLogId == null ? -1 : callLogId.hashCode();
        }
    }
}
