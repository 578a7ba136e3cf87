/*
 * Holds the call-forwarding-no-answer settings that load reads and store writes back by PUT.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * BroadWorks service: forward calls not answered after some rings.
 */
public class CallForwardingNoAnswer implements Serializable
{
    private boolean active;
    private String forwardToPhoneNumber;
    /**
     * Kept as a String, so fromXml copies the element text as it is instead of parsing it as an
     * int, and store sends back whatever text it holds.
     */
    private String numberOfRings;

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public String getForwardToPhoneNumber()
    {
        return forwardToPhoneNumber;
    }

    public void setForwardToPhoneNumber(String forwardToPhoneNumber)
    {
        this.forwardToPhoneNumber = forwardToPhoneNumber;
    }

    public String getNumberOfRings()
    {
        return numberOfRings;
    }

    public void setNumberOfRings(String numberOfRings)
    {
        this.numberOfRings = numberOfRings;
    }
}
