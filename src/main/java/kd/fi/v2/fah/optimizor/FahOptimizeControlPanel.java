/*
 * Static accessors that turn system parameters into typed switches and limits for migration,
 * voucher generation, deletion and task handling. Each call queries SysParamConfig and supplies a
 * default value in code.
 */
package kd.fi.v2.fah.optimizor;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.ai.util.SysParamConfig;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 会计事件库优化开关面板，开关值取自系统参数
 */
public class FahOptimizeControlPanel {

    /**
     * The private constructor leaves static access as the only use.
     */
    private FahOptimizeControlPanel() {
    }

    /**
     * 迁移资料包在临时文件缓存中的有效期(秒), 默认2小时
     */
    public static int getTempFileCacheTimeOut() {
        String value = SysParamConfig.get("fah.migrate.tempfile.timeout", "");
        // A value such as ' 3600 ' is trimmed to 3600 seconds; non-numeric text throws
        // NumberFormatException.
        return StringUtils.isBlank(value) ? 7200 : Integer.parseInt(value.trim());
    }

    /**
     * 跨租户查询凭证时，是否换算为主租户的凭证ID
     */
    public static boolean traceVoucherCrossTenant() {
        return Boolean.parseBoolean(SysParamConfig.get("fah.trace.voucher.cross.tenant", "false"));
    }

    /**
     * 需要同步主租户 DapTracker 的单据类型（逗号分隔），空集合表示不过滤
     */
    public static Set<String> getDapTrackerSyncBillType() {
        String value = SysParamConfig.get("fah.daptracker.sync.billtype", "");
        if (StringUtils.isBlank(value)) {
            return new LinkedHashSet<>();
        }
        // For ' A, ,B' the result is [A, B] in input order, with blank items dropped.
        return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static boolean getBoolean(String key, boolean defValue) {
        String value = SysParamConfig.get(key);
        // Null or blank yields the default. Otherwise only 'true', in any case, gives true, so a
        // misspelt value turns a default-true switch off.
        return value == null || value.trim().isEmpty() ? defValue : Boolean.parseBoolean(value.trim());
    }

    /** 单次生成的分批大小 */
    public static int getSplitBatchSize() {
        String value = SysParamConfig.get("fah.dap.splitbatchsize");
        // An unset or blank value gives 1000; otherwise the trimmed number is parsed.
        return value == null || value.trim().isEmpty() ? 1000 : Integer.parseInt(value.trim());
    }

    /** 业务凭证分录回写总账凭证分录id */
    public static boolean isBizVchEntryWriteGlVchEntryId() {
        return getBoolean("fah.dap.bizvchentry.writeglentryid", false);
    }

    /** 凭证编码规则对应的凭证实体 */
    public static String getCodeRuleEntity() {
        String value = SysParamConfig.get("fah.dap.coderule.entity");
        // An unset or blank value falls back to gl_voucher.
        return value == null || value.trim().isEmpty() ? "gl_voucher" : value.trim();
    }

    /** 允许直接删库删除凭证 */
    public static boolean allowDeleteVchByDB() {
        return getBoolean("fah.dap.allowdeletevchbydb", true);
    }

    /** 指定模板生成时不再重复校验模板过滤条件 */
    public static boolean getVchTemplateFilterOptimizeFlag() {
        return getBoolean("fah.dap.vchtplfilter.optimize", true);
    }

    /** 分录合并时忽略业务编号 */
    public static boolean isVchEntryMergeIgnoreBusinessNum() {
        return getBoolean("fah.dap.entrymerge.ignorebusinessnum", false);
    }

    /**
     * SQL 执行的批次大小，参数 fah.sqlExecuteBatchSize.&lt;key&gt;，默认 2000
     */
    public static int getSqlExecuteBatchSize(String key) {
        // For key vch, the parameter read is fah.sqlExecuteBatchSize.vch, and its value is parsed
        // without trimming.
        return Integer.parseInt(SysParamConfig.get("fah.sqlExecuteBatchSize." + key, "2000"));
    }

    /**
     * 多批次删除凭证时是否并行
     */
    public static boolean getDeleteVchParallelEnable() {
        return Boolean.parseBoolean(SysParamConfig.get("fah.delete.vch.parallel.enable", "false"));
    }

    /**
     * 删除凭证后是否自动触发通用日记账同步
     */
    public static boolean getAutoSyncUniversalJournalEnabled() {
        return Boolean.parseBoolean(SysParamConfig.get("fah.auto.sync.universal.journal", "false"));
    }

    /**
     * 生成事件任务是否使用 V1 版本的状态监听
     */
    public static boolean switchV1Task() {
        return Boolean.parseBoolean(SysParamConfig.get("fah.task.switch.v1", "true"));
    }
}
