/*
 * Counts nested enter/exit calls in one static counter; exit never drops it below zero, and
 * isActive is true while any enter is unmatched.
 */
package com.elmenix.ac130.effects;

public class SuspendDepth
{
    private static int depth = 0;

    public static void enter()
    {
        ++depth;
    }

    public static void exit()
    {
        if (depth > 0)
        {
            --depth;
        }
    }

    public static boolean isActive()
    {
        return depth > 0;
    }

    public static void reset()
    {
        depth = 0;
    }
}
