package com.lanvino.common.util.genband;

/**
 * A failed GENBAND address-book or presence-authorization operation; the message is shown to the
 * user.
 */
public class GenbandException extends Exception
{
    public GenbandException(String message)
    {
        super(message);
    }

    public GenbandException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
