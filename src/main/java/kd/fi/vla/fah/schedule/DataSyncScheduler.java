/*
 * Eager singleton whose start request only writes an info log line. No worker thread is created,
 * so callers get no sync from it.
 */
package kd.fi.vla.fah.schedule;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 通用日记账同步调度
 */
public class DataSyncScheduler {

    private static final Log logger = LogFactory.getLog(DataSyncScheduler.class);
    private static final DataSyncScheduler instance = new DataSyncScheduler();

    public static DataSyncScheduler getInstance() {
        return instance;
    }

    /**
     * 请求启动同步工作线程。通用日记账不在本工程中，这里只记录请求。
     */
    public void requestStartWorkThread() {
        logger.info("--DataSyncScheduler--requestStartWorkThread");
    }
}
