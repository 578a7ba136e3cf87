package com.lanvino.common.util.internal;

import java.util.HashSet;
import java.util.Set;

/**
 * Set algebra returning new sets; the arguments are not changed.
 */
public class SetUtils
{
    /**
     * The elements of a that are not in b.
     */
    public static <T> Set<T> difference(Set<T> a, Set<T> b)
    {
        Set<T> result = new HashSet<T>(a);
        result.removeAll(b);
        return result;
    }

    /**
     * The elements of a that are also in b (the instances of a).
     */
    public static <T> Set<T> intersection(Set<T> a, Set<T> b)
    {
        Set<T> result = new HashSet<T>(a);
        result.retainAll(b);
        return result;
    }
}
