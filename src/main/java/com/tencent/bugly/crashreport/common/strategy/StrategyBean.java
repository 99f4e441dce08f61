/*
 * Block-monitoring settings. A fresh bean has blocking enabled and threshold -1.
 */
package com.tencent.bugly.crashreport.common.strategy;

public class StrategyBean {
    public boolean enableBlock = true;
    public long blockThreshold = -1;
}
