package kd.fi.v2.fah.optimizor;

import kd.fi.ai.util.SysParamConfig;

/**
 * 会计事件库调优开关，取自系统参数
 */
public class FahOptimizeControlPanel {

    /**
     * SQL 执行的批次大小，参数 fah.sqlExecuteBatchSize.&lt;key&gt;，默认 2000
     */
    public static int getSqlExecuteBatchSize(String key) {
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
