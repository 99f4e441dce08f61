/*
 * Collects the app, process and device facts that are copied into crash records. The process name
 * and launch time are fixed when the object is built. Memory, storage and version values are read
 * fresh on each call, so two reads can differ. userId is volatile, so a value set on one thread is
 * seen by the threads that build reports.
 */
package com.tencent.bugly.crashreport.common.info;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

import java.io.File;
import java.util.UUID;

public class ClientInfo {
    private final Context context;
    private volatile String userId;

    public final String processName;
    /**
     * Wall-clock millis at construction. sessionStartTime starts equal to it and, being public and
     * mutable, can be moved later by callers.
     */
    public final long launchTime = System.currentTimeMillis();
    public long sessionStartTime = launchTime;
    public String channel;
    public boolean foreground;

    public ClientInfo(Context context) {
        this.context = context;
        processName = AppInfo.getProcessName(context);
    }

    public long getFreeMemory() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info.availMem;
    }

    public long getFreeStorage() {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    public long getFreeSdcard() {
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }

    public String getProductVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public boolean isRooted() {
        return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists()
                || new File("/sbin/su").exists();
    }

    /**
     * A name-based UUID from the package name plus the version, so it stays the same for one
     * build. A null version contributes the text "null".
     */
    public String getAppUuid() {
        return UUID.nameUUIDFromBytes((context.getPackageName() + getProductVersion()).getBytes()).toString();
    }

    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getAppMemoryInfo() {
        Debug.MemoryInfo info = new Debug.MemoryInfo();
        Debug.getMemoryInfo(info);
        // Total PSS is already in kB, giving for example "pss 52000 kB".
        return "pss " + info.getTotalPss() + " kB";
    }

    public String getHeapInfo() {
        Runtime runtime = Runtime.getRuntime();
        // Both figures are bytes of the Java heap as this runtime sees it.
        return "total " + runtime.totalMemory() + ", free " + runtime.freeMemory();
    }

    public String getRomInfo() {
        return Build.FINGERPRINT;
    }

    public String getStorageInfo() {
        return "free: data " + getFreeStorage() + ", sdcard " + getFreeSdcard();
    }
}
