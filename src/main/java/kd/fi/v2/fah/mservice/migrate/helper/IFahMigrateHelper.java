/*
 * Contract for one kind of base data that can be moved as a zip. Each implementation names its
 * entity, the background task types used to log each direction, and the export and import entry
 * points. Export returns a download address; import returns an overall status with a message,
 * rather than a raw error list.
 */
package kd.fi.v2.fah.mservice.migrate.helper;

import java.util.List;

import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.task.status.TaskStatusEnum;

public interface IFahMigrateHelper {
    /**
     * 基础数据类型
     */
    String getBataDataType();

    /**
     * 获取与基础数据类型对应的导出后台任务类型
     *
     * @return BackgroundTaskTypeEnum
     */
    BackgroundTaskTypeEnum getExportTaskType();

    /**
     * 获取与基础数据类型对应的导入后台任务类型
     *
     * @return BackgroundTaskTypeEnum
     */
    BackgroundTaskTypeEnum getImportTaskType();

    /**
     * 执行基础数据的导出
     *
     * @param baseDataIds 基础数据id集合
     * @return 迁移资料压缩文件下载地址
     * @throws Exception 处理过程中的异常
     */
    String exportData(List<Long> baseDataIds) throws Exception;

    /**
     * 执行基础数据的导入
     *
     * @param importUrl 待导入的迁移资料压缩文件路径
     * @return PairTuple<TaskStatusEnum, String>,  第一个是本次导入的整体结果，第二个是结果相应的说明
     */
    PairTuple<TaskStatusEnum, String> importData(String importUrl) throws Exception;

}
