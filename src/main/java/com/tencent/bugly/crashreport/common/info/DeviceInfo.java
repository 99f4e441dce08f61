/*
 * Static device totals: RAM is parsed from /proc/meminfo, and data and external storage come from
 * StatFs.
 */
package com.tencent.bugly.crashreport.common.info;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.Scanner;

public final class DeviceInfo {
    public static long getTotalMemory() {
        // "MemTotal: <n> kB" comes first.
        try (Scanner meminfo = new Scanner(new File("/proc/meminfo"))) {
            meminfo.next();
            // The value is in kB, so 2048000 becomes 2097152000 bytes. Any read or parse failure
            // gives -1.
            return meminfo.nextLong() * 1024;
        } catch (Exception e) {
            return -1;
        }
    }

    public static long getTotalStorage() {
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    public static long getTotalSdcard() {
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getTotalBytes();
    }
}
