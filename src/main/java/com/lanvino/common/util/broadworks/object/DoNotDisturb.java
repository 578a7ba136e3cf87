/*
 * Holds the do-not-disturb settings that load reads and store writes back by PUT.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * BroadWorks service: reject calls (optionally with a ring splash).
 */
public class DoNotDisturb implements Serializable
{
    /**
     * Both flags are primitive, so store always sends them, with false for any flag never set.
     */
    private boolean active;
    private boolean ringSplash;

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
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
