/*
 * A background thread that detects frame stalls. Every intervalMs it measures how long ago
 * FrameCallback last stamped a frame. When that gap exceeds BlockMonitor.BLOCK_THREADHOLD, it
 * dumps all thread stacks and hands them to monitor.onBlockDetected, once per stalled frame.
 * stopSampling interrupts the sleep and ends the loop. A Thread starts only once, so a stopped
 * sampler cannot be restarted.
 */
package com.tencent.bugly.proguard;

import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

final class ThreadStackSampler extends Thread {
    private final int intervalMs;
    private final BlockMonitor monitor;

    ThreadStackSampler(int intervalMs, BlockMonitor monitor) {
        super("BlockSampler");
        this.intervalMs = intervalMs;
        this.monitor = monitor;
    }

    void startSampling() {
        start();
    }

    void stopSampling() {
        interrupt();
    }

    @Override
    public void run() {
        // The first frame is due now.
        long startTime = System.currentTimeMillis();
        long reportedFrame = -1;
        try {
            while (true) {
                Thread.sleep(intervalMs);
                // Before any frame arrives, the start time counts as the last frame: a sampler
                // started at 10000 with threshold 1000 reports at a sample taken at 11100.
                long lastFrame = Math.max(FrameCallback.lastFrameTime, startTime);
                long now = System.currentTimeMillis();
                // Remembering the reported frame time stops one long stall from being reported on
                // every sample. The next new frame arms the check again.
                if (now - lastFrame > BlockMonitor.BLOCK_THREADHOLD && lastFrame != reportedFrame) {
                    reportedFrame = lastFrame;
                    monitor.onBlockDetected(now, dumpStacks());
                }
            }
        } catch (InterruptedException e) {
            // stopSampling
        }
    }

    private static Map<String, String> dumpStacks() {
        Thread mainThread = Looper.getMainLooper().getThread();
        Map<String, String> stacks = new LinkedHashMap<>();
        String mainStack = null;
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            StringBuilder stack = new StringBuilder();
            for (StackTraceElement frame : entry.getValue()) {
                stack.append(frame).append('\n');
            }
            if (thread == mainThread) {
                mainStack = stack.toString();
            } else {
                // Keys are name(id), so threads with the same name stay apart. Each stack frame
                // ends with a newline.
                stacks.put(thread.getName() + "(" + thread.getId() + ")", stack.toString());
            }
        }
        // Last: BlockMonitor takes the last "main(" key, and other threads may be named "main".
        stacks.put("main(" + mainThread.getId() + ")", mainStack);
        return stacks;
    }
}
