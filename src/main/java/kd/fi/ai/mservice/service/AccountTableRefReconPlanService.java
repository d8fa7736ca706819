/*
 * Strips and restores assist dimensions on reconciliation schemes when an org's account table is
 * versioned. enable loads the org's schemes on the new account table whose entries use the mapped
 * new accounts. For each assist entry it drops dimensions the account no longer carries and saves
 * an update record holding the entry's prior tag and description. disable loads schemes on the old
 * table with the old accounts, writes each record's saved values back into the matching entry,
 * then deletes the record. Each method saves in its own new transaction, which is marked for
 * rollback and rethrows on failure.
 */
package kd.fi.ai.mservice.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.CheckResult;
import kd.bos.ext.fi.accountref.IAccountTableRefService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.accsys.AcctAsstUtil;

/**
 * @desc : 对账方案版本化服务
 */
public class AccountTableRefReconPlanService implements IAccountTableRefService {

    /**
     * Entity of the update records; enable writes them and disable reads and deletes them, so both
     * sides must use this same name.
     */
    private static final String ENTITY_ASSTTYPE_UPDATE = "bd_asstacttype_update";

    /**
     * Fields disable needs to find the entry to restore; befasstvalue holds the JSON map of the
     * entry's prior field values.
     */
    private static final String FIELDS_ASSTTYPE_UPDATE = "id,dataid,entryname,dataentryid,fieldname,befassttype,befasstvalue";

    /**
     * Scheme fields loaded by both methods; mulassistinfo_tag and mulassistinfodesc must be in
     * this list because enable rewrites them and disable restores them before saving.
     */
    private static final String FIELDS_RECONCILIATION_SCHEME = "id,bizapp,org,accounttable,assistentry.tab1_account,"
        + "assistentry.mulassist,assistentry.mulassistinfodesc,assistentry.mulassistinfo_tag,assistentry.amounttype1,"
        + "basedataentry.assistacct,basedataentry.amounttype2,basedataentry.mulassist2";

    private static final Log logger = LogFactory.getLog(AccountTableRefReconPlanService.class);

    @Override
    public void enable(long orgId, Date enableDate, AccountTableRef accountIdRef) {
        QFilter orgFilter = new QFilter("createorg", "=", orgId);
        QFilter acctTableFilter = new QFilter("accounttable", "=", accountIdRef.getNewAccountTableId());
        Map<Long, Long> oldAndNewAccountRef = accountIdRef.getAccountRef().getOldAndNewAccountRef();
        // Uses the map's values, the new account ids, because schemes on the new table point at
        // new accounts; for a mapping {100=200} this filters on account 200.
        QFilter acctFilter = new QFilter("assistentry.tab1_account.id", "in", oldAndNewAccountRef.values());
        QFilter[] filters = { orgFilter, acctTableFilter, acctFilter };
        logger.info(String.format("对账方案开始启用版本化，参数：%s", Arrays.toString(filters)));
        // The map is keyed by scheme primary key, and those keys feed the dataid filter below.
        Map<Object, DynamicObject> schemePlans =
            BusinessDataServiceHelper.loadFromCache("ai_reconciliation_scheme",
                FIELDS_RECONCILIATION_SCHEME, filters);
        if (schemePlans == null || schemePlans.isEmpty()) {
            logger.info(String.format("对账方案版本化启用操作执行完成，原因：未查询到对账方案。参数：%s", Arrays.toString(filters)));
            return;
        }
        Set<Long> schemeIds = new HashSet<>();
        // 查询维度更新记录表，获取已有记录的方案ID集合
        try (DataSet ds = QueryServiceHelper.queryDataSet("AccountTableRef", ENTITY_ASSTTYPE_UPDATE,
            "dataid", new QFilter[] {new QFilter("dataid", "in", schemePlans.keySet())}, null)) {
            // One scheme may own several records (one per changed entry), so ids are collapsed
            // before collecting.
            DataSet rows = ds.distinct();
            for (Row row : rows) {
                schemeIds.add(row.getLong("dataid"));
            }
        }
        List<DynamicObject> dyUptAsstRecords = new ArrayList<>(schemePlans.size());
        Set<DynamicObject> dyUptSchemes = new HashSet<>(schemePlans.size());
        for (Map.Entry<Object, DynamicObject> schemeEntry : schemePlans.entrySet()) {
            DynamicObject scheme = schemeEntry.getValue();
            if (schemeIds.contains(scheme.getLong("id"))) {
                continue;
            }
            DynamicObjectCollection dyAsstEntries = scheme.getDynamicObjectCollection("assistentry");
            for (DynamicObject dyEntry : dyAsstEntries) {
                Long entryId = dyEntry.getLong("id");
                Long acctId = dyEntry.getLong("tab1_account.id");
                // 解析分录的维度信息，移除科目中已不存在的维度，并记录维度更新表
                String mulAssistInfo = dyEntry.getString("mulassistinfo_tag");
                // The tag is a JSON array of strings, each itself a JSON object whose assistId
                // names one dimension.
                List<String> list = JSON.parseArray(mulAssistInfo, String.class);
                // An empty tag parses to null: the entry lists no dimensions.
                if (list == null) {
                    continue;
                }
                Set<Long> asstIds = new HashSet<>(list.size());
                for (String assistInfo : list) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = JSON.parseObject(assistInfo, Map.class);
                    asstIds.add(Long.parseLong(map.get("assistId").toString()));
                }
                // An entry that lists no dimensions has nothing to remove and produces no record.
                if (asstIds.isEmpty()) {
                    continue;
                }
                // Keys are the assist ids the account still carries; the values are numbers used
                // below to match description segments.
                Map<Long, String> asstTypeInAcct = AcctAsstUtil.asstTypeInAcct(acctId);
                List<String> newList = new ArrayList<>(list.size());
                Set<Long> notExistAsstIds = new HashSet<>();
                Map<String, Object> map;
                // Splits the entry's dimensions into kept ones, with their original text and
                // order, and ids no longer on the account.
                for (String assistInfo : list) {
                    map = JSON.parseObject(assistInfo, Map.class);
                    if (asstTypeInAcct.containsKey(Long.parseLong(map.get("assistId").toString()))) {
                        newList.add(assistInfo);
                        continue;
                    }
                    notExistAsstIds.add(Long.parseLong(map.get("assistId").toString()));
                }
                // If every dimension is still on the account, the entry is left untouched and no
                // record is written.
                if (notExistAsstIds.isEmpty()) {
                    continue;
                }
                String mulassistinfodesc = dyEntry.getString("mulassistinfodesc");
                // Segments are separated by ";" and each starts with a dimension number and a
                // comma. A segment is kept when it starts with a number still on the account, and
                // a ";" follows every kept segment. Example: "A01,x;B02,y" with only A01 left
                // becomes "A01,x;".
                String[] assistinfodescs = mulassistinfodesc.split(";");
                StringBuilder newDesc = new StringBuilder();
                for (int i = 0; i < assistinfodescs.length; i++) {
                    int descIndex = i;
                    asstTypeInAcct.values().forEach(number -> {
                        if (assistinfodescs[descIndex].startsWith(number + ",")) {
                            newDesc.append(assistinfodescs[descIndex]).append(";");
                        }
                    });
                }
                // 保留的维度不为空时才修改方案分录
                if (!newList.isEmpty()) {
                    dyEntry.set("mulassistinfo_tag", JSON.toJSONString(newList));
                    dyEntry.set("mulassistinfodesc", newDesc.toString());
                    dyUptSchemes.add(scheme);
                }
                // 只要有维度被移除，就记录维度更新表，用于反启用时的回滚
                Map<String, String> beforeMofify = new HashMap<>(2);
                // Values are taken from the strings read before any set, and the keys are the
                // field names themselves, so disable can set them back one by one.
                beforeMofify.put("mulassistinfo_tag", mulAssistInfo);
                beforeMofify.put("mulassistinfodesc", mulassistinfodesc);
                dyUptAsstRecords.add(getUptAsstRecord(orgId, scheme, entryId, acctId, notExistAsstIds,
                    SerializationUtils.toJsonString(beforeMofify), "mulassistinfo"));
            }
        }
        // Schemes are queued only in a branch that also adds a record, so an empty record list
        // means there is nothing to save.
        if (!dyUptAsstRecords.isEmpty()) {
            // A new transaction keeps these saves apart from the caller's. On failure it is marked
            // for rollback and the exception is rethrown, so schemes and records are never saved
            // without each other.
            try (TXHandle handle = TX.requiresNew("fi_ai_enable_reconplan")) {
                try {
                    // 批量保存方案及更新记录
                    SaveServiceHelper.save(dyUptSchemes.toArray(new DynamicObject[] {}));
                    SaveServiceHelper.save(dyUptAsstRecords.toArray(new DynamicObject[] {}));
                    logger.info(String.format("对账方案版本化启用成功，参数：org=%s, newaccttableid=%s", orgId,
                        accountIdRef.getNewAccountTableId()));
                } catch (Exception ex) {
                    handle.markRollback();
                    logger.error(String.format("对账方案版本化启用失败，参数：org=%s, newaccttableid=%s，错误原因：%s", orgId,
                        accountIdRef.getNewAccountTableId(), ex));
                    throw ex;
                }
            }
        }
        logger.info(
            String.format("对账方案版本化启用操作执行完成，参数：org=%s, newaccttableid=%s", orgId, accountIdRef.getNewAccountTableId()));
    }

    /**
     * Returns the fbasedataid.id of each row, in collection order with duplicates kept; an empty
     * collection yields an empty list.
     */
    public List<Long> getBaseDataIdList(DynamicObjectCollection mulBaseData) {
        List<Long> bastdataidList = new ArrayList<>();
        for (DynamicObject amountType : mulBaseData) {
            bastdataidList.add(amountType.getLong("fbasedataid.id"));
        }
        return bastdataidList;
    }

    /**
     * Builds an unsaved update record for one scheme entry; the caller persists it. The remark
     * joins the removed ids with commas, e.g. account 200 losing 5 and 7 gives "…200…5,7", in set
     * iteration order.
     */
    private DynamicObject getUptAsstRecord(long orgId, DynamicObject scheme, Long entryId, Long acctId,
        Set<Long> notExistAsstIds, String value, String fieldName) {
        DynamicObject dyUptAsstRecord = BusinessDataServiceHelper.newDynamicObject(ENTITY_ASSTTYPE_UPDATE);
        // 创建更新维度表
        dyUptAsstRecord.set("metadata", "ai_reconciliation_scheme");
        dyUptAsstRecord.set("dataid", scheme.getPkValue());
        dyUptAsstRecord.set("entryname", "assistentry");
        dyUptAsstRecord.set("dataentryid", entryId);
        dyUptAsstRecord.set("fieldtype", "A");
        dyUptAsstRecord.set("fieldname", fieldName);
        dyUptAsstRecord.set("befasstvalue", value);
        dyUptAsstRecord.set("creater", RequestContext.get().getCurrUserId());
        dyUptAsstRecord.set("createtime", new Date());
        dyUptAsstRecord.set("org", orgId);
        String asstIds = notExistAsstIds.stream().map(x -> String.valueOf(x)).collect(Collectors.joining(","));
        dyUptAsstRecord.set("remark_tag", String
            .format(ResManager.loadKDString("科目ID为“%1$s”的维度减少：%2$s", "AccountTableRefReconPlanService_0",
                "fi-ai-mservice", new Object[] {}), acctId, asstIds));
        return dyUptAsstRecord;
    }

    @Override
    public CheckResult enableCheck(long orgId, Date enableDate, AccountTableRef accountIdRef) {
        return new CheckResult();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void disable(long orgId, Date disableDate, AccountTableRef accountIdRef) {
        // 创建组织：当前组织，科目表：恢复的科目表，科目：旧科目
        QFilter useOrgFilter = new QFilter("createorg", "=", orgId);
        // Mirrors enable on the other side of the mapping: the old table and the map's keys, the
        // old account ids.
        QFilter acctTableFilter = new QFilter("accounttable", "=", accountIdRef.getOldAccountTableId());
        Map<Long, Long> oldAndNewAccountRef = accountIdRef.getAccountRef().getOldAndNewAccountRef();
        QFilter acctFilter = new QFilter("assistentry.tab1_account.id", "in", oldAndNewAccountRef.keySet());
        QFilter[] filters = { useOrgFilter, acctTableFilter, acctFilter };
        logger
            .info(String.format(ResManager.loadKDString("对账方案开始反启用版本化，参数：%s。", "AccountTableRefReconPlanService_2",
                "fi-ai-mservice", new Object[] {}), Arrays.toString(filters)));
        Map<Object, DynamicObject> schemePlans =
            BusinessDataServiceHelper.loadFromCache("ai_reconciliation_scheme",
                FIELDS_RECONCILIATION_SCHEME, filters);
        if (schemePlans == null || schemePlans.isEmpty()) {
            logger.info(String.format("对账方案版本化反启用操作执行完成，原因：未查询到对账方案。参数：%s", Arrays.toString(filters)));
            return;
        }
        // The loaded scheme ids limit which update records are fetched.
        Set<Object> schemeIds = schemePlans.keySet();
        // 查询会计核算体系反启用前对账方案记录信息
        QFilter entityFilter = new QFilter("metadata", "=", "ai_reconciliation_scheme");
        QFilter idFilter = new QFilter("dataid", "in", schemeIds);
        // Matches the org that getUptAsstRecord stamps on each record, so another org's records
        // for the same scheme are left alone.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter[] updateFilters = new QFilter[] {entityFilter, idFilter, orgFilter};
        // 查询维度更新表并删除数据，恢复对账方案数据
        DynamicObject[] dyUpdateRecords =
            BusinessDataServiceHelper.load(ENTITY_ASSTTYPE_UPDATE, FIELDS_ASSTTYPE_UPDATE, updateFilters);
        // Without records enable changed nothing here, so there is nothing to restore.
        if (dyUpdateRecords == null || dyUpdateRecords.length == 0) {
            logger.info(String.format("对账方案版本化反启用操作执行完成，原因：未查询到维度记录。参数：%s",
                Arrays.toString(updateFilters)));
            return;
        }
        List<DynamicObject> updateSchemePlans = new ArrayList<>(schemePlans.size());
        List<Object> deleteUptRecords = new ArrayList<>(dyUpdateRecords.length);
        for (DynamicObject dyRecord : dyUpdateRecords) {
            Boolean isDelete = Boolean.FALSE;
            Long schemeId = dyRecord.getLong("dataid");
            // A record whose scheme was not loaded by the filters above is skipped and kept for
            // later.
            DynamicObject dySchemePlan = schemePlans.get(schemeId);
            if (dySchemePlan == null) {
                continue;
            }
            String entryName = dyRecord.getString("entryname");
            long dataEntryId = dyRecord.getLong("dataentryid");
            // 按记录中的修改前值还原分录字段
            String befasstvalue = dyRecord.getString("befasstvalue");
            // The entry collection name comes from the record; enable always writes "assistentry".
            DynamicObjectCollection dyEntries = dySchemePlan.getDynamicObjectCollection(entryName);
            for (DynamicObject dyEty : dyEntries) {
                long entryId = dyEty.getLong("id");
                if (dataEntryId == entryId) {
                    // Each key of the saved map is a field name, and its value is written back
                    // into the entry unchanged.
                    Map<String, String> beforeModify = SerializationUtils.fromJsonString(befasstvalue, Map.class);
                    for (Map.Entry<String, String> entry : beforeModify.entrySet()) {
                        dyEty.set(entry.getKey(), entry.getValue());
                    }
                    isDelete = Boolean.TRUE;
                }
            }
            // 只有分录已还原的记录才删除
            if (isDelete) {
                // 初始化需要删除的数据
                updateSchemePlans.add(dySchemePlan);
                deleteUptRecords.add(dyRecord.getPkValue());
            }
        }
        if (!deleteUptRecords.isEmpty()) {
            try (TXHandle handle = TX.requiresNew("fi_ai_disenable_reconplan")) {
                try {
                    // 批量保存方案及删除更新记录
                    SaveServiceHelper.save(updateSchemePlans.toArray(new DynamicObject[] {}));
                    // All loaded records share one entity, so the first record's type serves for
                    // the whole delete; the array is non-empty because the method returned earlier
                    // otherwise.
                    DeleteServiceHelper.delete(dyUpdateRecords[0].getDataEntityType(), deleteUptRecords.toArray());
                    logger
                        .info(String.format("对账方案版本化反启用成功，参数：org=%s, oldaccttableid=%s", orgId,
                            accountIdRef.getOldAccountTableId()));
                } catch (Exception ex) {
                    handle.markRollback();
                    logger.error(String.format("对账方案版本化反启用失败，参数：org=%s, oldaccttableid=%s，错误原因：%s", orgId,
                        accountIdRef.getOldAccountTableId(), ex));
                    throw ex;
                }
            }
        }
        logger.info(String.format("对账方案版本化反启用操作执行完成，参数：org=%s, oldaccttableid=%s", orgId,
            accountIdRef.getOldAccountTableId()));
    }

    @Override
    public CheckResult disableCheck(long orgId, Date disableDate, AccountTableRef accountIdRef) {
        return new CheckResult();
    }

}
