/*
 * Lookup key for a preset cash-flow item, filled through setters and compared by all five fields.
 */
package kd.bos.ext.fi.ai.presetcf;

import java.util.Objects;

/**
 * 取预置现金流量项目的条件：科目、核算维度组、方向、项目类型（1 主表，3 附表）
 */
public class PresetCashFlowItemParam {
    private String acctLongnumber;
    private long assgrp;
    private String dc;
    private String itemType;
    private Long acctId;

    public String getAcctLongnumber() { return acctLongnumber; }
    public void setAcctLongnumber(String acctLongnumber) { this.acctLongnumber = acctLongnumber; }
    public long getAssgrp() { return assgrp; }
    public void setAssgrp(long assgrp) { this.assgrp = assgrp; }
    public String getDc() { return dc; }
    public void setDc(String dc) { this.dc = dc; }
    public String getItemType() { return itemType; }
    public void setItemType(String itemType) { this.itemType = itemType; }
    public Long getAcctId() { return acctId; }
    public void setAcctId(Long acctId) { this.acctId = acctId; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PresetCashFlowItemParam)) {
            return false;
        }
        PresetCashFlowItemParam p = (PresetCashFlowItemParam) o;
        // Every field takes part, acctId included, so two params that differ only in account id
        // are distinct keys; a null field matches only null.
        return assgrp == p.assgrp && Objects.equals(acctLongnumber, p.acctLongnumber) && Objects.equals(dc, p.dc)
                && Objects.equals(itemType, p.itemType) && Objects.equals(acctId, p.acctId);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields as equals; since the setters stay public, changing a field
        // after using the object as a map key would hide that entry.
        return Objects.hash(acctLongnumber, assgrp, dc, itemType, acctId);
    }
}
