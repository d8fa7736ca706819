/*
 * Holds the state of one voucher generation task: the template, account book, source bill info and
 * ids, links to the run-wide IBuildVchContext and the plug-in proxy, operation flags, and per-task
 * caches. Scalar and reference fields are filled through setters. The cache collections are
 * created with the object, have no setters, and are filled in place by whoever calls their
 * getters. Several interface methods return fixed values instead of stored state. Value handles
 * read this context inside their constructors, so ComAssistHandle with formulas needs the book
 * info set before it is built.
 */
package kd.fi.ai.mservice.builder.context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.function.BatchFuncRunParam;
import kd.fi.ai.GenVoucherMemoryMergeTask;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.enums.ZeroAmountSysParamEnum;
import kd.fi.ai.function.Function;
import kd.fi.ai.mservice.builder.plugin.VchPlugProxy;

/**
 * 单个生成任务的上下文
 */
public class SingleTaskContext implements ISingleTaskContext {
    private String taskId;
    private VCHTemplate template;
    /**
     * Handlers read getAcctOrgId and getAccountTableId from this. If it is still null when they
     * run, they fail with a NullPointerException.
     */
    private AcctBookInfo bookInfo;
    private SourceBillInfo sourceBill;
    private MainEntityType srcEntityType;
    /**
     * These lists start empty, but their setters replace the instance. Code that held the earlier
     * list does not see the new one.
     */
    private Collection<Object> srcBillIds = new ArrayList<>();
    private List<Long> histBizVchIds = new ArrayList<>();
    /**
     * The run-wide context. Value handles pass it to BaseDataLoader, so its caches are what those
     * lookups read and fill.
     */
    private IBuildVchContext buildVchContext;
    private GenVoucherMemoryMergeTask genVoucherMemoryMergeTask;
    private VchPlugProxy plugProxy;
    private boolean showInfo;
    private boolean preBuild;
    private boolean enableBizVoucherByOrg;
    private String buildType;
    private String opr;
    private String reOper;
    private DapConfig dapConfig;
    private String curr_succIds_cacheKey;
    /**
     * Defaults to ALWAYS_NOT_GENERATE until setZeroAmountGenEntryParam is called.
     */
    private ZeroAmountSysParamEnum zeroAmountGenEntryParam = ZeroAmountSysParamEnum.ALWAYS_NOT_GENERATE;
    /**
     * This class has no setter for it, so getAttachmentType returns this initial value for every
     * instance.
     */
    private String attachmentType = "";
    /**
     * Unlike the other maps, these two start null. Their getters return null until the setters
     * run.
     */
    private Map<Long, Map<String, Object>> accAssMap;
    private Map<Long, Map<String, Object>> cfMainAssMap;
    /**
     * From here to the end of the fields, every collection is final and created empty. Getters
     * return the live instance, so all per-task caching happens by mutating these directly.
     */
    private final Map<Object, Integer> attachmentCount = new HashMap<>();
    private final Map<String, MainEntityType> baseDateEntityTypeCache = new HashMap<>();
    private final Map<String, Set<Long>> newAssItemMasterIDs = new HashMap<>();
    private final Map<String, Set<Long>> newAccFactorMasterIDs = new HashMap<>();
    private final Set<String> newMappingTreeFactorLongNumber = new HashSet<>();
    private final Map<Object, Object> midBizVoucher = new HashMap<>();
    /**
     * Declared as a Collection but backed by a HashSet, so a repeated key string is stored only
     * once.
     */
    private final Collection<String> dulipyCustomkeyCol = new HashSet<>();
    /**
     * Keyed by Function objects, so lookups depend on how Function defines equals and hashCode.
     */
    private final Map<Function, Object> batchFunValues = new HashMap<>();
    private final Map<BatchFuncRunParam, Object> bosBatchFunValues = new HashMap<>();
    private final Map<String, DynamicObject> extFieldValueCache = new HashMap<>();
    private final Map<String, Object> flexProps = new HashMap<>();
    private final Map<Object, Boolean> orgTypeCache = new HashMap<>();
    private final Map<String, Boolean> isNeedGetValueByBizasst = new HashMap<>();
    private final List<Long> reBillLockFormMutexL = new ArrayList<>();

    public String getTaskId() { return taskId; }
    public void setTaskId(String taskId) { this.taskId = taskId; }
    public VCHTemplate getTemplate() { return template; }
    public void setTemplate(VCHTemplate template) { this.template = template; }
    public AcctBookInfo getBookInfo() { return bookInfo; }
    public void setBookInfo(AcctBookInfo bookInfo) { this.bookInfo = bookInfo; }
    public SourceBillInfo getSourceBill() { return sourceBill; }
    public void setSourceBill(SourceBillInfo sourceBill) { this.sourceBill = sourceBill; }
    public MainEntityType getSrcEntityType() { return srcEntityType; }
    public void setSrcEntityType(MainEntityType srcEntityType) { this.srcEntityType = srcEntityType; }
    public Collection<Object> getSrcBillIds() { return srcBillIds; }
    public void setSrcBillIds(Collection<Object> srcBillIds) { this.srcBillIds = srcBillIds; }
    public List<Long> getHistBizVchIds() { return histBizVchIds; }
    public void setHistBizVchIds(List<Long> histBizVchIds) { this.histBizVchIds = histBizVchIds; }
    public IBuildVchContext getBuildVchContext() { return buildVchContext; }
    public void setBuildVchContext(IBuildVchContext buildVchContext) { this.buildVchContext = buildVchContext; }
    public GenVoucherMemoryMergeTask getGenVoucherMemoryMergeTask() { return genVoucherMemoryMergeTask; }
    public void setGenVoucherMemoryMergeTask(GenVoucherMemoryMergeTask task) { this.genVoucherMemoryMergeTask = task; }
    public VchPlugProxy getPlugProxy() { return plugProxy; }
    public void setPlugProxy(VchPlugProxy plugProxy) { this.plugProxy = plugProxy; }
    /**
     * There is no setter for showInfo in this class, so this stays false.
     */
    public boolean getShowInfo() { return showInfo; }
    /**
     * The methods below that return a literal ignore all state. These are the two middle-voucher
     * and permission checks, isVoucherByAcct (boxed FALSE), isOnlyGenGroupEntry and
     * getGroupEntryName (null).
     */
    public boolean isBuildBizvoucherFromMidle() { return false; }
    public boolean isAssistantDataQueryByPermission() { return false; }
    public boolean isPreBuild() { return preBuild; }
    public void setPreBuild(boolean preBuild) { this.preBuild = preBuild; }
    public boolean isEnableBizVoucherByOrg() { return enableBizVoucherByOrg; }
    public void setEnableBizVoucherByOrg(boolean enable) { this.enableBizVoucherByOrg = enable; }
    public Boolean isVoucherByAcct() { return Boolean.FALSE; }
    public boolean isOnlyGenGroupEntry() { return false; }
    public String getGroupEntryName() { return null; }
    public String getBuildType() { return buildType; }
    public void setBuildType(String buildType) { this.buildType = buildType; }
    public String getOpr() { return opr; }
    public void setOpr(String opr) { this.opr = opr; }
    public String getReOper() { return reOper; }
    public void setReOper(String reOper) { this.reOper = reOper; }
    /**
     * Fixed batch size of 1000, regardless of task settings.
     */
    public int getFlexDataSaveBatchSize() { return 1000; }
    public DapConfig getDapConfig() { return dapConfig; }
    public void setDapConfig(DapConfig dapConfig) { this.dapConfig = dapConfig; }
    /**
     * The accessor names keep the field's lowercase, underscored spelling, so callers must use
     * exactly these names.
     */
    public String getcurr_succIds_cacheKey() { return curr_succIds_cacheKey; }
    public void setcurr_succIds_cacheKey(String key) { this.curr_succIds_cacheKey = key; }
    public ZeroAmountSysParamEnum getZeroAmountGenEntryParam() { return zeroAmountGenEntryParam; }
    public void setZeroAmountGenEntryParam(ZeroAmountSysParamEnum param) { this.zeroAmountGenEntryParam = param; }
    public String getAttachmentType() { return attachmentType; }
    public Map<Object, Integer> getAttachmentCount() { return attachmentCount; }
    public Map<String, MainEntityType> getBaseDateEntityTypeCache() { return baseDateEntityTypeCache; }
    public Map<String, Set<Long>> getNewAssItemMasterIDs() { return newAssItemMasterIDs; }
    public Map<String, Set<Long>> getNewAccFactorMasterIDs() { return newAccFactorMasterIDs; }
    public Set<String> getNewMappingTreeFactorLongNumber() { return newMappingTreeFactorLongNumber; }
    public Map<Object, Object> getMidBizVoucher() { return midBizVoucher; }
    public Collection<String> getDulipyCustomkeyCol() { return dulipyCustomkeyCol; }
    public Map<Function, Object> getBatchFunValues() { return batchFunValues; }
    public Map<BatchFuncRunParam, Object> getBosBatchFunValues() { return bosBatchFunValues; }
    /**
     * Always returns null. Callers that need a function library get none from this class.
     */
    public Object getFuncLib() { return null; }
    public Map<String, DynamicObject> getExtFieldValueCache() { return extFieldValueCache; }
    public Map<String, Object> getFlexProps() { return flexProps; }
    public Map<Object, Boolean> getOrgTypeCache() { return orgTypeCache; }
    public Map<String, Boolean> getIsNeedGetValueByBizasst() { return isNeedGetValueByBizasst; }
    public List<Long> getReBillLockFormMutexL() { return reBillLockFormMutexL; }
    public Map<Long, Map<String, Object>> getAccAssMap() { return accAssMap; }
    public void setAccAssMap(Map<Long, Map<String, Object>> accAssMap) { this.accAssMap = accAssMap; }
    public Map<Long, Map<String, Object>> getCfMainAssMap() { return cfMainAssMap; }
    public void setCfMainAssMap(Map<Long, Map<String, Object>> cfMainAssMap) { this.cfMainAssMap = cfMainAssMap; }
}
