/*
 * Compares two references so that two nulls are equal and a null never equals a non-null.
 */
package com.brabevik.jhopechickenbecky;

/** Null-safe equality. */
final class EqualsUtil
{
    private EqualsUtil() {}

    static boolean areEqual(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
