/*
 * Checks BlockMonitor against a real ReportServer child process. Each case starts the server with
 * a strategy and syncs the shared StrategyManager singleton from it. It then judges reports by the
 * server's records file (sent) and by the crash table row count (stored). framesRunning tells
 * whether FrameCallback is still posting frames, and awaitDispatcher waits until earlier
 * dispatcher work has finished.
 */
package com.tencent.bugly.proguard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.tencent.bugly.crashreport.common.info.ClientInfo;
import com.tencent.bugly.crashreport.common.strategy.*;
import com.tencent.bugly.crashreport.crash.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class BlockMonitorTest {
    /**
     * Shared by every monitor in a case, so awaitDispatcher also waits for their tasks.
     */
    private final TaskDispatcher dispatcher = new TaskDispatcher();
    private final Context context = RuntimeEnvironment.getApplication();
    private Process server;
    private File records;
    private String url;

    @Before
    public void setUp() {
        // While paused, frames run only when idleFor advances the looper clock.
        ShadowChoreographer.setPaused(true);
        CrashModule.init(context);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    private BlockMonitor syncedMonitor(boolean enableBlock) throws Exception {
        records = File.createTempFile("records", ".jsonl");
        // Port 0 lets the server pick a free port, and -1 is served as blockThreshold.
        server = new ProcessBuilder("java", "stubs/ReportServer.java", "0", "" + enableBlock, "-1", records.getPath())
                .start();
        // The server prints its URL as its first line of output.
        url = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(StrategyManager.getInstance().syncStrategy(url));
        return monitor(StrategyManager.getInstance());
    }

    private BlockMonitor monitor(StrategyManager strategy) {
        return new BlockMonitor(context, new CrashManager(url), strategy, new ClientInfo(context), dispatcher, null);
    }

    private List<String> sent() throws Exception {
        return Files.readAllLines(records.toPath());
    }

    private long stored() {
        // Opens the same file CrashModule writes to, so rows are counted independently.
        try (SQLiteDatabase database = context.openOrCreateDatabase("crash_record.db", 0, null)) {
            return DatabaseUtils.queryNumEntries(database, "crash");
        }
    }

    private void awaitDispatcher() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        dispatcher.postTask(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static boolean framesRunning() throws Exception {
        long lastFrame = FrameCallback.lastFrameTime;
        // The pause makes a new frame's millisecond stamp differ from the old value.
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return FrameCallback.lastFrameTime != lastFrame;
    }

    @Test
    public void userSwitchReportsTestBlockOnceThenStops() throws Exception {
        BlockMonitor monitor = syncedMonitor(true);
        // Monitoring is on with a 1000 ms threshold, and the server strategy also allows blocks.
        monitor.applyUserConfig(true, 1000);
        assertTrue(framesRunning());
        BlockMonitor.makeTestBlock();
        awaitDispatcher();
        assertEquals(1, stored());
        assertTrue(new JSONObject(sent().get(0)).getString("stackTrace").contains("makeTestBlock"));

        // Switching off with -1 is expected to keep the earlier 1000 ms threshold, stop frames and
        // drop a second test block.
        monitor.applyUserConfig(false, -1);
        assertEquals(1000, BlockMonitor.BLOCK_THREADHOLD);
        assertFalse(framesRunning());
        BlockMonitor.makeTestBlock();
        awaitDispatcher();
        assertEquals(1, stored());
    }

    @Test
    public void serverStrategySwitchesMonitoringAndThresholdAndOffDropsBlocks() throws Exception {
        BlockMonitor monitor = syncedMonitor(false);
        // The server strategy says off, so here only the user switch turns monitoring on.
        monitor.applyUserConfig(true, 2000);
        StrategyBean strategy = new StrategyBean();
        strategy.blockThreshold = 700;
        monitor.onStrategyChanged(strategy);
        // A null strategy is expected to change nothing, leaving the 700 ms threshold from the
        // bean above.
        monitor.onStrategyChanged(null);
        assertEquals(700, BlockMonitor.BLOCK_THREADHOLD);
        assertTrue(framesRunning());
        assertFalse(monitor.handleBlock(context, 1, null));
        assertEquals(0, sent().size());
        assertEquals(0, stored());

        // Applying the server's off strategy with threshold -1 keeps 700 ms and stops frames.
        monitor.onStrategyChanged(StrategyManager.getInstance().getStrategy());
        assertEquals(700, BlockMonitor.BLOCK_THREADHOLD);
        assertFalse(framesRunning());
    }

    @Test
    public void blockIsSentOnceSyncedAndItsRepeatOnlyStored() throws Exception {
        BlockMonitor monitor = syncedMonitor(true);
        Map<String, String> stacks = Collections.singletonMap("main(2)", "at A.a(A.java:1)\nat A.b(A.java:2)\n");
        long start = System.currentTimeMillis();
        // An unsynced StrategyManager is expected to make handleBlock wait at least 3 seconds,
        // then give up without sending.
        assertFalse(monitor(new StrategyManager()).handleBlock(context, 1, stacks));
        assertTrue(System.currentTimeMillis() - start >= 3000);
        assertEquals(0, sent().size());

        // With a synced strategy, the block goes through the dispatcher and is sent.
        // stackFirstLine is the first line of the main(2) stack.
        monitor.onBlockDetected(1234, stacks);
        awaitDispatcher();
        JSONObject record = new JSONObject(sent().get(0));
        assertEquals("BLOCK_EXCEPTION", record.getString("exceptionType"));
        assertEquals(stacks.get("main(2)"), record.getString("stackTrace"));
        assertEquals("at A.a(A.java:1)", record.getString("stackFirstLine"));
        assertEquals(1234, record.getLong("crashTime"));
        assertEquals(context.getPackageName(), record.getString("processName"));
        assertTrue(record.getLong("id") >= 0);

        // The same stacks again are expected to be stored as a second row but not sent, with
        // handleBlock returning true.
        assertTrue(monitor.handleBlock(context, 5678, stacks));
        assertEquals(1, sent().size());
        assertEquals(2, stored());
    }
}
