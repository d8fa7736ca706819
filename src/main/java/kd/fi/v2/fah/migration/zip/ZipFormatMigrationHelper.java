/*
 * Drives zip-based migration for one handler type. Export asks the handler for items, adds one
 * entry per item and finishes with manifest.json, which holds the creator, task type and item
 * count. Import stores an upload as a temp zip, then saves every matching entry inside one
 * transaction. Errors, the final status and the success count are recorded in the shared task
 * context before the task log is written.
 */
package kd.fi.v2.fah.migration.zip;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.zip.ZipFile;
import kd.fi.v2.fah.log.LogLevelEnum;
import kd.fi.v2.fah.migration.common.DataMigrationContext;
import kd.fi.v2.fah.migration.common.IDataMigrationLogHandler;
import kd.fi.v2.fah.task.status.ResultCountTypeEnum;
import kd.fi.v2.fah.task.status.TaskStatusEnum;

/**
 * 压缩包格式的迁移资料: 导出时写入清单(创建人、任务类型、数量)及各迁移项条目, 导入时逐项解析并保存,
 * 结果(状态、错误信息、成功数)记入任务上下文并写后台任务日志
 */
public class ZipFormatMigrationHelper<T> {

    /** 清单条目 */
    public static final String MANIFEST_ENTRY = "manifest.json";

    private final DataMigrationContext taskContext;

    private final IDataMigrationLogHandler logHandler;

    public ZipFormatMigrationHelper(DataMigrationContext taskContext, IDataMigrationLogHandler logHandler) {
        this.taskContext = taskContext;
        this.logHandler = logHandler;
    }

    public DataMigrationContext getTaskContext() {
        return taskContext;
    }

    public ZipFile createMigrationFile(AbstractZipMigrationHandler<T> handler, File targetFile, String creatorInfo, List<Long> baseDataIds) throws Exception {
        ZipFile zipFile = new ZipFile(targetFile);
        List<T> items = handler.getBaseData(baseDataIds);
        for (T item : items) {
            zipFile.addEntry(handler.getEntryName(item), handler.write(item));
        }
        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("creator", creatorInfo);
        manifest.put("taskType", taskContext.getBackgroundTaskType().name());
        // count is the number of items written, not the number of ids requested.
        manifest.put("count", items.size());
        zipFile.addEntry(MANIFEST_ENTRY, JSON.toJSONString(manifest).getBytes(StandardCharsets.UTF_8));
        return zipFile;
    }

    /**
     * 上传的迁移资料存为本地临时文件
     */
    public ZipFile inputStreamToMigrationFile(InputStream inputStream) throws Exception {
        File file = File.createTempFile("fah_migrate_", ".zip");
        // createTempFile has already made the file, so REPLACE_EXISTING is needed for the copy to
        // succeed.
        Files.copy(inputStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return new ZipFile(file);
    }

    /**
     * 在一个事务中导入全部迁移项, 任一项失败则整体回滚, 任务取消
     *
     * @param parser 解析条目的处理器
     * @param saver  保存迁移项的处理器
     */
    public void parseMigrationFile(ZipFile zipFile, AbstractZipMigrationHandler<T> parser, AbstractZipMigrationHandler<T> saver) {
        // errorMsg is the context's own list, so any message already in it also causes the
        // rollback below.
        List<String> errorMsg = taskContext.getErrorMsg();
        int successCnt = 0;
        try (TXHandle tx = TX.required()) {
            for (String entryName : zipFile.getEntryNames()) {
                // With the shown handlers, manifest.json never matches, since it has no entity
                // folder prefix.
                if (!parser.isItemEntry(entryName)) {
                    continue;
                }
                try {
                    saver.save(parser.read(zipFile.getEntry(entryName)));
                    successCnt++;
                } catch (Exception e) {
                    errorMsg.add(entryName + ": " + e.getMessage());
                    logHandler.log(LogLevelEnum.Error, entryName + ": " + e.getMessage());
                }
            }
            // Any error undoes the whole import; for example, four good entries and one bad one
            // leave nothing saved, a success count of 0 and status CANCELLED.
            if (!errorMsg.isEmpty()) {
                tx.markRollback();
                successCnt = 0;
            }
            taskContext.setTaskStatus(errorMsg.isEmpty() ? TaskStatusEnum.COMPLETED : TaskStatusEnum.CANCELLED);
        } catch (Exception e) {
            errorMsg.add(e.getMessage());
            logHandler.log(LogLevelEnum.Error, e.getMessage());
            successCnt = 0;
            taskContext.setTaskStatus(TaskStatusEnum.FAILURE);
        }
        // The count and the summary line are recorded after either outcome, before the task log is
        // saved.
        taskContext.setTaskPoints(ResultCountTypeEnum.Success_Cnt, successCnt);
        logHandler.log(LogLevelEnum.Info, String.format(ResManager.loadKDString("成功导入%s条数据。", "ZipFormatMigrationHelper_0", "fi-ai-mservice"), successCnt));
        logHandler.saveTaskLog(taskContext);
    }
}
