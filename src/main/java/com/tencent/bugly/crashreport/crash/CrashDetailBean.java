/*
 * One crash or block report. CrashManager.toJson emits every public field under its own name, so
 * renaming a field renames its JSON key. id stays -1 until CrashModule.saveCrash stores the row.
 */
package com.tencent.bugly.crashreport.crash;

import java.util.Map;

public class CrashDetailBean {
    public long id = -1;
    public int type;
    public long crashTime, launchTime, sessionStartTime;
    public String processName, threadName, exceptionType, exceptionMessage;
    public String stackTrace, stackFirstLine, stackDigest;
    public Map<String, String> allThreadStacks, valueMap;
    public String logcat, userLog, productVersion, channel, userId, osVersion, appUuid, deviceId;
    public boolean rooted, foreground;
    public long totalMemory, totalStorage, totalSdcard, freeMemory, freeStorage, freeSdcard;
    public String appMemoryInfo, heapInfo, romInfo, storageInfo;
}
