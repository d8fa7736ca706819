/*
 * Writes background task progress to the fah_bgtask entity. Each save either loads an existing
 * task record or creates one, then sets its status and modify time, appends log rows to the
 * logentry collection and saves. Without a migration context, the record reused is the newest
 * PROCESSING task of the same type created by the current user. With a context, it is the id the
 * context holds, and the context receives the saved id so later saves append to the same record.
 */
package kd.fi.v2.fah.dao.log;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.migration.common.DataMigrationContext;
import kd.fi.v2.fah.task.status.TaskStatusEnum;

/**
 * 后台任务日志: 任务记录(类型、状态、创建人、时间)及其日志行
 */
public class BgTaskLogDao {

    private static final String ENTITY = "fah_bgtask";

    private static final String LOG_ENTRY = "logentry";

    private BgTaskLogDao() {
    }

    /**
     * 保存任务日志, 当前用户该类型处理中的任务记录存在时更新它, 否则新增一条
     *
     * @param logs 日志行 Object[]{LogLevelEnum, TaskStatusEnum, String}
     */
    public static void saveTaskLog(BackgroundTaskTypeEnum taskType, TaskStatusEnum status, List<Object[]> logs) {
        saveTaskLog(taskType, status, logs, null);
    }

    /**
     * 保存任务日志, 上下文已关联任务记录时更新该记录, 否则新增并关联到上下文
     */
    public static void saveTaskLog(BackgroundTaskTypeEnum taskType, TaskStatusEnum status, List<Object[]> logs, DataMigrationContext context) {
        // An id of 0 means there is no record to reuse, so a new one is created; for example, a
        // context starting at 0 creates record 123 and stores 123 for the next call.
        long taskId = context == null ? queryProcessingTaskId(taskType) : context.getTaskId();
        Date now = new Date();
        DynamicObject task;
        if (taskId != 0L) {
            task = BusinessDataServiceHelper.loadSingle(taskId, ENTITY);
        } else {
            task = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            task.set("tasktype", taskType.name());
            task.set("creator", RequestContext.get().getCurrUserId());
            task.set("createtime", now);
        }
        task.set("status", status.name());
        task.set("modifytime", now);
        // A null list updates only the status and modify time; existing log rows are kept and new
        // ones are appended after them.
        if (logs != null) {
            DynamicObjectCollection rows = task.getDynamicObjectCollection(LOG_ENTRY);
            for (Object[] log : logs) {
                DynamicObject row = rows.addNew();
                row.set("loglevel", String.valueOf(log[0]));
                row.set("taskstatus", String.valueOf(log[1]));
                row.set("message", log[2]);
                row.set("logtime", now);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{task});
        if (context != null) {
            context.setTaskId((Long) task.getPkValue());
        }
    }

    private static long queryProcessingTaskId(BackgroundTaskTypeEnum taskType) {
        QFilter filter = new QFilter("tasktype", "=", taskType.name());
        filter.and(new QFilter("status", "=", TaskStatusEnum.PROCESSING.name()));
        filter.and(new QFilter("creator", "=", RequestContext.get().getCurrUserId()));
        long taskId = 0L;
        // Several matching PROCESSING records resolve to the largest id; no match leaves 0.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id", filter.toArray())) {
            taskId = Math.max(taskId, row.getLong("id"));
        }
        return taskId;
    }
}
