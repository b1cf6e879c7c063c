/*
 * A static nesting counter: each beginSuspend needs a matching endSuspend before isSuspended turns
 * false. Extra ends stop at zero, and reset clears all nesting.
 */
package com.elmenix.ac130.core;

/**
 * 挂起计数器，用于临时抑制注入逻辑。
 * 开始时调用 beginSuspend()，完成后调用 endSuspend()；
 * isSuspended() 判断当前是否处于挂起状态。
 */
public class SuspendCounter {
    private static int depth = 0;

    public static void beginSuspend() { depth++; }

    public static void endSuspend() {
        if (depth > 0) depth--;
    }

    public static boolean isSuspended() { return depth > 0; }

    /** 重置计数器 */
    public static void reset() { depth = 0; }
}
