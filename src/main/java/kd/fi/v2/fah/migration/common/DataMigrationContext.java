/*
 * Carries the state of one migration run: the task type, the id of its background task record, the
 * current status, collected error messages and counts per result type.
 */
package kd.fi.v2.fah.migration.common;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.task.status.ResultCountTypeEnum;
import kd.fi.v2.fah.task.status.TaskStatusEnum;

/**
 * 数据迁移任务上下文: 任务类型、后台任务记录、状态、错误信息及结果计数
 */
public class DataMigrationContext {

    private final BackgroundTaskTypeEnum backgroundTaskType;

    /** 后台任务记录id, 首次保存任务日志后赋值 */
    private long taskId;

    private TaskStatusEnum taskStatus;

    private final List<String> errorMsg = new ArrayList<>();

    /**
     * An EnumMap keyed by result type; getTaskPoints reports 0 for a type never set, and
     * setTaskPoints overwrites the value rather than adding to it.
     */
    private final Map<ResultCountTypeEnum, Integer> taskPoints = new EnumMap<>(ResultCountTypeEnum.class);

    public DataMigrationContext(BackgroundTaskTypeEnum backgroundTaskType) {
        this.backgroundTaskType = backgroundTaskType;
    }

    public BackgroundTaskTypeEnum getBackgroundTaskType() {
        return backgroundTaskType;
    }

    /**
     * Stays 0 until the first task log save; BgTaskLogDao treats 0 as no record yet and creates
     * one.
     */
    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public TaskStatusEnum getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(TaskStatusEnum taskStatus) {
        this.taskStatus = taskStatus;
    }

    public List<String> getErrorMsg() {
        return errorMsg;
    }

    public int getTaskPoints(ResultCountTypeEnum type) {
        return taskPoints.getOrDefault(type, 0);
    }

    public void setTaskPoints(ResultCountTypeEnum type, int points) {
        taskPoints.put(type, points);
    }
}
