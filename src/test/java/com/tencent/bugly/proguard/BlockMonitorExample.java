/*
 * Runs the whole block pipeline under Robolectric against the server named in the report.url
 * system property. It fetches and applies the strategy, records a user line and turns monitoring
 * on at 1000 ms. It then lets frames run for 200 ms, triggers a test block and waits for the
 * dispatcher.
 */
package com.tencent.bugly.proguard;

import android.content.Context;
import android.os.Looper;

import com.tencent.bugly.crashreport.common.info.ClientInfo;
import com.tencent.bugly.crashreport.common.strategy.StrategyManager;
import com.tencent.bugly.crashreport.crash.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

/** The example, no test: an app that watches its main thread. */
@RunWith(RobolectricTestRunner.class)
public class BlockMonitorExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // While paused, the Choreographer delivers frames only as the looper clock advances, so
        // idleFor below drives FrameCallback.
        ShadowChoreographer.setPaused(true);
        Context context = RuntimeEnvironment.getApplication();
        String serverUrl = System.getProperty("report.url");
        CrashModule.init(context);
        StrategyManager strategyManager = StrategyManager.getInstance();
        TaskDispatcher dispatcher = new TaskDispatcher();
        BlockMonitor monitor = new BlockMonitor(context, new CrashManager(serverUrl), strategyManager,
                new ClientInfo(context), dispatcher, null);
        // The result is ignored, so on failure StrategyManager keeps its current strategy.
        strategyManager.syncStrategy(serverUrl);
        monitor.onStrategyChanged(strategyManager.getStrategy());
        UserLogRecorder.record("the main thread is about to block");
        monitor.applyUserConfig(true, 1000);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        BlockMonitor.makeTestBlock();
        CountDownLatch handled = new CountDownLatch(1);
        // The single-thread dispatcher runs tasks in order, so this latch opens only after every
        // task posted before it.
        dispatcher.postTask(handled::countDown);
        handled.await();
    }
}
