/*
 * Builds localized user messages for base-data export and import, creates migration contexts and
 * log handlers, names migration zip files and removes them, and checks that an import has a
 * logged-in user. Most messages start with the display name from getBaseDataName, followed by a
 * template loaded through ResManager. Templates that contain %s are returned unformatted, so the
 * caller fills in the placeholder.
 */
package kd.fi.v2.fah.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.zip.ZipFile;
import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.migration.common.DataMigrationContext;
import kd.fi.v2.fah.migration.common.DataMigrationLogHandler;
import kd.fi.v2.fah.migration.common.IDataMigrationLogHandler;

/**
 * 基础数据迁移工具: 提示信息、任务上下文、迁移资料包文件
 */
public class FahMigrateUtils {

    private static final Log logger = LogFactory.getLog(FahMigrateUtils.class);

    /**
     * Resource project passed to every loadKDString call here; together with each
     * FahMigrateUtils_n key it selects the translated text.
     */
    private static final String PROJECT = "fi-ai-mservice";

    private FahMigrateUtils() {
    }

    /**
     * 基础数据类型的名称
     */
    public static String getBaseDataName(String baseDataType) {
        // Known base-data form ids map to their localized names and any other id is returned as
        // is; a null id throws NullPointerException, because a switch on a string dereferences it.
        switch (baseDataType) {
            case "fah_acctrule":
                return ResManager.loadKDString("会计规则", "FahMigrateUtils_0", PROJECT);
            case "fah_biz_dim_combine":
                return ResManager.loadKDString("业务维度组合", "FahMigrateUtils_1", PROJECT);
            case "fah_condition_setting":
                return ResManager.loadKDString("条件设置", "FahMigrateUtils_2", PROJECT);
            case "fah_dvf_ref_expr":
                return ResManager.loadKDString("引用表达式", "FahMigrateUtils_3", PROJECT);
            case "fah_evt_dispatch_scheme":
                return ResManager.loadKDString("事件分配方案", "FahMigrateUtils_4", PROJECT);
            case "fah_evt_gen_rule":
                return ResManager.loadKDString("事件规则", "FahMigrateUtils_5", PROJECT);
            case "fah_valmap_struc":
                return ResManager.loadKDString("映射结构", "FahMigrateUtils_6", PROJECT);
            case "fah_valmap_typenew":
                return ResManager.loadKDString("映射类型", "FahMigrateUtils_7", PROJECT);
            case "fah_groupmerge":
                return ResManager.loadKDString("合并规则", "FahMigrateUtils_8", PROJECT);
            case "fah_regbill":
                return ResManager.loadKDString("单据注册", "FahMigrateUtils_9", PROJECT);
            default:
                return baseDataType;
        }
    }

    public static String getExportSuccessMsg(String baseDataType) {
        // For fah_acctrule the result is the localized name for accounting rules followed by this
        // template, with %s still unfilled.
        return getBaseDataName(baseDataType) + ResManager.loadKDString("导出成功：%s", "FahMigrateUtils_10", PROJECT);
    }

    public static String getExportExceptionMsgPrefix(String baseDataType) {
        return getBaseDataName(baseDataType) + ResManager.loadKDString("导出失败：%s", "FahMigrateUtils_11", PROJECT);
    }

    public static String getImportExceptionMsgPrefix(String baseDataType) {
        return getBaseDataName(baseDataType) + ResManager.loadKDString("导入失败：%s", "FahMigrateUtils_12", PROJECT);
    }

    public static String getExportFailedMsg_UnPublished(String baseDataType) {
        return getBaseDataName(baseDataType) + ResManager.loadKDString("[%s]未发布，不能导出。", "FahMigrateUtils_13", PROJECT);
    }

    public static String getImportSuccessMsg(String baseDataType) {
        return getBaseDataName(baseDataType) + ResManager.loadKDString("导入成功。", "FahMigrateUtils_14", PROJECT);
    }

    public static String getImportSuccessButNoLicenseMsg(String baseDataType) {
        return getBaseDataName(baseDataType) + ResManager.loadKDString("导入成功，但没有“会计事件库”应用许可，请联系管理员。", "FahMigrateUtils_15", PROJECT);
    }

    public static String getImportSuccessButPublishFailMsg(String baseDataType) {
        return getBaseDataName(baseDataType) + ResManager.loadKDString("导入成功，但发布失败，请手工发布。", "FahMigrateUtils_16", PROJECT);
    }

    public static String getDefaultImportErrorMsg(String baseDataType) {
        return getBaseDataName(baseDataType) + ResManager.loadKDString("导入失败，请查看后台任务日志。", "FahMigrateUtils_17", PROJECT);
    }

    public static String getImportErrorMsg(String baseDataType) {
        // Unlike the other messages, the name comes after the text, because this template ends
        // with a colon.
        return ResManager.loadKDString("导入文件中没有可导入的数据：", "FahMigrateUtils_18", PROJECT) + getBaseDataName(baseDataType);
    }

    /**
     * 逐行连接错误信息
     */
    public static String joinMsg(List<String> msgList) {
        // Lines are separated by CRLF, and an empty list gives an empty string.
        return String.join("\r\n", msgList);
    }

    public static DataMigrationContext newDataMigrationContext(BackgroundTaskTypeEnum taskType) {
        return new DataMigrationContext(taskType);
    }

    public static IDataMigrationLogHandler newLogHandler(String baseDataType) {
        return new DataMigrationLogHandler(baseDataType);
    }

    /**
     * 迁移资料包文件名: 基础数据类型_时间_随机串.zip
     */
    public static String generateZipFileName(String baseDataType) {
        // A new SimpleDateFormat is created on each call, because that class is not thread-safe
        // and must not be shared.
        String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // Takes the first 8 of the 32 hex characters of a UUID with its dashes removed. A name is
        // the type, an underscore, a 14-digit timestamp, an underscore, 8 hex characters and .zip.
        return String.format("%s_%s_%s.zip", baseDataType, time, UUID.randomUUID().toString().replace("-", "").substring(0, 8));
    }

    /**
     * 关闭输入流并删除本地的迁移资料包文件, 参数均可为空
     */
    public static void closeFileStream(InputStream inputStream, ZipFile zipFile) {
        // Both steps share one try, so an IOException from closing the stream skips the file
        // deletion; the exception is logged and not rethrown.
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (zipFile != null) {
                // deleteIfExists treats a file that is already gone as no error.
                Files.deleteIfExists(zipFile.getFile().toPath());
            }
        } catch (IOException e) {
            logger.error("close migration file failed", e);
        }
    }

    /**
     * 导入需有登录用户
     */
    public static void checkPermImport(String baseDataType) {
        // A current user id of 0 counts as no user and is rejected with a message that names the
        // base-data type.
        if (RequestContext.get().getCurrUserId() == 0L) {
            throw new KDBizException(String.format(ResManager.loadKDString("没有%s的导入权限。", "FahMigrateUtils_19", PROJECT), getBaseDataName(baseDataType)));
        }
    }
}
