/*
 * Measures the calling thread's CPU time in milliseconds through the JVM thread management bean.
 */
package kd.fi.v2.fah.utils;

import java.lang.management.ManagementFactory;

/**
 * 日期与耗时
 */
public class DateValueUtils {

    /**
     * 当前线程自开始以来占用的 CPU 毫秒数
     */
    public static long cost() {
        // The bean reports nanoseconds, and the division truncates: 2,500,000 ns gives 2 ms.
        return ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime() / 1_000_000L;
    }
}
