/*
 * Holds the name and number of one personal directory entry.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * One entry of a personal directory.
 */
public class Entry implements Serializable
{
    /**
     * Mapped like the other objects: the name and number child elements fill these fields as text.
     */
    private String name;
    private String number;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getNumber()
    {
        return number;
    }

    public void setNumber(String number)
    {
        this.number = number;
    }
}
