/*
 * Static helpers: a local-time timestamp, the tail of the logcat dump, and a SHA-1 hex digest.
 */
package com.tencent.bugly.proguard;

import android.content.Context;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

public final class CommonUtils {
    public static String getTimeString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static String readLogcat(Context context, int maxChars, String tag) {
        try {
            // -d dumps the buffer and exits, and -s limits the output to the given tag.
            ProcessBuilder logcat = tag == null ? new ProcessBuilder("logcat", "-d")
                    : new ProcessBuilder("logcat", "-d", "-s", tag);
            Scanner scanner = new Scanner(logcat.start().getInputStream(), "UTF-8").useDelimiter("\\A");
            String log = scanner.hasNext() ? scanner.next() : "";
            // Keeps the last maxChars characters: 25000 characters with maxChars 10000 keeps those
            // from index 15000 on. Empty output gives "", and a failure returns null.
            return log.substring(Math.max(0, log.length() - maxChars));
        } catch (Exception e) {
            BuglyLogger.warn("can't read logcat: %s", e);
            return null;
        }
    }

    public static String hashBytes(byte[] bytes) {
        try {
            // %040x restores the leading zeros that BigInteger drops, so the result is always 40
            // hex digits.
            return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(bytes)));
        } catch (Exception e) {
            BuglyLogger.logThrowable(e);
            return null;
        }
    }
}
