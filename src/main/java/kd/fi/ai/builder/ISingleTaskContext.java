/*
 * Context for one generation task, which covers a template, a book and its batch of source bills,
 * plus the shared run context and the per-task caches and options read while building vouchers.
 * The book, the run context, the zero-amount option and the account and cash-flow assistant maps
 * have setters, so they can be set or replaced after creation. Every other member here is
 * read-only.
 */
package kd.fi.ai.builder;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.function.BatchFuncRunParam;
import kd.fi.ai.GenVoucherMemoryMergeTask;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.enums.ZeroAmountSysParamEnum;
import kd.fi.ai.function.Function;
import kd.fi.ai.mservice.builder.plugin.VchPlugProxy;

/**
 * 单个生成任务（一个模板、一个账簿、一批源单）的上下文
 */
public interface ISingleTaskContext {

    String getTaskId();

    VCHTemplate getTemplate();

    AcctBookInfo getBookInfo();

    void setBookInfo(AcctBookInfo bookInfo);

    SourceBillInfo getSourceBill();

    MainEntityType getSrcEntityType();

    Collection<Object> getSrcBillIds();

    List<Long> getHistBizVchIds();

    IBuildVchContext getBuildVchContext();

    void setBuildVchContext(IBuildVchContext buildVchContext);

    GenVoucherMemoryMergeTask getGenVoucherMemoryMergeTask();

    VchPlugProxy getPlugProxy();

    boolean getShowInfo();

    boolean isBuildBizvoucherFromMidle();

    boolean isAssistantDataQueryByPermission();

    boolean isPreBuild();

    boolean isEnableBizVoucherByOrg();

    /**
     * Returns a boxed Boolean, so callers must allow for null as well as true and false.
     */
    Boolean isVoucherByAcct();

    boolean isOnlyGenGroupEntry();

    String getGroupEntryName();

    String getBuildType();

    String getOpr();

    String getReOper();

    int getFlexDataSaveBatchSize();

    DapConfig getDapConfig();

    String getcurr_succIds_cacheKey();

    /**
     * Holds one of the three ZeroAmountSysParamEnum choices for entries whose amount is zero.
     */
    ZeroAmountSysParamEnum getZeroAmountGenEntryParam();

    void setZeroAmountGenEntryParam(ZeroAmountSysParamEnum param);

    String getAttachmentType();

    Map<Object, Integer> getAttachmentCount();

    Map<String, MainEntityType> getBaseDateEntityTypeCache();

    Map<String, Set<Long>> getNewAssItemMasterIDs();

    Map<String, Set<Long>> getNewAccFactorMasterIDs();

    Set<String> getNewMappingTreeFactorLongNumber();

    Map<Object, Object> getMidBizVoucher();

    Collection<String> getDulipyCustomkeyCol();

    /**
     * Keyed by Function, whose equality covers name and parameters, so identical calls within a
     * task share one cached value.
     */
    Map<Function, Object> getBatchFunValues();

    Map<BatchFuncRunParam, Object> getBosBatchFunValues();

    Object getFuncLib();

    Map<String, DynamicObject> getExtFieldValueCache();

    Map<String, Object> getFlexProps();

    Map<Object, Boolean> getOrgTypeCache();

    Map<String, Boolean> getIsNeedGetValueByBizasst();

    List<Long> getReBillLockFormMutexL();

    /**
     * Replaced as a whole through setAccAssMap, so holders of the old map do not see the new one.
     */
    Map<Long, Map<String, Object>> getAccAssMap();

    void setAccAssMap(Map<Long, Map<String, Object>> accAssMap);

    Map<Long, Map<String, Object>> getCfMainAssMap();

    void setCfMainAssMap(Map<Long, Map<String, Object>> cfMainAssMap);
}
