/*
 * On each frame, stores wall-clock millis in lastFrameTime so the sampler can compare it with its
 * own clock, then reposts itself for the next frame.
 */
package com.tencent.bugly.proguard;

import android.view.Choreographer;

final class FrameCallback implements Choreographer.FrameCallback {
    static volatile long lastFrameTime;

    @Override
    public void doFrame(long frameTimeNanos) {
        lastFrameTime = System.currentTimeMillis();
        Choreographer.getInstance().postFrameCallback(this);
    }
}
