/*
 * Static loaders that read base data for voucher building through QueryServiceHelper. They turn
 * rows into builder types such as accounts, periods, dimension types, cash flow items and mapping
 * results. Several results are cached in maps held by the build or task context: named maps
 * created on demand by cache, plus the context's own account, cash flow item, master-id and
 * entity-type maps. Repeated calls within one build reuse those reads, while the other loaders
 * query on every call. Most lookups return null, 0 or the input value when nothing is found, but
 * the dimension-type loaders throw KDBizException.
 */
package kd.fi.ai.mservice.dao;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.ext.fi.ai.builder.plugin.fieldenum.VchTplFieldSort;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.fi.ai.AccountMapType;
import kd.fi.ai.AccountMapTypeFieldMapEntry;
import kd.fi.ai.AccountView;
import kd.fi.ai.AsstDimMapType;
import kd.fi.ai.AsstactType;
import kd.fi.ai.CashFlowItem;
import kd.fi.ai.Period;
import kd.fi.ai.VchTplExtField;
import kd.fi.ai.builder.DapMasterIdCacheKey;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * 凭证生成读取的基础资料，按本次生成的上下文缓存
 */
public class BaseDataLoader {
    /**
     * Columns read for every account; toAccount reads each of them.
     */
    private static final String ACCOUNT_FIELDS = "id,number,longnumber,accounttable,isleft,iscash,isbank,iscashequivalent,accheck,"
            + "isqty,acctcurrency,enable,budgettype,issunyi";

    @SuppressWarnings("unchecked")
    private static <T> Map<Object, T> cache(IBuildVchContext ctx, String name) {
        // One map per name inside the context cache, created on first use. The cast is unchecked,
        // so callers must keep one value type per name.
        return (Map<Object, T>) ctx.getCache().computeIfAbsent(name, k -> new HashMap<>());
    }

    /** 凭证模板扩展字段配置 */
    public static List<VchTplExtField> loadVchTplExtFields() {
        List<VchTplExtField> fields = new ArrayList<>();
        // Reads every row, unfiltered and uncached, into a new list on each call.
        for (DynamicObject row : QueryServiceHelper.query("ai_vchtplextfield", "fieldname,tplfieldkey,tplfieldname,fieldsort,mergekey", null)) {
            VchTplExtField field = new VchTplExtField();
            field.setFieldName(row.getString("fieldname"));
            field.setTplFieldKey(row.getString("tplfieldkey"));
            field.setTplFieldName(row.getString("tplfieldname"));
            field.setVchTplFieldSort(VchTplFieldSort.valueOf(row.getString("fieldsort")));
            field.setMergeKey(row.getBoolean("mergekey"));
            fields.add(field);
        }
        return fields;
    }

    /**
     * Builds the account from the header row, then queries its currency and check-item entries.
     * That query can return one row per entry combination, hence the zero and duplicate checks.
     * Each account built here is also put into the context's account map.
     */
    private static AccountView toAccount(IBuildVchContext ctx, DynamicObject row) {
        AccountView view = new AccountView();
        view.setId(row.getLong("id"));
        view.setNumber(row.getString("number"));
        view.setLongNumber(row.getString("longnumber"));
        view.setAcctTableId(row.getLong("accounttable"));
        view.setIsleft(row.getBoolean("isleft"));
        view.setIscash(row.getBoolean("iscash"));
        view.setIsbank(row.getBoolean("isbank"));
        view.setIscashequivalent(row.getBoolean("iscashequivalent"));
        view.setAccheck(row.getBoolean("accheck"));
        view.setIsqty(row.getBoolean("isqty"));
        view.setAcctCurrency(row.getString("acctcurrency"));
        view.setEnable(row.getBoolean("enable"));
        view.setBudgetType(row.getBoolean("budgettype"));
        view.setIssunyi(row.getBoolean("issunyi"));
        QFilter byAccount = new QFilter("id", "=", view.getId());
        for (DynamicObject e : QueryServiceHelper.query("bd_accountview", "currencyentry.currency,checkitementry.asstactitem.flexfield", byAccount.toArray())) {
            // Rows with currency 0 are not added to the currency set.
            if (e.getLong("currencyentry.currency") != 0L) {
                view.getAcctCurrencySet().add(e.getLong("currencyentry.currency"));
            }
            String flexField = e.getString("checkitementry.asstactitem.flexfield");
            // Each flex field is kept once, in the order first seen.
            if (flexField != null && !view.getAsstactitemFlexFields().contains(flexField)) {
                view.getAsstactitemFlexFields().add(flexField);
            }
        }
        ctx.getAccounts().put(view.getId(), view);
        return view;
    }

    /** 按id取科目，取不到时为 null */
    public static AccountView loadAccount(IBuildVchContext ctx, Long accountId) {
        // A null or 0 id returns null without a query.
        if (accountId == null || accountId == 0L) {
            return null;
        }
        AccountView view = ctx.getAccounts().get(accountId);
        // The context map is checked first, and a miss queries once while toAccount stores the
        // result. An id that is not found is not remembered, so it is queried again on the next
        // call.
        if (view == null) {
            DynamicObject row = QueryServiceHelper.queryOne("bd_accountview", ACCOUNT_FIELDS, new QFilter("id", "=", accountId).toArray());
            view = row == null ? null : toAccount(ctx, row);
        }
        return view;
    }

    /** 按编码取科目表下的科目，取不到时为 null */
    public static AccountView loadAccountByNumAndOrg(IBuildVchContext ctx, String number, long orgId, long accountTableId, Date date) {
        // Number-to-id map keyed by table and number: table 5 and number 1001 give the key
        // "5|1001".
        Map<Object, Long> ids = cache(ctx, "accountByNumber");
        String key = accountTableId + "|" + number;
        Long id = ids.get(key);
        if (id == null) {
            QFilter filter = new QFilter("number", "=", number).and(new QFilter("accounttable", "=", accountTableId));
            DynamicObject row = QueryServiceHelper.queryOne("bd_accountview", ACCOUNT_FIELDS, filter.toArray());
            if (row == null) {
                return null;
            }
            id = toAccount(ctx, row).getId();
            ids.put(key, id);
        }
        // Going through loadAccount returns the view stored by toAccount.
        return loadAccount(ctx, id);
    }

    public static Period loadPeriod(IBuildVchContext ctx, long periodId) {
        // Period cache keyed by the boxed period id.
        Map<Object, Period> periods = cache(ctx, "period");
        Period period = periods.get(periodId);
        if (period == null) {
            DynamicObject row = QueryServiceHelper.queryOne("bd_period", "id,name,begindate,enddate", new QFilter("id", "=", periodId).toArray());
            // A missing period is not cached, so it is queried again next time.
            if (row == null) {
                return null;
            }
            period = new Period(row.getLong("id"), row.getString("name"), row.getDate("begindate"), row.getDate("enddate"));
            periods.put(periodId, period);
        }
        return period;
    }

    /** 期间类型下包含该日期的期间 */
    public static Period loadPeriodByDate(IBuildVchContext ctx, long periodTypeId, Date date) {
        // The date must fall within the begin and end dates, both inclusive.
        QFilter filter = new QFilter("periodtype", "=", periodTypeId).and(new QFilter("begindate", "<=", date))
                .and(new QFilter("enddate", ">=", date));
        DynamicObject row = QueryServiceHelper.queryOne("bd_period", "id", filter.toArray());
        // The found id goes through loadPeriod, so the period is cached.
        return row == null ? null : loadPeriod(ctx, row.getLong("id"));
    }

    public static DynamicObject loadOrg(ISingleTaskContext taskContext, Long orgId) {
        // Loads only the name field, through the platform's single-object cache.
        return BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "name");
    }

    /** 维度类型（核算维度、业务信息维度、说明性维度），不存在时为 null */
    public static AsstactType loadItemType(IBuildVchContext ctx, String entity, Object id) {
        // The entity name is also the cache name, so each dimension entity gets its own map, keyed
        // by the id object as passed. A String "5" and a Long 5 are separate keys.
        Map<Object, AsstactType> types = cache(ctx, entity);
        AsstactType type = types.get(id);
        if (type == null) {
            DynamicObject row = QueryServiceHelper.queryOne(entity, "id,name,valuesource,valuetype,flexfield,assistanttype",
                    new QFilter("id", "=", Long.valueOf(id.toString())).toArray());
            if (row == null) {
                return null;
            }
            String valueSource = row.getString("valuesource");
            // An empty value source is stored as null.
            type = new AsstactType(row.getLong("id"), row.getString("name"), valueSource == null || valueSource.isEmpty() ? null : valueSource,
                    row.getString("valuetype"), row.getString("flexfield"), row.getLong("assistanttype"));
            types.put(id, type);
        }
        return type;
    }

    /** 核算维度类型，不存在时按给出的信息报错 */
    public static AsstactType loadAsstactType(IBuildVchContext ctx, String id, Supplier<String> notFoundMessage) {
        AsstactType type = loadItemType(ctx, "bd_asstacttype", id);
        // The error text is built only on failure, through the supplier.
        if (type == null) {
            throw new KDBizException(notFoundMessage.get());
        }
        return type;
    }

    /** 业务信息维度类型 */
    public static AsstactType loadBizAsstactType(IBuildVchContext ctx, Long id) {
        AsstactType type = loadItemType(ctx, "ai_bizasstacttype", id);
        if (type == null) {
            // The message is the entity name followed by the id.
            throw new KDBizException("ai_bizasstacttype:" + id);
        }
        return type;
    }

    /**
     * 维度值（基础资料id）转为其 masterid；先取本任务批量加载的缓存，没有时直接查询。取不到为 0
     */
    public static Object loadAcctItemMasterID(IBuildVchContext ctx, Object value, String entity, long orgId, Long assistantTypeId) {
        // Metadata is looked up first. Entities without a masterid property, and values that are
        // not numbers, return the value unchanged.
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Long id = value instanceof Number ? ((Number) value).longValue() : null;
        if (type.getProperty("masterid") == null || id == null) {
            return value;
        }
        DapMasterIdCacheKey key = new DapMasterIdCacheKey().setEntityKey(entity).setId(id).setOrgId(orgId);
        // Detail rows of assistant data also key on their assistant type, so cache entries differ
        // per type.
        if ("bos_assistantdata_detail".equals(entity) && assistantTypeId != null && assistantTypeId != 0L) {
            key.setGroupId(assistantTypeId);
        }
        // The shared cache is keyed by the key's string form. A miss is queried and stored,
        // including 0 for an id that is not found, so that id is not queried again.
        Long masterId = ctx.getNewAcctItemMasterIDCache().get(key.toString());
        if (masterId == null) {
            DynamicObject row = QueryServiceHelper.queryOne(entity, "masterid", new QFilter("id", "=", id).toArray());
            masterId = row == null ? 0L : row.getLong("masterid");
            ctx.getNewAcctItemMasterIDCache().put(key.toString(), masterId);
        }
        return masterId;
    }

    /** 按 masterid 取组织可用的基础资料id，取不到时为 masterid 本身 */
    public static Long getBaseDataByMasterId(String entity, long masterId, long orgId) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id", new QFilter("masterid", "=", masterId).toArray());
        return row == null ? masterId : row.getLong("id");
    }

    /**
     * Fills the given type's field-map list from the mapping entries of the row with that id. Rows
     * with no field key, such as those of a type without entries, are skipped. Nothing is cached,
     * so each call queries again and adds to the passed object.
     */
    private static <T extends AccountMapType> T loadMapType(T mapType, Long id) {
        QFilter filter = new QFilter("id", "=", id);
        for (DynamicObject row : QueryServiceHelper.query("ai_accountmaptype", "fieldmapentry.entityid,fieldmapentry.fieldkey,fieldmapentry.datatype",
                filter.toArray())) {
            if (row.getString("fieldmapentry.fieldkey") == null) {
                continue;
            }
            AccountMapTypeFieldMapEntry entry = new AccountMapTypeFieldMapEntry();
            entry.setEntityid(row.getString("fieldmapentry.entityid"));
            entry.setFieldkey(row.getString("fieldmapentry.fieldkey"));
            entry.setDataType(row.getString("fieldmapentry.datatype"));
            mapType.fieldMapEntrys.add(entry);
        }
        return mapType;
    }

    /** 科目影响因素映射类型 */
    public static AccountMapType loadAccountmaptype(ISingleTaskContext taskContext, Long id) {
        return loadMapType(new AccountMapType(), id);
    }

    /** 核算维度映射类型 */
    public static AsstDimMapType loadAsstdimmaptype(IBuildVchContext ctx, Long id) {
        return loadMapType(new AsstDimMapType(), id);
    }

    /**
     * Returns the first row whose input value matches and whose optional start and end dates
     * contain the date. A null date accepts the first matching row whatever its dates.
     */
    private static DynamicObject findMapping(long mappingId, String inputValue, Date date) {
        QFilter filter = new QFilter("id", "=", mappingId).and(new QFilter("mapentry.inputvalue", "=", inputValue));
        for (DynamicObject row : QueryServiceHelper.query("ai_accountmaptype",
                "mapentry.account,mapentry.account.number,mapentry.outputvalue,mapentry.startdate,mapentry.enddate", filter.toArray())) {
            Date start = row.getDate("mapentry.startdate");
            Date end = row.getDate("mapentry.enddate");
            // A date equal to the start or end date is accepted, since before and after are
            // strict.
            if (date == null || (start == null || !date.before(start)) && (end == null || !date.after(end))) {
                return row;
            }
        }
        return null;
    }

    /** 影响因素值（逗号连接）映射到的科目id */
    public static Long loadMappedAccount(ISingleTaskContext taskContext, long mappingId, String inputValue) {
        DynamicObject row = findMapping(mappingId, inputValue, null);
        // Account 0 in the mapping row counts as no account.
        return row == null || row.getLong("mapentry.account") == 0L ? null : row.getLong("mapentry.account");
    }

    /** 输入值（逗号连接）在记账日期映射到的科目编码 */
    public static String loadMappedAccountNumber(ISingleTaskContext taskContext, long mappingId, String inputValue, Date date) {
        DynamicObject row = findMapping(mappingId, inputValue, date);
        return row == null ? null : row.getString("mapentry.account.number");
    }

    /** 基础资料映射：输入值映射到的输出值，没有映射时为原值 */
    public static Object loadBaseDataMappingData(IBuildVchContext ctx, Long mappingId, Object value) {
        // A null value skips the lookup and returns null.
        DynamicObject row = value == null ? null : findMapping(mappingId, value.toString(), null);
        return row == null ? value : row.get("mapentry.outputvalue");
    }

    public static boolean entityHasLongNumber(ISingleTaskContext taskContext, String entity) {
        // Entity metadata is cached per entity in the task context; the result is true when the
        // entity has a longnumber property.
        return taskContext.getBaseDateEntityTypeCache().computeIfAbsent(entity, EntityMetadataCache::getDataEntityType)
                .getProperty("longnumber") != null;
    }

    /** 汇率表中原币对本位币在该日期有效的汇率，取不到时为 null */
    public static BigDecimal loadExchangeRate(IBuildVchContext ctx, long exRateTableId, long currencyId, long localCurrencyId, Date date) {
        // Considers rates effective on or before the date, newest first, and keeps at most one
        // row. Later-dated rates are ignored, and the result is null when none exist.
        QFilter filter = new QFilter("exratetable", "=", exRateTableId).and(new QFilter("cur", "=", currencyId))
                .and(new QFilter("orgcur", "=", localCurrencyId)).and(new QFilter("effdate", "<=", date));
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_exrate", "excval", filter.toArray(), "effdate desc", 1);
        return rows.isEmpty() ? null : rows.get(0).getBigDecimal("excval");
    }

    /** 现金流量项目，取不到时为 null */
    public static CashFlowItem loadCashflowItem(IBuildVchContext ctx, long id) {
        // Found items go into the context's cash flow map. An id that is not found is not stored
        // and is queried again.
        CashFlowItem item = ctx.getCashflowItems().get(id);
        if (item == null) {
            DynamicObject row = QueryServiceHelper.queryOne("bd_cashflowitem", "id,direction", new QFilter("id", "=", id).toArray());
            if (row == null) {
                return null;
            }
            item = new CashFlowItem();
            item.setId(id);
            item.setDirection(row.getString("direction"));
            ctx.getCashflowItems().put(id, item);
        }
        return item;
    }

    /** 扩展字段引用的基础资料：按 id 或编码字段取 */
    public static List<DynamicObject> loadExtFldBaseData(ISingleTaskContext taskContext, String entity, long orgId, Set<?> values, String field) {
        // Selects id and the given field, keeping rows whose field value is in values, then copies
        // them into a new list.
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id," + ("id".equals(field) ? "" : field),
                new QFilter(field, "in", values).toArray());
        return new ArrayList<>(rows);
    }

    /** 去掉没有值的维度 */
    public static FlexEntireData checkFlexEntireData(FlexEntireData data) {
        // Works in place on the passed object, which is also returned.
        data.getFlexDatas().removeIf(d -> d.getValue() == null || "".equals(d.getValue()));
        return data;
    }

    /** 预置现金流量项目：先前批量加载的结果，没有时为 0 */
    public static Long loadPresetCfItemFromCache(IBuildVchContext ctx, long orgId, long acctId, long assgrpId, int dc, String itemType) {
        Map<Object, Long> presets = cache(ctx, "presetCfItem");
        // The key is the plain concatenation of the parts, as built in batchLoadPresetCfItemID.
        // Org 1, account 23, group 4, dc 1 and type "A" give "12341A".
        Long id = presets.get("" + orgId + acctId + assgrpId + dc + itemType);
        return id == null ? 0L : id;
    }

    /** 批量取预置现金流量项目，键为 组织id+科目id+核算维度组id+方向+项目类型 */
    public static Map<String, Long> batchLoadPresetCfItemID(IBuildVchContext ctx, long acctOrgId, long acctTableId,
                                                            Set<PresetCashFlowItemParam> items) {
        Map<String, Long> result = new HashMap<>(items.size());
        Map<Object, Long> presets = cache(ctx, "presetCfItem");
        for (PresetCashFlowItemParam item : items) {
            // One query per item. Items are matched by account long number, while the stored key
            // uses the account id.
            QFilter filter = new QFilter("org", "=", acctOrgId).and(new QFilter("accounttable", "=", acctTableId))
                    .and(new QFilter("acctlongnumber", "=", item.getAcctLongnumber())).and(new QFilter("dc", "=", item.getDc()))
                    .and(new QFilter("itemtype", "=", item.getItemType()));
            DynamicObject row = QueryServiceHelper.queryOne("ai_presetcashflow", "cfitem", filter.toArray());
            // Items with no preset row are left out of both the result and the cache, so
            // loadPresetCfItemFromCache returns 0 for them.
            if (row != null) {
                String key = "" + acctOrgId + item.getAcctId() + item.getAssgrp() + item.getDc() + item.getItemType();
                result.put(key, row.getLong("cfitem"));
                presets.put(key, row.getLong("cfitem"));
            }
        }
        return result;
    }
}
