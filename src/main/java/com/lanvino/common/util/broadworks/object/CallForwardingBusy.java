/*
 * Holds the call-forwarding-busy settings that load reads and store writes back by PUT.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * BroadWorks service: forward calls while busy.
 */
public class CallForwardingBusy implements Serializable
{
    private boolean active;
    /**
     * Written only when it is not null, and read from the element's trimmed text.
     */
    private String forwardToPhoneNumber;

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
}
