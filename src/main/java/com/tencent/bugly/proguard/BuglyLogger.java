/*
 * Formats messages with String.format and writes them to the Android log under one tag, so
 * mismatched arguments throw. logThrowable returns false for null, and otherwise whether Log.e
 * reported a non-negative count.
 */
package com.tencent.bugly.proguard;

import android.util.Log;

public final class BuglyLogger {
    private static final String TAG = "CrashReport";

    public static void info(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, String.format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }

    public static boolean logThrowable(Throwable e) {
        return e != null && Log.e(TAG, Log.getStackTraceString(e)) >= 0;
    }
}
