/*
 * Immutable snapshot of one ai_dapconfig row, read once in the constructor: the bill status field
 * and value, and two flags.
 */
package kd.fi.ai.dap;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据（或事件类别）的凭证生成配置（ai_dapconfig）
 */
public class DapConfig {
    private final String billStatusField;
    private final String billStatusVal;
    private final boolean savebizvoucherentry;
    private final boolean delaybuildevent;

    /**
     * The row must carry the four columns read here, as DapCache.FIELDS selects them, and later
     * changes to the row are not seen.
     */
    public DapConfig(DynamicObject config) {
        this.billStatusField = config.getString("billstatusfield");
        this.billStatusVal = config.getString("billstatusval");
        this.savebizvoucherentry = config.getBoolean("savebizvoucherentry");
        this.delaybuildevent = config.getBoolean("delaybuildevent");
    }

    public String getBillStatusField() { return billStatusField; }
    public String getBillStatusVal() { return billStatusVal; }
    public boolean isSavebizvoucherentry() { return savebizvoucherentry; }
    public boolean isDelaybuildevent() { return delaybuildevent; }
}
