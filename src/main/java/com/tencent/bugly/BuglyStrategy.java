/*
 * Declares only an empty, memberless Listener interface nested in BuglyStrategy.
 */
package com.tencent.bugly;

public class BuglyStrategy {
    public interface Listener {
    }
}
