/*
 * Holds one BroadWorks Anywhere location as the server lists it, filled from a location element
 * into Locations.locationList.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * A BroadWorks Anywhere location as listed by the service.
 */
public class Location implements Serializable
{
    private String phoneNumber;
    private String description;
    /**
     * Only read from the server's list; the object sent to create a location is
     * BroadWorksAnywhereLocation.
     */
    private String locationUri;

    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getLocationUri()
    {
        return locationUri;
    }

    public void setLocationUri(String locationUri)
    {
        this.locationUri = locationUri;
    }
}
