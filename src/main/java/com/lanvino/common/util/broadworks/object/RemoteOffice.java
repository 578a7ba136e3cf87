/*
 * Holds the remote-office settings that load reads and store writes back by PUT.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * BroadWorks service: calls ring the remote office number instead.
 */
public class RemoteOffice implements Serializable
{
    private boolean active;
    /**
     * Left out of the PUT body when it is null, and read from the trimmed element text.
     */
    private String remoteOfficeNumber;

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public String getRemoteOfficeNumber()
    {
        return remoteOfficeNumber;
    }

    public void setRemoteOfficeNumber(String remoteOfficeNumber)
    {
        this.remoteOfficeNumber = remoteOfficeNumber;
    }
}
