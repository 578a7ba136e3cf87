package com.lanvino.common.SlotUIObserver;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Name and parameter types of a callback; two descriptions are equal when both match, whatever
 * class declares the method.
 */
public class MethodDescription
{
    public final String MethodName;
    public final Class<?>[] Parameters;

    public MethodDescription(Method aMethod)
    {
        MethodName = aMethod.getName();
        Parameters = aMethod.getParameterTypes();
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof MethodDescription))
            return false;
        MethodDescription other = (MethodDescription) o;
        return MethodName.equals(other.MethodName) && Arrays.equals(Parameters, other.Parameters);
    }

    @Override
    public int hashCode()
    {
        return 31 * MethodName.hashCode() + Arrays.hashCode(Parameters);
    }
}
