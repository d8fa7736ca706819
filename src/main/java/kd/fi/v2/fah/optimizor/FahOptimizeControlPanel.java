package kd.fi.v2.fah.optimizor;

import kd.bos.util.ConfigurationUtil;

/**
 * 生成凭证的优化开关，取自配置项，未配置时取默认值
 */
public class FahOptimizeControlPanel {

    private static boolean getBoolean(String key, boolean defValue) {
        String value = ConfigurationUtil.getString(key);
        return value == null || value.trim().isEmpty() ? defValue : Boolean.parseBoolean(value.trim());
    }

    /** 单次生成的分批大小 */
    public static int getSplitBatchSize() {
        String value = ConfigurationUtil.getString("fah.dap.splitbatchsize");
        return value == null || value.trim().isEmpty() ? 1000 : Integer.parseInt(value.trim());
    }

    /** 业务凭证分录回写总账凭证分录id */
    public static boolean isBizVchEntryWriteGlVchEntryId() {
        return getBoolean("fah.dap.bizvchentry.writeglentryid", false);
    }

    /** 凭证编码规则对应的凭证实体 */
    public static String getCodeRuleEntity() {
        String value = ConfigurationUtil.getString("fah.dap.coderule.entity");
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
}
