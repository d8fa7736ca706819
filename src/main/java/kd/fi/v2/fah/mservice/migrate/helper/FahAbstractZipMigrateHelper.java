/*
 * Shared export and import flow for FAH base data moved as zip files, set up by a base-data entity
 * name, two background task types and a per-type handler. Both directions first open a
 * ZipFormatMigrationHelper, which saves a PROCESSING task log, and then hand the zip and the
 * handler to it. Export validates the ids, builds the zip, lets a subclass add extra entries,
 * stores the file in the temp-file cache and returns a one-off attachment URL. Import parses an
 * uploaded zip and turns the task status into a status plus a user message. Subclasses set the
 * three fields in their constructor and may override the no-op hooks.
 */
package kd.fi.v2.fah.mservice.migrate.helper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.bos.zip.ZipFile;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.dao.log.BgTaskLogDao;
import kd.fi.v2.fah.migration.common.DataMigrationContext;
import kd.fi.v2.fah.migration.common.IDataMigrationLogHandler;
import kd.fi.v2.fah.migration.zip.AbstractZipMigrationHandler;
import kd.fi.v2.fah.migration.zip.ZipFormatMigrationHelper;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.v2.fah.task.status.ResultCountTypeEnum;
import kd.fi.v2.fah.task.status.TaskStatusEnum;
import kd.fi.v2.fah.utils.FahMigrateUtils;
import kd.fi.v2.fah.utils.LicenseUtil;

/**
 * 数据迁移抽象类
 *
 */

public abstract class FahAbstractZipMigrateHelper<T> implements IFahMigrateHelper {
    /**
     * Read once per instance, when the helper is built, and used as the lifetime given to the
     * temp-file cache for an exported zip.
     */
    private final int timeOut = FahOptimizeControlPanel.getTempFileCacheTimeOut();

    /**
     * 基础数据类型
     */
    protected String baseDataType;
    /**
     * 导入业务任务类型
     */
    protected BackgroundTaskTypeEnum importTaskType;
    /**
     * 导出业务任务类型
     */
    protected BackgroundTaskTypeEnum exportTaskType;

    /**
     * 获取与基础数据相关的数据迁移处理器
     *
     * @return AbstractZipMigrationHandler
     */
    abstract AbstractZipMigrationHandler<T> getMigrationHandler();

    /**
     * Builds a fresh context and log handler on every call, so each export or import gets its own
     * task record. The PROCESSING log is saved here, before any zip work starts, so it exists even
     * if a later step throws.
     */
    protected ZipFormatMigrationHelper<T> getZipFormatMigrationHelper(BackgroundTaskTypeEnum taskType) {
        DataMigrationContext context = FahMigrateUtils.newDataMigrationContext(taskType);
        IDataMigrationLogHandler logHandler = FahMigrateUtils.newLogHandler(baseDataType);
        context.setTaskStatus(TaskStatusEnum.PROCESSING);
        BgTaskLogDao.saveTaskLog(context.getBackgroundTaskType(), context.getTaskStatus(), null, context);
        return new ZipFormatMigrationHelper<>(context, logHandler);
    }

    @Override
    public BackgroundTaskTypeEnum getExportTaskType() {
        return exportTaskType;
    }

    @Override
    public BackgroundTaskTypeEnum getImportTaskType() {
        return importTaskType;
    }

    @Override
    public String getBataDataType() {
        return baseDataType;
    }

    @Override
    public String exportData(List<Long> baseDataIds) throws Exception {
        // Runs before the task log is saved, so a subclass check that throws (such as the
        // unpublished-data check) stops the export without creating a task record.
        validateBeforeExport(baseDataIds);
        String zipFileName = FahMigrateUtils.generateZipFileName(baseDataType);
        File tmpZipFile = new File(zipFileName);

        ZipFormatMigrationHelper<T> migrationHelper = getZipFormatMigrationHelper(this.exportTaskType);

        AbstractZipMigrationHandler<T> migrationHandler = getMigrationHandler();

        RequestContext requestContext = RequestContext.getOrCreate();
        // Stored in the zip as user name and id joined by a colon; for example, user admin with id
        // 100 gives "admin:100".
        String creatorInfo = String.format("%s:%s", requestContext.getUserName(), requestContext.getCurrUserId());

        ZipFile zipFile = null;
        InputStream file = null;
        try {
            // Writes the handler's data for the given ids into tmpZipFile.
            zipFile = migrationHelper.createMigrationFile(migrationHandler, tmpZipFile, creatorInfo, baseDataIds);
            // The subclass hook runs after the main content is written and before the file is read
            // back, so any entries it adds end up in the cached copy.
            addFileToZipFile(baseDataIds, zipFile);
            file = Files.newInputStream(zipFile.getFile().toPath());
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            String tempFileUrl = cache.saveAsUrl(zipFileName, file, this.timeOut);

            // A URL that starts with "tempfile" and holds no "http" is relative, so it gets the
            // domain context URL and a slash in front. A URL that already contains "http" is kept
            // as it is.
            if (tempFileUrl.startsWith("tempfile") && !tempFileUrl.contains("http")) {
                tempFileUrl = UrlService.getDomainContextUrl() + "/" + tempFileUrl;
            }

            DisposableUrlParam param = new DisposableUrlParam(tempFileUrl, baseDataType, 0L, null);
            // Wraps the cached file's URL as a disposable attachment link labelled with
            // baseDataType. Callers receive this link, not the cache URL.
            return AttachmentServiceHelper.genCustomAttachUrl(param);
        }finally {
            // Runs whether the export succeeded or threw. Either argument may still be null if an
            // earlier step failed.
            FahMigrateUtils.closeFileStream(file,zipFile);
        }
    }

    @Override
    public PairTuple<TaskStatusEnum, String> importData(String importUrl) throws Exception {
        // The permission check runs before anything is parsed or logged, so a refusal leaves no
        // task record.
        FahMigrateUtils.checkPermImport(baseDataType);
        PairTuple<TaskStatusEnum, List<String>> importResult = this.importData2(importUrl);

        TaskStatusEnum taskStatus = importResult.getKey();
        List<String> errorMsg = importResult.getValue();

        PairTuple<TaskStatusEnum, String> result;

        // COMPLETED stays COMPLETED only when a FAH licence exists; otherwise it becomes WAIN. A
        // WAIN status from the parse gets the publish-failed message. CANCELLED keeps its own
        // messages only when there are some. Every other case, including CANCELLED with no
        // messages, is reported as FAILURE.
        if (TaskStatusEnum.COMPLETED == taskStatus) {
            if (LicenseUtil.hasFahLicense()) {
                String successMsg = FahMigrateUtils.getImportSuccessMsg(baseDataType);
                result = new PairTuple<>(TaskStatusEnum.COMPLETED, successMsg);
            } else {
                String noLicenseMsg = FahMigrateUtils.getImportSuccessButNoLicenseMsg(baseDataType);
                result = new PairTuple<>(TaskStatusEnum.WAIN, noLicenseMsg);
            }
        } else if (TaskStatusEnum.WAIN == taskStatus) {
            String publishFailMsg = FahMigrateUtils.getImportSuccessButPublishFailMsg(baseDataType);
            result = new PairTuple<>(TaskStatusEnum.WAIN, publishFailMsg);
        } else if (TaskStatusEnum.CANCELLED == taskStatus && CollectionUtils.isNotEmpty(errorMsg)) {
            result = new PairTuple<>(TaskStatusEnum.CANCELLED, FahMigrateUtils.joinMsg(errorMsg));
        } else {
            String defaultErrorMsg = FahMigrateUtils.getDefaultImportErrorMsg(baseDataType);
            // Joins the collected errors when there are any, else falls back to the default
            // message for this base-data type.
            result = new PairTuple<>(TaskStatusEnum.FAILURE, CollectionUtils.isEmpty(errorMsg) ? defaultErrorMsg : FahMigrateUtils.joinMsg(errorMsg));
        }

        return result;
    }

    /**
     * Does the actual import and returns the raw task status and error list. It may throw, for
     * example when a COMPLETED run imported nothing, and importData does not catch that.
     */
    protected PairTuple<TaskStatusEnum, List<String>> importData2(String importUrl) throws Exception {
        TempFileCache fileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        ZipFormatMigrationHelper<T> migrationHelper = this.getZipFormatMigrationHelper(this.importTaskType);
        AbstractZipMigrationHandler<T> migrationHandler = this.getMigrationHandler();
        ZipFile zipFile = null;
        try {
            // The uploaded file is read from the temp-file cache by its URL. If this or any later
            // step fails, the outer finally still runs.
            InputStream inputStream = fileCache.getInputStream(importUrl);
            // Keeps the first failure so that an error from closing the stream is attached to it
            // as suppressed rather than replacing it.
            Throwable primaryError = null;

            PairTuple<TaskStatusEnum, List<String>> tuple;
            try {
                zipFile = migrationHelper.inputStreamToMigrationFile(inputStream);
                this.beforeDoMigrate(zipFile);
                // The same handler object is passed for both handler arguments. The outcome and
                // counts are left in the task context and read back below.
                migrationHelper.parseMigrationFile(zipFile, migrationHandler, migrationHandler);
                TaskStatusEnum taskStatus = migrationHelper.getTaskContext().getTaskStatus();
                List<String> errorMsg = migrationHelper.getTaskContext().getErrorMsg();
                int successCnt = migrationHelper.getTaskContext().getTaskPoints(ResultCountTypeEnum.Success_Cnt);
                // For example, status COMPLETED with Success_Cnt 0 throws a KDBizException, while
                // COMPLETED with 3 returns normally.
                if (TaskStatusEnum.COMPLETED == taskStatus && successCnt == 0) {
                    String errMsg = FahMigrateUtils.getImportErrorMsg(this.baseDataType);
                    throw new KDBizException(errMsg);
                }

                tuple = new PairTuple<>(taskStatus, errorMsg);
            } catch (Throwable e) {
                primaryError = e;
                throw e;
            } finally {
                if (inputStream != null) {
                    if (primaryError != null) {
                        try {
                            inputStream.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        // On the normal path a close failure is thrown directly, since there is no
                        // earlier error to attach it to.
                        inputStream.close();
                    }
                }

            }

            return tuple;
        } finally {
            // Runs after the inner block has closed the stream. zipFile is still null if the
            // stream was never turned into a zip.
            FahMigrateUtils.closeFileStream(null, zipFile);
        }
    }


    /**
     * Import hook, a no-op by default; it sees the opened zip before the handler parses it.
     */
    protected void beforeDoMigrate(ZipFile zipFile) {

    }

    /**
     * Export hook, a no-op by default; throwing here stops the export before any task log or file
     * is created.
     */
    protected void validateBeforeExport(List<Long> baseDataIds) {
    }

    /**
     * Loads id, number and status for the ids and rejects the export when any row has a status
     * other than "C". Ids with no matching row are not reported. Every offending number is
     * collected first, one message per line ending in CRLF, and all are thrown together as one
     * KDBizException; for example, two such rows give a two-line message.
     */
    protected void checkDataPublished(List<Long> baseDataIds) {
        QFilter qFilter = new QFilter("id", "in", baseDataIds);
        DynamicObjectCollection collection = QueryServiceHelper.query(this.baseDataType, "id, number, status", qFilter.toArray());

        StringBuilder errorMsg = new StringBuilder();

        for (DynamicObject dynamicObject : collection) {
            if (!"C".equals(dynamicObject.getString("status"))) {
                String number = dynamicObject.getString("number");
                String msgPattern = FahMigrateUtils.getExportFailedMsg_UnPublished(this.baseDataType);
                String msg = String.format(msgPattern, number);
                errorMsg.append(msg).append("\r\n");
            }
        }

        if (errorMsg.length() > 0) {
            throw new KDBizException(errorMsg.toString());
        }

    }

    /**
     * Export hook, a no-op by default; runs after the main zip content is written and before the
     * zip is cached.
     */
    protected void addFileToZipFile(List<Long> baseDataIds, ZipFile zipFile) {
    }
}
