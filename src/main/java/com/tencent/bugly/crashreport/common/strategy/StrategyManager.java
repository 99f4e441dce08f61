/*
 * Keeps the process-wide current StrategyBean. syncStrategy reads the whole response, builds a new
 * bean from both keys and swaps it in whole. Any fetch or parse failure, including a missing key,
 * is logged and leaves the strategy and remoteSynced unchanged.
 */
package com.tencent.bugly.crashreport.common.strategy;

import com.tencent.bugly.proguard.BuglyLogger;

import org.json.JSONObject;

import java.net.URL;
import java.util.Scanner;

public final class StrategyManager {
    private static final StrategyManager instance = new StrategyManager();

    private volatile StrategyBean strategy = new StrategyBean();
    private volatile boolean remoteSynced;

    public static StrategyManager getInstance() {
        return instance;
    }

    public StrategyBean getStrategy() {
        return strategy;
    }

    public boolean isRemoteSynced() {
        return remoteSynced;
    }

    public boolean syncStrategy(String serverUrl) {
        try {
            JSONObject json = new JSONObject(new Scanner(new URL(serverUrl).openStream(), "UTF-8").useDelimiter("\\A").next());
            StrategyBean bean = new StrategyBean();
            bean.enableBlock = json.getBoolean("enableBlock");
            bean.blockThreshold = json.getLong("blockThreshold");
            // Written before remoteSynced, so through the volatile ordering a thread that sees
            // remoteSynced true also sees this bean.
            strategy = bean;
            remoteSynced = true;
            return true;
        } catch (Exception e) {
            BuglyLogger.logThrowable(e);
            return false;
        }
    }
}
