/*
 * Runs posted tasks one at a time, in posting order, on one background thread.
 */
package com.tencent.bugly.proguard;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class TaskDispatcher {
    private final Executor executor = Executors.newSingleThreadExecutor();

    public void postTask(Runnable task) {
        executor.execute(task);
    }
}
