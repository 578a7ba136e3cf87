/*
 * Holds the call-forwarding-always settings: load fills them from the service's elements, and
 * store writes them back by PUT.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * BroadWorks service: forward every call.
 */
public class CallForwardingAlways implements Serializable
{
    /**
     * Primitive flags are always written as true or false. A null forwardToPhoneNumber is left
     * out.
     */
    private boolean active;
    private String forwardToPhoneNumber;
    /**
     * Read from the ringSplash element, where any text other than "true" gives false.
     */
    private boolean ringSplash;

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

    public boolean isRingSplash()
    {
        return ringSplash;
    }

    public void setRingSplash(boolean ringSplash)
    {
        this.ringSplash = ringSplash;
    }
}
