/*
 * Builds the main-table accounting dimension values of a voucher as one FlexEntireData for each
 * source row. Compile runs from the constructor. For each item class of the template it creates a
 * CashFlowItemCompiler, restricted to the factor sources listed in that item's mapping type, and
 * it gathers the variables those compilers select. For each row, GetVchFldValue either takes
 * preset values for an fr_manualtallybill entry from the task context or evaluates each compiler's
 * handle and converts the value to a master id. Each value must pass an org function-type check.
 * Failures are written to the build reporter as warnings, and the dimension is dropped.
 * setBookDate supplies the date that flex-mapping handles receive.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.AccountMapTypeFieldMapEntry;
import kd.fi.ai.AsstDimMapType;
import kd.fi.ai.AsstactType;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.VchTplMainAsst;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.builder.VoucherOnlineDocument;
import kd.fi.ai.mservice.builder.compiler.CashFlowItemCompiler;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;
import kd.fi.ai.mservice.dao.OrgBizTypeDao;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 主表核算维度取值逻辑
 */
public class MainAsstGetHandle extends AbstractGetValueHandle<FlexEntireData> {
    /**
     * Filled by Compile from each compiler's selected fields; values are appended, not
     * deduplicated.
     */
    private List<IVariableMode> vars = new ArrayList<>();
    /**
     * Keyed by item class; a later item map with the same class replaces the earlier compiler.
     */
    private Map<String, CashFlowItemCompiler> acctItemCompilers = new HashMap<>();
    private VchTplMainAsst vchTplMainAsst;
    /**
     * Read only when a compiler's handle is a VchFlexMappingGetHandle; it stays null until
     * setBookDate is called.
     */
    private Date bookDate;

    public MainAsstGetHandle(ISingleTaskContext taskContext, VchTplMainAsst vchTplMainAsst) {
        super(taskContext);
        this.vchTplMainAsst = vchTplMainAsst;
        this.preCompile();
    }

    @Override
    public void Compile() {
        List<AbstractVchTplItemMap> itemList = vchTplMainAsst.getItemClassMaps();
        for (AbstractVchTplItemMap itemMap : itemList) {
            long assDimMapID = itemMap.getAsstDimMapID();
            List<VchTplAsstDimFactorSource> assSourceList = new ArrayList<>();
            // A mapping id of 0 leaves the source list empty, so that compiler gets no factor
            // sources.
            if (0 != assDimMapID) {
                // Resolves the master id to the mapping type record for the book's accounting org,
                // then loads it through the build context.
                Long asstDimMapTypeId = BaseDataLoader.getBaseDataByMasterId("ai_asstdimmaptype", assDimMapID, taskContext.getBookInfo().getAcctOrgId());
                AsstDimMapType asstDimMap = BaseDataLoader.loadAsstdimmaptype(taskContext.getBuildVchContext(), asstDimMapTypeId);
                List<AccountMapTypeFieldMapEntry> mapentry = asstDimMap.fieldMapEntrys;
                // Only factors whose key matches an entity id in the mapping entries are kept. For
                // example, entries {bd_customer} with factors bd_customer and bd_project keep only
                // bd_customer.
                Set<String> asstKeySet = new HashSet<>(mapentry.size());
                for (AccountMapTypeFieldMapEntry assMap : mapentry) {
                    asstKeySet.add(assMap.getEntityid());
                }
                for (VchTplAsstDimFactorSource source : vchTplMainAsst.getAsstFactors()) {
                    if (asstKeySet.contains(source.getFactorKey())) {
                        assSourceList.add(source);
                    }
                }
            }
            CashFlowItemCompiler itemComplier = new CashFlowItemCompiler(taskContext, itemMap, assSourceList, vchTplMainAsst.getFlexMappingItem());
            acctItemCompilers.put(itemMap.getItemClass(), itemComplier);
            // The selected fields are read only after Compolier has run on this compiler.
            itemComplier.Compolier();
            vars.addAll(itemComplier.getSelectedFields().values());
        }
    }


    public Map<String, CashFlowItemCompiler> getAcctItemCompilers() {
        return acctItemCompilers;
    }

    @Override
    public List<IVariableMode> getVars() {
        return vars;
    }

    @Override
    public FlexEntireData GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        List<FlexEntireData.FlexData> flexDatas = new ArrayList<>();
        // 创建一个空的核算维度数据容器
        FlexEntireData flexEntireData = new FlexEntireData();
        // fr_manualtallybill单据按分录主键取核算维度
        boolean fr_manualtallybillEntry = false;
        long billId = sourceRow.getLong("id");
        // This preset path applies only to entities named fr_manualtallybill, in any letter case,
        // and only when the context's per-entry map is non-empty.
        if("fr_manualtallybill".equalsIgnoreCase(taskContext.getSrcEntityType().getName()) && taskContext.getCfMainAssMap() != null && taskContext.getCfMainAssMap().size() > 0){
            Map<Long,Map<String,Object>> accAssMap = taskContext.getCfMainAssMap();
            DynamicProperty entryPkProp = fldProperties.get("tallyentryentity.id");
            if(entryPkProp != null){
                Long entryPK = (Long) entryPkProp.getValueFast(sourceRow);
                // A missing entry-id property, a null id, or an id of 0 falls back to the compiler
                // path. A nonzero id with no map entry still sets the flag, so the row gets no
                // dimensions at all.
                if( entryPK != null && entryPK != 0){
                    fr_manualtallybillEntry = true;
                    Map<String,Object> fdata = accAssMap.get(entryPK);
                    if(fdata != null){
                        for (Map.Entry<String, Object> me : fdata.entrySet()) {
                            String flexField = me.getKey();
                            if(StringUtils.isEmpty(flexField)){
                                continue;
                            }
                            Object acctItem = me.getValue();
                            FlexProperty fp;
                            // FlexProperty metadata is cached in the context's shared map, so each
                            // flex field is looked up only once per context.
                            if (taskContext.getFlexProps().containsKey(flexField)) {
                                fp = (FlexProperty) taskContext.getFlexProps().get(flexField);
                            } else {
                                fp = FlexEntityMetaUtils.getFlexProperty(flexField);
                                taskContext.getFlexProps().put(flexField, fp);
                            }
                            boolean checkResult = OrgBizTypeDao.checkOrgType(taskContext.getOrgTypeCache(), acctItem, fp.getOrgFuncNumber(), fp.getValueSource());
                            // A value whose org lacks the field's function type is reported and
                            // left out, and the remaining fields are still processed.
                            if (!checkResult) {
                                writeOrgTypeErrorReport(billId, (Long) acctItem, fp.getOrgFunc(), fp.getValueSource());
                                continue;
                            }
                            FlexEntireData.FlexData flexData = flexEntireData.new FlexData(fp, acctItem);
                            if (acctItem instanceof Long) {
                                flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
                            } else if (acctItem instanceof String) {
                                flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
                            }
                            // The data type follows the value's runtime class, and null values are
                            // never added.
                            if(acctItem != null){
                                flexDatas.add(flexData);
                            }
                        }
                    }
                }
            }
        }
        if(!fr_manualtallybillEntry){
            for (Map.Entry<String, CashFlowItemCompiler> itemEntrySet : acctItemCompilers.entrySet()) {
                String itemKey = itemEntrySet.getKey();
                CashFlowItemCompiler itemComp = itemEntrySet.getValue();
                // The supplier builds the missing-dimension message only when the type cannot be
                // loaded.
                AsstactType asstacttype = BaseDataLoader.loadAsstactType(taskContext.getBuildVchContext(), itemKey,
                        () -> String.format(ResManager.loadKDString("ID为“%1$s”的主表核算维度不存在，请检查现金流量或主表核算维度是否存在修改。", "MainAsstGetHandle_2", "fi-ai-mservice", new Object[0]), itemKey));
                String baseEntityKey = asstacttype.getValuesourceID();
                DynamicProperty masteridProp = null;
                // With no value source, masteridProp stays null and the evaluated value is used
                // without master-id conversion.
                if (baseEntityKey != null) {
                    MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().get(baseEntityKey);
                    if (entityType == null) {
                        entityType = EntityMetadataCache.getDataEntityType(baseEntityKey);
                        taskContext.getBaseDateEntityTypeCache().put(baseEntityKey, entityType);
                    }
                    // The base-data entity type is cached in the context. An entity without a
                    // masterid property skips the conversion below.
                    masteridProp = entityType.getProperty("masterid");
                }
                Object acctItem = null;
                // Only flex-mapping handles get the booking date, through their four-argument
                // overload.
                if (itemComp.getGetItemHandle() instanceof VchFlexMappingGetHandle) {
                    VchFlexMappingGetHandle handle = (VchFlexMappingGetHandle) itemComp.getGetItemHandle();
                    acctItem = handle.GetVchFldValue(fldProperties, sourceRow, extRow, bookDate);
                } else {
                    acctItem = itemComp.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
                }
                String valueType = itemComp.getValueType();
                if ("1".equals(valueType)) {
                }
                if (masteridProp != null) {
                    try {
                        // The evaluated value is replaced by its master id for the book's org and
                        // assistant type. For example, an item 100 that resolves to 200L becomes
                        // 200. A null or 0 result, or an exception, writes a warning and clears
                        // the value, so the dimension is not added.
                        Object masterid = BaseDataLoader.loadAcctItemMasterID(taskContext.getBuildVchContext(), acctItem, baseEntityKey, taskContext.getBookInfo().getAcctOrgId(), asstacttype.getAssistanttypeID());
                        if (masterid instanceof Long && ((Long) masterid) != 0 || (masterid instanceof String && StringUtils.isNotEmpty((String) masterid))) {
                            acctItem = masterid;
                        }
                        if (masterid == null || Long.valueOf(0L).equals(masterid)) {
                            writeReport(sourceRow, itemKey, acctItem);
                            acctItem = null;
                        }
                    } catch (Exception e) {
                        // 取不到核算维度数据，写到单据校验报告
                        writeReport(sourceRow, itemKey, acctItem);
                        acctItem = null;
                    }
                }
                String flexField = itemComp.getFlexName();
                FlexProperty fp;
                if (taskContext.getFlexProps().containsKey(flexField)) {
                    fp = (FlexProperty) taskContext.getFlexProps().get(flexField);
                } else {
                    fp = FlexEntityMetaUtils.getFlexProperty(flexField);
                    taskContext.getFlexProps().put(flexField, fp);
                }

                // The check also runs for a value that was cleared above; it either rejects it or
                // lets it through to the null filter below.
                boolean checkResult = OrgBizTypeDao.checkOrgType(taskContext.getOrgTypeCache(), acctItem, fp.getOrgFuncNumber(), fp.getValueSource());
                if (!checkResult) {
                    writeOrgTypeErrorReport(billId, (Long) acctItem, fp.getOrgFunc(), fp.getValueSource());
                    continue;
                }
                // 给每个主表核算维度赋值
                FlexEntireData.FlexData flexData = flexEntireData.new FlexData(fp, acctItem);
                if (acctItem instanceof Long) {
                    flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
                } else if (acctItem instanceof String) {
                    flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
                }

                // A dimension with a null value is built but never added.
                if(acctItem != null){
                    flexDatas.add(flexData);
                }
            }
        }

        // Rows with no resolved dimensions return a container whose list is empty.
        flexEntireData.setFlexDatas(flexDatas);

        return flexEntireData;
    }

    private void writeReport(DynamicObject sourceRow, String itemKey, Object acctItem) {
        // itemKey is parsed as a Long id of bd_asstacttype, and its name goes into the warning
        // along with the value that failed.
        DynamicObject asstactType = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(itemKey), "bd_asstacttype", "id,name");
        taskContext.getBuildVchContext().getReporter().AddErrorReport(taskContext.getBookInfo(),
                taskContext.getSourceBill(), sourceRow.getLong("id"), "",
                taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId(),
                VoucherCheckItem.AcctItem, VoucherErrLevel.Warning,
                String.format(ResManager.loadKDString("获取核算维度“%1$s”，ID“%2$s”出错，请检查凭证模板配置。", "MainAsstGetHandle_0", "fi-ai-mservice", new Object[0]), asstactType.getString("name"), acctItem),
                taskContext.getBuildType(), taskContext.getBookInfo().getBuildVoucherType().getValue() + "", VoucherOnlineDocument.ASST_ERROR);
    }

    private void writeOrgTypeErrorReport(long billId, Long orgId, Long orgTypeId, String billType) {
        taskContext.getBuildVchContext().getReporter().AddErrorReport(taskContext.getBookInfo(),
                taskContext.getSourceBill(), billId, "",
                taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId(),
                VoucherCheckItem.AcctItem, VoucherErrLevel.Warning,
                () -> {
                    // The supplier loads the org and type names only when the message is built; an
                    // org that is not found shows as an empty name.
                    DynamicObject orgDyo = BaseDataLoader.loadOrg(taskContext, orgId);
                    String orgName = orgDyo == null ? "" : orgDyo.getString("name");
                    String orgType = OrgBizTypeDao.getOryTypeNameById(orgTypeId, billType);
                    return String.format(ResManager.loadKDString("“%1$s”组织不具备“%2$s”职能类型。", "MainAsstGetHandle_1", "fi-ai-mservice", new Object[0]), orgName, orgType);
                },
                taskContext.getBuildType(), taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
    }

    private void preCompile() {
        this.Compile();
    }

    /**
     * Must be set before GetVchFldValue for flex-mapping handles to receive a date.
     */
    public void setBookDate(Date bookDate) {
        this.bookDate = bookDate;
    }

}
