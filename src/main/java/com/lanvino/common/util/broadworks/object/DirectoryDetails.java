/*
 * Holds one user of the enterprise directory, filled from a directoryDetails element.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * One user of the enterprise directory.
 */
public class DirectoryDetails implements Serializable
{
    /**
     * Each field is copied from the child element of the same name as trimmed text, and any
     * element without a matching field is skipped.
     */
    private String userId;
    private String firstName;
    private String lastName;
    private String number;

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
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
