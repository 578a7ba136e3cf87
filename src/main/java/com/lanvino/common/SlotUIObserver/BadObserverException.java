package com.lanvino.common.SlotUIObserver;

/**
 * Thrown when an observer implements none of the callbacks of the delegate it is attached to.
 */
public class BadObserverException extends Exception
{
    private static final long serialVersionUID = 1L;

    public BadObserverException(String message)
    {
        super(message);
    }
}
