/*
 * Buffers migration log lines and echoes each one to the system log. saveTaskLog writes the buffer
 * to the background task log for the context's task, then empties it.
 */
package kd.fi.v2.fah.migration.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.v2.fah.dao.log.BgTaskLogDao;
import kd.fi.v2.fah.log.LogLevelEnum;

/**
 * 数据迁移日志处理器: 日志写入后台任务日志, 同时输出到系统日志
 */
public class DataMigrationLogHandler implements IDataMigrationLogHandler {

    private static final Log logger = LogFactory.getLog(DataMigrationLogHandler.class);

    private final String baseDataType;

    private final List<Object[]> logs = new ArrayList<>();

    public DataMigrationLogHandler(String baseDataType) {
        this.baseDataType = baseDataType;
    }

    @Override
    public void log(LogLevelEnum level, String msg) {
        // The task status slot stays null until save, when it is filled from the context.
        logs.add(new Object[]{level, null, msg});
        if (level == LogLevelEnum.Error) {
            logger.error(baseDataType + ": " + msg);
        } else {
            logger.info(baseDataType + ": " + msg);
        }
    }

    @Override
    public void saveTaskLog(DataMigrationContext context) {
        // Each buffered line gets the context's status at save time, so set the status before
        // saving; the buffer is copied for the DAO and then cleared, so each line is written once.
        for (Object[] line : logs) {
            line[1] = context.getTaskStatus();
        }
        BgTaskLogDao.saveTaskLog(context.getBackgroundTaskType(), context.getTaskStatus(), new ArrayList<>(logs), context);
        logs.clear();
    }
}
