package kd.fi.v2.fah.utils;

/**
 * 日期与耗时
 */
public class DateValueUtils {

    private static final ThreadLocal<Long> MARK = ThreadLocal.withInitial(System::currentTimeMillis);

    /**
     * 当前线程自上次计时（首次为线程开始计时）以来的毫秒数，并重新开始计时
     */
    public static long cost() {
        long now = System.currentTimeMillis();
        long cost = now - MARK.get();
        MARK.set(now);
        return cost;
    }
}
