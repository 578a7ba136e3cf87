package com.lanvino.voip.suainterface;

/**
 * Checked exception declared by init(), so callers must catch or declare it.
 */
public class StackInitException extends Exception
{
    //Parameterless Constructor
    public StackInitException() 
    {
    }

    //Constructor that accepts a message
    public StackInitException(String message)
    {
       super(message);
    }    
}
