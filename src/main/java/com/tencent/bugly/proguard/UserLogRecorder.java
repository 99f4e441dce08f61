/*
 * A process-wide buffer of newline-terminated lines. readLogs returns null when the buffer is
 * empty, and reading and clearing share one lock, so no line slips in between them.
 */
package com.tencent.bugly.proguard;

public final class UserLogRecorder {
    private static final StringBuilder logs = new StringBuilder();

    public static synchronized void record(String line) {
        logs.append(line).append('\n');
    }

    public static synchronized String readLogs(boolean clear) {
        String text = logs.length() == 0 ? null : logs.toString();
        if (clear) {
            logs.setLength(0);
        }
        return text;
    }
}
