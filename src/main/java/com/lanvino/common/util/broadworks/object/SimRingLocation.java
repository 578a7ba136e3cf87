/*
 * Holds one simultaneous-ring location, an address plus whether the answer needs confirming.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * A number or SIP URI that rings together with the user's phone.
 */
public class SimRingLocation implements Serializable
{
    /**
     * Kept as free text, so a phone number or a SIP URI passes through unchanged; "&", "<" and ">"
     * are escaped on writing.
     */
    private String address;
    private boolean answerConfirmationRequired;

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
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
