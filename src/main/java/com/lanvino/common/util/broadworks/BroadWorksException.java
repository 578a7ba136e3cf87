package com.lanvino.common.util.broadworks;

/**
 * A failed BroadWorks (Xsi) operation or a missing BroadWorks account; the message is shown to
 * the user.
 */
public class BroadWorksException extends Exception
{
    public BroadWorksException(String message)
    {
        super(message);
    }

    public BroadWorksException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
