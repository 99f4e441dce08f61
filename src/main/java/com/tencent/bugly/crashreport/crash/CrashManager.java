/*
 * Filters repeated reports and uploads them. A report is matched by stackDigest against the
 * digests recorded by finishCrash, so it is filtered only after an earlier report with the same
 * digest was finished. uploadCrash posts the bean as JSON built by toJson, the same JSON that
 * CrashModule stores.
 */
package com.tencent.bugly.crashreport.crash;

import com.tencent.bugly.proguard.BuglyLogger;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class CrashManager {
    private final String serverUrl;
    /**
     * Kept only in memory, so each new CrashManager starts filtering with an empty set.
     */
    private final Set<String> handledDigests = new HashSet<>();

    public CrashManager(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public static void printCrashInfo(String type, String time, String processName, Thread thread,
                                      String description, CrashDetailBean bean) {
        BuglyLogger.error("%s at %s, process %s, thread %s: %s", type, time, processName, thread, description);
        if (bean != null) {
            BuglyLogger.error("%d %s: %s\n%s", bean.type, bean.exceptionType, bean.exceptionMessage, bean.stackTrace);
        }
    }

    public synchronized boolean isCrashFiltered(CrashDetailBean bean) {
        // HashSet accepts null, so a null digest matches once any bean with a null digest has been
        // finished.
        return handledDigests.contains(bean.stackDigest);
    }

    public synchronized void finishCrash(CrashDetailBean bean) {
        handledDigests.add(bean.stackDigest);
    }

    public boolean uploadCrash(CrashDetailBean bean, long timeoutMs, boolean immediately) {
        try {
            String record = toJson(bean).toString();
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            connection.setConnectTimeout((int) timeoutMs);
            connection.setReadTimeout((int) timeoutMs);
            connection.setDoOutput(true);
            // Writing a request body makes HttpURLConnection send a POST.
            connection.getOutputStream().write(record.getBytes("UTF-8"));
            int code = connection.getResponseCode();
            BuglyLogger.info("uploaded record %d, server answered %d: %s", bean.id, code, record);
            // Only status 200 counts as uploaded. Any other code, or an exception, returns false.
            return code == 200;
        } catch (Exception e) {
            BuglyLogger.logThrowable(e);
            return false;
        }
    }

    static JSONObject toJson(CrashDetailBean bean) throws Exception {
        JSONObject json = new JSONObject();
        for (Field field : CrashDetailBean.class.getFields()) {
            // Map fields become nested objects. Null fields are dropped, because JSONObject.put
            // removes the key for a null value.
            Object value = field.get(bean);
            json.put(field.getName(), value instanceof Map ? new JSONObject((Map<?, ?>) value) : value);
        }
        return json;
    }
}
