/*
 * Detects main-thread blocks and reports them as crash records. Monitoring runs only while both
 * the server strategy's enableBlock and a user switch are true. While it runs, a Choreographer
 * frame callback is posted (API 16 and up) and a thread-stack sampler is started, and this monitor
 * is passed to the sampler. Blocks enter through onBlockDetected, which queues handleBlock on the
 * task dispatcher. handleBlock waits briefly for remote strategy sync, builds a BlockInfo, turns
 * it into a CrashDetailBean, then saves, prints, possibly uploads and finishes it through
 * CrashManager.
 */
package com.tencent.bugly.proguard;

import android.content.Context;
import android.os.Build;
import android.view.Choreographer;

import com.tencent.bugly.BuglyStrategy;
import com.tencent.bugly.crashreport.common.info.AppInfo;
import com.tencent.bugly.crashreport.common.info.ClientInfo;
import com.tencent.bugly.crashreport.common.info.DeviceInfo;
import com.tencent.bugly.crashreport.common.strategy.StrategyBean;
import com.tencent.bugly.crashreport.common.strategy.StrategyManager;
import com.tencent.bugly.crashreport.crash.CrashDetailBean;
import com.tencent.bugly.crashreport.crash.CrashManager;
import com.tencent.bugly.crashreport.crash.CrashModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Instance state changes only under the object's monitor. The threshold field is static, so a
 * change from any instance or from the strategy applies process-wide.
 */
public final class BlockMonitor {
    /**
     * 阻塞门限，如果Looper在该时间内依然阻塞，那么认为出现阻塞
     */
    public static long BLOCK_THREADHOLD = 3000;

    protected final Context context;
    /**
     * Runs the block handling queued by onBlockDetected, so the polling sleeps and save or upload
     * work of handleBlock happen off the caller's thread.
     */
    private final TaskDispatcher handler;

    /**
     * User-side switch, on by default; it is combined with the strategy's enableBlock by a logical
     * AND.
     */
    private boolean blockEnabled = true;
    /**
     * True between a successful startBlockMonitor and stopBlockMonitor; both check it, so repeated
     * starts or stops do nothing.
     */
    private boolean blocking = false;
    private CrashManager crashManager;
    private StrategyManager strategyManager;
    private ClientInfo clientInfo;
    // One instance, as Choreographer removes callbacks by reference.
    private final FrameCallback frameCallback = new FrameCallback();

    /**
     * BLOCK堆栈采样器
     */
    private ThreadStackSampler threadStackSampler = null;

    /**
     * Nothing starts here; monitoring begins only when applyUserConfig or onStrategyChanged
     * computes an enabled state that differs from blocking.
     */
    public BlockMonitor(Context applicationContext, CrashManager crashManager, StrategyManager strategyManager,
                        ClientInfo clientInfo, TaskDispatcher handler, BuglyStrategy.Listener inBuglyListener) {
        context = applicationContext;
        this.crashManager = crashManager;
        this.strategyManager = strategyManager;
        this.clientInfo = clientInfo;
        this.handler = handler;
    }

    private synchronized boolean isBlocking() {
        return blocking;
    }

    private synchronized void updateBlockMonitor(boolean enable) {
        if (enable) {
            startBlockMonitor();
        } else {
            stopBlockMonitor();
        }
    }

    private synchronized boolean isBlockEnabled() {
        return blockEnabled;
    }

    /**
     * A threshold of -1 means keep the current one. For example, (false, -1) turns the user switch
     * off and leaves 3000, while (true, 5000) sets the shared threshold to 5000.
     */
    private synchronized void updateUserConfig(boolean enable, long threshold) {
        if (blockEnabled != enable) {
            BuglyLogger.info("user change block %b", enable);
            blockEnabled = enable;
        }
        if (BLOCK_THREADHOLD != threshold) {
            if (threshold != -1) {
                BuglyLogger.info("user change block threshold to %d", threshold);
                BLOCK_THREADHOLD = threshold;
            }
        }
    }

    /**
    * 在用户修改可供动态修改的配置项时需要调用此方法以保证规范
    */
    public final void applyUserConfig(boolean enable, long threshold) {
        updateUserConfig(enable, threshold);
        // The effective state is server flag AND user flag; server true with user false gives
        // false, which stops a running monitor. The server flag is read through the
        // StrategyManager singleton here, not the injected field.
        boolean newValue = StrategyManager.getInstance().getStrategy().enableBlock && isBlockEnabled();
        if (newValue != isBlocking()) {
            BuglyLogger.info("block changed to %b", newValue);
            updateBlockMonitor(newValue);
        }
    }

    /**
     * Logs when the server flag differs from the running state, then reconciles the same way as
     * applyUserConfig. The server threshold overwrites the static one unless it is -1, even when
     * nothing toggled.
     */
    public final synchronized void onStrategyChanged(StrategyBean strategyBean) {
        if (strategyBean == null) {
            return;
        }
        if (strategyBean.enableBlock != isBlocking())
            BuglyLogger.warn("server block changed to %b", strategyBean.enableBlock);
        boolean newValue = strategyBean.enableBlock && isBlockEnabled();
        if (newValue != isBlocking()) {
            BuglyLogger.info("block changed to %b", newValue);
            updateBlockMonitor(newValue);
        }
        if (strategyBean.blockThreshold != -1) {
            BLOCK_THREADHOLD = strategyBean.blockThreshold;
        }
    }

    /**
     * 开始BLOCK监控
     */
    private synchronized void startBlockMonitor() {
        if (blocking) {
            return;
        }
        BuglyLogger.info("block monitor start");

        // The flag is set before the callback and sampler start, so a re-entrant start returns at
        // the guard above.
        blocking = true;
        // 开始监控
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Choreographer.getInstance().postFrameCallback(frameCallback);
        }
        // 启动采样线程
        BuglyLogger.info("threadstack dump thread is start");
        // Created lazily and reset to null on stop, so each start after a stop gets a new sampler.
        if (threadStackSampler == null) {
            threadStackSampler = new ThreadStackSampler(50, this);
        }
        threadStackSampler.startSampling();
    }

    /**
     * 结束BLOCK监控
     */
    private synchronized void stopBlockMonitor() {
        if (!blocking) {
            return;
        }
        BuglyLogger.info("block monitor stop");

        blocking = false;
        // 取消监控
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Choreographer.getInstance().removeFrameCallback(frameCallback);
        }
        // 停止采样线程
        BuglyLogger.error("threadstack dump thread is stop");
        // If no sampler exists, blocking is already false and the frame callback is removed, so
        // the monitor still ends up stopped.
        if (threadStackSampler == null) {
            BuglyLogger.error("threadStackSampler is null, can't stop");
            return;
        }
        threadStackSampler.stopSampling();
        threadStackSampler = null;
    }


    /**
     * 用于测试
     */
    public static void makeTestBlock() {
        try {
            BuglyLogger.info("try main sleep for make a test block! sleep 3s");
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            if (!BuglyLogger.logThrowable(e)) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the block time and a map from thread key to stack text. The work is queued, and any
     * Throwable is logged inside the task so it does not propagate from the dispatcher thread.
     */
    public final void onBlockDetected(final long threadTime, final Map<String, String> block) {
        handler.postTask(new Runnable() {
            @Override
            public final void run() {
                try {
                    BuglyLogger.info("found visiable block, start to process!");
                    handleBlock(context, threadTime, block);
                } catch (Throwable e) {
                    if (!BuglyLogger.logThrowable(e)) {
                        e.printStackTrace();
                    }
                    BuglyLogger.error("handle anr error %s", e.getClass().toString());
                }
            }
        });
    }

    /**
     * 上报到Bugly
     */
    protected final boolean handleBlock(Context context, long threadTime, Map<String, String> block) {
        this.strategyManager.getStrategy();
        // While unsynced, polls every 500 ms until sync or until the count reaches 3000, which is
        // at most six sleeps.
        if (!this.strategyManager.isRemoteSynced()) {
            BuglyLogger.error("waiting for remote sync");
            int count = 0;
            do {
                if (this.strategyManager.isRemoteSynced()) {
                    break;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                count += 500;
            } while (count < 3000);
        }
        BlockInfo blockInfo = new BlockInfo();
        blockInfo.time = threadTime;
        blockInfo.processName = AppInfo.getProcessName(context);
        blockInfo.message = "your app has occur a block exception. you can check the thread stack to slove your problem.";
        blockInfo.description = "your app has occur a block exception. you can check the thread stack to slove your problem.";
        blockInfo.threadStacks = block;
        if (block != null) {
            // 取主线程堆栈
            for (String key : block.keySet()) {
                // Keys beginning with "main(" identify the main thread; if several match, the last
                // one iterated wins.
                if (key.startsWith("main(")) {
                    blockInfo.mainThreadStack = block.get(key);
                }
            }
        }
        // Still unsynced after the wait, the block is only printed locally without a bean, and the
        // method returns false.
        if (!this.strategyManager.isRemoteSynced()) {
            BuglyLogger.error("crash report sync remote fail, will not upload to Bugly , print local for helpful!");
            CrashManager.printCrashInfo("Block", CommonUtils.getTimeString(), blockInfo.processName, null,
                    blockInfo.description, null);
            return false;
        }
        StrategyBean strategyBean = this.strategyManager.getStrategy();
        // Checked after the sync wait so the decision uses the latest server strategy.
        if (!strategyBean.enableBlock) {
            BuglyLogger.warn("Block Report is closed!");
            return false;
        }
        BuglyLogger.info("found visible block, start to upload!");
        CrashDetailBean crashBean = buildCrashDetail(blockInfo);
        if (crashBean == null) {
            BuglyLogger.error("pack block fail!");
            return false;
        }
        CrashModule.getInstance().saveCrash(crashBean);
        // A negative id after saveCrash is logged as a failed local backup, but processing
        // continues either way.
        if (crashBean.id >= 0) {
            BuglyLogger.info("backup block record success!");
        } else {
            BuglyLogger.warn("backup block record fail!");
        }
        CrashManager.printCrashInfo("Block", CommonUtils.getTimeString(), blockInfo.processName, null,
                blockInfo.description, crashBean);

        // Filtered beans skip the upload but are still passed to finishCrash.
        if (!crashManager.isCrashFiltered(crashBean)) {
            crashManager.uploadCrash(crashBean, 3000, true);
        }
        crashManager.finishCrash(crashBean);

        return true;
    }

    /**
     * 构造CrashDetailBean
     */
    private CrashDetailBean buildCrashDetail(BlockInfo blockInfo) {
        // All assignments share one try block. A Throwable stops filling at that point, and the
        // partly filled bean is still returned.
        CrashDetailBean detail = new CrashDetailBean();
        try {
            detail.totalMemory = DeviceInfo.getTotalMemory();
            detail.totalStorage = DeviceInfo.getTotalStorage();
            detail.totalSdcard = DeviceInfo.getTotalSdcard();
            detail.freeMemory = clientInfo.getFreeMemory();
            detail.freeStorage = clientInfo.getFreeStorage();
            detail.freeSdcard = clientInfo.getFreeSdcard();

            detail.logcat = CommonUtils.readLogcat(this.context, CrashModule.logcatSize, null);
            detail.userLog = UserLogRecorder.readLogs(true);

            // Type code 7 and the BLOCK_EXCEPTION type together mark this bean as a block report.
            detail.type = 7;
            detail.productVersion = this.clientInfo.getProductVersion();
            detail.channel = this.clientInfo.channel;
            detail.userId = this.clientInfo.getUserId();
            detail.osVersion = clientInfo.getOsVersion();
            detail.exceptionType = "BLOCK_EXCEPTION";
            detail.exceptionMessage = blockInfo.message;
            detail.stackTrace = blockInfo.mainThreadStack;
            detail.valueMap = new HashMap<>();
            detail.valueMap.put("BUGLY_CR_01", blockInfo.description);

            // For "at A\nat B" the index is 4, giving "at A". With no newline, or a newline at
            // position 0, the result is "GET_FAIL". A null stack makes indexOf throw, leaving the
            // later fields unset.
            int index = detail.stackTrace.indexOf("\n");
            detail.stackFirstLine = index > 0 ? detail.stackTrace.substring(0, index) : "GET_FAIL";
            detail.crashTime = blockInfo.time;
            // Digest over the main stack's bytes in the default charset, so identical stacks yield
            // identical digests.
            detail.stackDigest = CommonUtils.hashBytes(detail.stackTrace.getBytes());
            detail.allThreadStacks = blockInfo.threadStacks;
            detail.processName = this.clientInfo.processName;
            // Fixed name, not taken from the matched "main(" key.
            detail.threadName = "main(1)";
            detail.rooted = clientInfo.isRooted();
            detail.appUuid = this.clientInfo.getAppUuid();
            detail.deviceId = this.clientInfo.getDeviceId();
            detail.launchTime = this.clientInfo.launchTime;
            detail.sessionStartTime = this.clientInfo.sessionStartTime;
            detail.foreground = this.clientInfo.foreground;
            detail.appMemoryInfo = this.clientInfo.getAppMemoryInfo();
            detail.heapInfo = this.clientInfo.getHeapInfo();
            detail.romInfo = this.clientInfo.getRomInfo();
            detail.storageInfo = this.clientInfo.getStorageInfo();
        } catch (Throwable e) {
            if (!BuglyLogger.logThrowable(e)) {
                e.printStackTrace();
            }
        }
        return detail;
    }
}
