/*
 * Package-private holder for one block: its time, process, messages and thread stacks.
 */
package com.tencent.bugly.proguard;

import java.util.Map;

final class BlockInfo {
    long time;
    String processName, message, description, mainThreadStack;
    Map<String, String> threadStacks;
}
