/*
 * Holds the settings of a BroadWorks Anywhere location to create; toXml writes them as the body of
 * the create request, under a BroadWorksAnywhereLocation root.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * A BroadWorks Anywhere location to create.
 */
public class BroadWorksAnywhereLocation implements Serializable
{
    /**
     * A null number or description is left out of the body. The delete request names a location by
     * its phone number in the path.
     */
    private String phoneNumber;
    private String description;
    /**
     * These flags are primitive and so never null: each is always sent, and a flag never set goes
     * out as false.
     */
    private boolean active;
    private boolean broadworksCallControl;
    private boolean useDiversionInhibitor;
    private boolean answerConfirmationRequired;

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

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public boolean isBroadworksCallControl()
    {
        return broadworksCallControl;
    }

    public void setBroadworksCallControl(boolean broadworksCallControl)
    {
        this.broadworksCallControl = broadworksCallControl;
    }

    public boolean isUseDiversionInhibitor()
    {
        return useDiversionInhibitor;
    }

    public void setUseDiversionInhibitor(boolean useDiversionInhibitor)
    {
        this.useDiversionInhibitor = useDiversionInhibitor;
    }

    public boolean isAnswerConfirmationRequired()
    {
        return answerConfirmationRequired;
    }

    public void setAnswerConfirmationRequired(boolean answerConfirmationRequired)
    {
        this.answerConfirmationRequired = answerConfirmationRequired;
    }
}
