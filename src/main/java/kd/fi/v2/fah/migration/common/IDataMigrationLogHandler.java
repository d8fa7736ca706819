/*
 * Collects migration log messages and saves the task's status together with those messages for a
 * given migration context.
 */
package kd.fi.v2.fah.migration.common;

import kd.fi.v2.fah.log.LogLevelEnum;

/**
 * 数据迁移日志处理器: 收集迁移过程的日志, 并随任务状态写入后台任务日志
 */
public interface IDataMigrationLogHandler {

    void log(LogLevelEnum level, String msg);

    /**
     * 按上下文的当前状态保存任务及已收集的日志
     */
    void saveTaskLog(DataMigrationContext context);
}
