/*
 * Mutable holder for one source bill entity within a run: its entity number or event class, the
 * bill ids to process, the merge type and fields, the DAP configuration and the voucher plugin
 * definitions. Collections start empty rather than null. The single-value fields keep Java
 * defaults until they are set.
 */
package kd.fi.ai.builder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.Plugin;
import kd.fi.ai.dap.DapConfig;

/**
 * 源单信息：单据实体、待处理单据、合并方式、DAP 配置及凭证插件
 */
public class SourceBillInfo {
    private String entityNumber;
    /**
     * Primitive, so it reads 0 until set.
     */
    private long eventClassID;
    private LocaleString billName;
    /**
     * Starts as an empty set; setBillIds replaces the instance, so a caller still holding the old
     * set no longer sees updates.
     */
    private Set<Object> billIds = new HashSet<>();
    /**
     * Defaults to UnKnown, the only value SourceBillCyType has.
     */
    private SourceBillCyType cyType = SourceBillCyType.UnKnown;
    private boolean ignoreBillNetControl;
    private boolean hsCalculate;
    private String bizAppId;
    private String bizAppName;
    /**
     * Null until set; GLVoucherUnionType offers Single and Union.
     */
    private GLVoucherUnionType unionType;
    /**
     * Empty by default; setUnionFields replaces the list and stores a null argument as is.
     */
    private List<String> unionFields = new ArrayList<>();
    /**
     * Null until set.
     */
    private DapConfig config;
    private boolean multiDap;
    private boolean ignoreTemplateUnique;
    private boolean ignorebillstatus;
    private String mergeCode;
    private Plugin vchExtPluginDefine;
    /**
     * Final with no setter, so plugin definitions are added through the live list that
     * getPluginDefines returns.
     */
    private final List<Plugin> pluginDefines = new ArrayList<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public long getEventClassID() {
        return eventClassID;
    }

    public void setEventClassID(long eventClassID) {
        this.eventClassID = eventClassID;
    }

    public LocaleString getBillName() {
        return billName;
    }

    public void setBillName(LocaleString billName) {
        this.billName = billName;
    }

    public Set<Object> getBillIds() {
        return billIds;
    }

    /**
     * Accepts null, after which getBillIds returns null.
     */
    public void setBillIds(Set<Object> billIds) {
        this.billIds = billIds;
    }

    public void setCyType(SourceBillCyType cyType) {
        this.cyType = cyType;
    }

    public void setIgnoreBillNetControl(boolean ignoreBillNetControl) {
        this.ignoreBillNetControl = ignoreBillNetControl;
    }

    public void setHsCalculate(boolean hsCalculate) {
        this.hsCalculate = hsCalculate;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getBizAppName() {
        return bizAppName;
    }

    public void setBizAppName(String bizAppName) {
        this.bizAppName = bizAppName;
    }

    public GLVoucherUnionType getUnionType() {
        return unionType;
    }

    public void setUnionType(GLVoucherUnionType unionType) {
        this.unionType = unionType;
    }

    public List<String> getUnionFields() {
        return unionFields;
    }

    public void setUnionFields(List<String> unionFields) {
        this.unionFields = unionFields;
    }

    public DapConfig getConfig() {
        return config;
    }

    public void setConfig(DapConfig config) {
        this.config = config;
    }

    public boolean isMultiDap() {
        return multiDap;
    }

    public void setMultiDap(boolean multiDap) {
        this.multiDap = multiDap;
    }

    public boolean isIgnoreTemplateUnique() {
        return ignoreTemplateUnique;
    }

    public void setIgnoreTemplateUnique(boolean ignoreTemplateUnique) {
        this.ignoreTemplateUnique = ignoreTemplateUnique;
    }

    public boolean isIgnorebillstatus() {
        return ignorebillstatus;
    }

    public String getMergeCode() {
        return mergeCode;
    }

    public void setMergeCode(String mergeCode) {
        this.mergeCode = mergeCode;
    }

    public Plugin getVchExtPluginDefine() {
        return vchExtPluginDefine;
    }

    public void setVchExtPluginDefine(Plugin vchExtPluginDefine) {
        this.vchExtPluginDefine = vchExtPluginDefine;
    }

    public List<Plugin> getPluginDefines() {
        return pluginDefines;
    }
}
