/*
 * Supports reverse association between business vouchers (ai_bizvoucher) and general ledger
 * vouchers (gl_voucher) for source bills tracked in ai_daptracker. Query helpers find tracked
 * bills and voucher ids, load business vouchers with template extension fields, and test which
 * bills have voucher entries, balanced local amounts or unlinked entries. The extension-field maps
 * are cached per thread, and the GL map is always derived from the business-voucher map.
 * saveReverseData does the writing in a fixed order: save GL vouchers, run the gl_voucher save
 * operation, report and delete failures, then save business vouchers, copy their sub-entries, save
 * trackers, set the reverse flag, write back to bills and report. buildVoucherNumber assigns bill
 * numbers from each organization's code rule, in batches per group of rule-field values.
 */
package kd.fi.ai.mservice.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.ai.VchTplExtField;
import kd.fi.ai.mservice.builder.reporter.BuildVchReporter;
import kd.fi.ai.mservice.builder.reporter.ReportHeader;
import kd.fi.ai.mservice.dao.BaseDataLoader;
import kd.fi.ai.util.VchTemplateMultiLangUtil;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.v2.fah.utils.StringUtils;

public class ReverseUtil {

    private static final Log logger = LogFactory.getLog(ReverseUtil.class);

    /**
     * Base select list for ai_bizvoucher: header fields first, then entryentity fields, with
     * referenced objects read as "x.id x". getBizVoucherByVchIds adds ",field" pieces after it, so
     * the list must not end with a comma.
     */
    private static final String SQL = "billno,billstatus,org.id org,period,attachment,sourcebill.id sourcebill,sourcebillid," +
            "glvoucherid,templateid,sourcebillno,buildglvoucher,creator,createtime,modifier,modifytime,sourcesys.id sourcesys," +
            "localcur.id localcur,book.id book,description,sourcetype,vdescription,debitlocamount,creditlocamount,glbillno," +
            "bizdate,bookeddate,booktype.id booktype,existentry,mainstatus,suppstatus,vouchertype.id vouchertype," +
            // 分录
            "entryentity.entrydc,entryentity.parentid,entryentity.edescription,entryentity.account,entryentity.currency,entryentity.localrate," +
            "entryentity.measureunit,entryentity.assgrp,entryentity.debitori,entryentity.creditori,entryentity.debitlocal,entryentity.creditlocal," +
            "entryentity.price,entryentity.quantity,entryentity.maincfitem,entryentity.maincfamount,entryentity.sourcebillentry,entryentity.maincfassgrp," +
            "entryentity.expiredate,entryentity.businessnum,entryentity.oriamount,entryentity.ratetype,entryentity.supfamount,entryentity.supcfitem," +
            "entryentity.comassist1,entryentity.comassist2,entryentity.relentitykey,entryentity.sourceentrykey,entryentity.belongsbill,entryentity.belongsbillid";

    /**
     * 凭证基础的单据id
     *
     * @param pkIds
     * @param billType
     * @param reverseflag
     * @return
     */
    public static Set<Long> getExistTrackerBillIds(Set<Long> pkIds, String billType, String reverseflag) {
        // Each matching tracker row adds its source bill id, and the set collapses a bill that has
        // several trackers. The result is always a subset of pkIds.
        Set<Long> result = new HashSet<>(pkIds.size());
        QFilter typeFilter = new QFilter("billtype", "=", billType);
        QFilter idFilter = new QFilter("sourcebillid", "in", pkIds);
        QFilter statusFilter = new QFilter("reverseflag", "=", reverseflag);
        DynamicObjectCollection dys = QueryServiceHelper.query("ai_daptracker", "id,sourcebillid",
                new QFilter[]{typeFilter, idFilter, statusFilter});
        for (DynamicObject dynamicObject : dys) {
            result.add(dynamicObject.getLong("sourcebillid"));
        }
        return result;
    }


    /**
     * Same tracker filter as getExistTrackerBillIds, but the reverse flag is fixed to "0" and the
     * voucher ids are collected instead of the source bill ids.
     */
    public static Set<Long> getTrackerVoucherIds(Set<Long> pkIds, String billType) {
        Set<Long> result = new HashSet<>(pkIds.size());
        QFilter typeFilter = new QFilter("billtype", "=", billType);
        QFilter idFilter = new QFilter("sourcebillid", "in", pkIds);
        QFilter statusFilter = new QFilter("reverseflag", "=", "0");
        DynamicObjectCollection dys = QueryServiceHelper.query("ai_daptracker", "id,voucherid",
                new QFilter[]{typeFilter, idFilter, statusFilter});
        for (DynamicObject dynamicObject : dys) {
            result.add(dynamicObject.getLong("voucherid"));
        }
        return result;
    }


    /**
     * Extension fields are loaded together with the base list. Fields in the "Entry" category get
     * the entryentity. prefix and every other category is treated as a header field; for example
     * {"Entry":{"a"}, other:{"b"}} appends ",entryentity.a,b".
     */
    public static DynamicObject[] getBizVoucherByVchIds(QFilter[] filters) {
        // 凭证模板扩展字段
        Map<String, Set<String>> extFields = getBizVoucherExtFields();
        StringBuilder sb = new StringBuilder(SQL);
        for (Map.Entry<String, Set<String>> entry : extFields.entrySet()) {
            if ("Entry".equals(entry.getKey())) {
                // 表体
                for (String field : entry.getValue()) {
                    sb.append(",").append("entryentity.").append(field);
                }
            } else {
                // 表头
                for (String field : entry.getValue()) {
                    sb.append(",").append(field);
                }
            }
        }

        return BusinessDataServiceHelper.load("ai_bizvoucher", sb.toString(), filters, null);
    }


    /**
     * The supplier returns null, so only the first call on a thread builds the map; later calls on
     * that thread get the cached map.
     */
    public static Map<String, Set<String>> getBizVoucherExtFields() {
        Map<String, Set<String>> bizVoucherFieldMap = (Map<String, Set<String>>) ThreadCache.get("ReverseUtil.getBizVoucherExtFields", () -> null);
        if (null == bizVoucherFieldMap) {
            bizVoucherFieldMap = new HashMap<>(5);
            List<VchTplExtField> extFields = BaseDataLoader.loadVchTplExtFields();
            //业务凭证 模板扩展字段
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType("ai_bizvoucher");
            // A template extension field is kept only when ai_bizvoucher has a property of that
            // name with a non-empty alias. It is grouped under the enum name of its field sort,
            // which is how "Entry" keys arise.
            for (VchTplExtField extField : extFields) {
                IDataEntityProperty property = entityType.findProperty(extField.getFieldName());
                if ((null == property) || StringUtils.isEmpty(property.getAlias())) {
                    continue;
                }
                bizVoucherFieldMap.computeIfAbsent(extField.getVchTplFieldSort().name(), k -> new HashSet<>()).add(extField.getFieldName());
            }
            ThreadCache.put("ReverseUtil.getBizVoucherExtFields", bizVoucherFieldMap);
        }
        return bizVoucherFieldMap;
    }

    /**
     * 按字段分类分组的凭证扩展字段，分录字段的分类为 Entry
     *
     * @return
     */
    public static Map<String, Set<String>> getGlVoucherExtFields() {
        // Cached per thread like getBizVoucherExtFields and built from its result.
        Map<String, Set<String>> voucherFieldMap = (Map<String, Set<String>>) ThreadCache.get("ReverseUtil.getGlVoucherExtFields", () -> null);
        if (null == voucherFieldMap) {
            Map<String, Set<String>> bizVoucherFieldMap = getBizVoucherExtFields();
            voucherFieldMap = new HashMap<>(5);
            //凭证 模板扩展字段
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType("gl_voucher");
            // Keeps each category's business-voucher fields that gl_voucher also defines with a
            // non-empty alias. A category where no field survives has no key in the result.
            for (Map.Entry<String, Set<String>> entry : bizVoucherFieldMap.entrySet()) {
                Set<String> fieldSet = entry.getValue();
                for (String field : fieldSet) {
                    //凭证字段
                    IDataEntityProperty property = entityType.findProperty(field);
                    if ((null == property) || StringUtils.isEmpty(property.getAlias())) {
                        continue;
                    }
                    voucherFieldMap.computeIfAbsent(entry.getKey(), k -> new HashSet<>()).add(field);
                }
            }

            ThreadCache.put("ReverseUtil.getGlVoucherExtFields", voucherFieldMap);
        }
        return voucherFieldMap;
    }

    /**
     * 科目版本 转换
     *
     * @return
     */
    public static DynamicObject getAccountDynamicObject(Long accountId, Long accountMasterId, Long periodId, Long orgId, Long bookTypeId) {
        // Builds an unsaved bd_accountview object that carries only the id. The period is read
        // from cache, and AccountRefUtils resolves the account version that applies to that
        // period, org and book type. The other replace parameters are given as 0 or an empty
        // string.
        DynamicObject accountDyn = ORM.create().newDynamicObject("bd_accountview");
        accountDyn.set("id", accountId);
        DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        AccountVersionReplaceParam rep = new AccountVersionReplaceParam(orgId, accountMasterId, 0L,
                0L, "", periodDyn, bookTypeId, accountDyn, 0L);
        return AccountRefUtils.getCurAccountForDap(rep);
    }


    public static Set<Long> getHasBizVoucherEntry(String billType, Collection<Long> billIds) {
        // First step: business voucher id to booked date, for every voucher of the given bills. A
        // bill with several vouchers contributes several entries.
        Map<Long, Date> bizDateMap = getBizVoucherIdAndDates(billType, billIds);
        Set<Long> hasBizVchEntrySet = new HashSet<>(billIds.size());
        // The early return also protects the max/min .get() calls below, which would throw on an
        // empty stream.
        if (bizDateMap.size() == 0) {
            return hasBizVchEntrySet;
        }
        Collection<Date> bookedDates = bizDateMap.values();
        SqlBuilder sql = new SqlBuilder();
        // The inner join keeps only vouchers with at least one entry row, and distinct returns
        // each source bill once.
        sql.append("select distinct bizHdr.fsourcebillid from t_ai_bizvoucher bizHdr inner join t_ai_bizvoucherentry tab on", new Object[0]).append("bizHdr.fid = tab.fid where ", new Object[0]).appendIn("bizHdr.fid", bizDateMap.keySet().toArray());
        HintCondition hintBillType = new HintCondition("fsourcebill", FilterType.eq, billType);

        // The booked-date range bounds the sharding hint. For vouchers booked on days d1 < d2 <
        // d3, the hint is fbookeddate >= d1 and <= d3, together with the bill type.
        Date maxDate = bookedDates.stream().max(Date::compareTo).get();
        Date minDate = bookedDates.stream().min(Date::compareTo).get();

        HintCondition hintDateMin = new HintCondition("Fbookeddate", FilterType.ge, minDate);
        HintCondition hintDateMax = new HintCondition("Fbookeddate", FilterType.le, maxDate);
        // The hint context stays open around the query so that routing to t_ai_bizvoucher shards
        // uses these conditions. Closing it ends the hint.
        try (ShardingHintContext ctx =
                     ShardingHintContext.createAndSet("t_ai_bizvoucher", new HintCondition[]{hintBillType, hintDateMin, hintDateMax}).prepareShardingIndex()
        ) {
            try (DataSet dataSet = DB.queryDataSet(ReverseUtil.class.getName(), FAHCommonConstant.AI, sql)) {
                for (Row row : dataSet) {
                    hasBizVchEntrySet.add(row.getLong("fsourcebillid"));
                }
            }
        }
        return hasBizVchEntrySet;
    }

    private static Map<Long, Date> getBizVoucherIdAndDates(String billType, Collection<Long> billIds) {
        SqlBuilder sb = new SqlBuilder();
        // Filters by bill type and source bill ids. No sharding hint is set here, so the booked
        // dates are not yet known.
        sb.append("select fid,fbookeddate from t_ai_bizvoucher where ", new Object[0]).append("fsourcebill = ?", new Object[]{billType}).appendIn(" and fsourcebillid", billIds.toArray());
        // Rows are read into a map keyed by voucher fid; a repeated fid keeps the last date read.
        Map<Long, Date> bizDateMap = DB.query(FAHCommonConstant.AI, sb, r -> {
            Map<Long, Date> map = new HashMap<>(billIds.size());
            while (r.next()) {
                map.put(r.getLong("fid"), r.getDate("fbookeddate"));
            }
            return map;
        });
        return bizDateMap;
    }

    /**
     * 获取存在反关联凭证
     *
     * @param billType   单据类型
     * @param billIds    单据id
     * @return Set<Long> 凭证id
     */
    public static Set<Long> getHasReverseFields(String billType, Collection<Long> billIds) {
        // Same two-step, sharding-hinted pattern as getHasBizVoucherEntry, but the result is GL
        // voucher ids.
        Map<Long, Date> bizDateMap = getBizVoucherIdAndDates(billType, billIds);
        Set<Long> hasBizVchEntrySet = new HashSet<>(billIds.size());
        if (bizDateMap.size() == 0) {
            return hasBizVchEntrySet;
        }
        Collection<Date> bookedDates = bizDateMap.values();
        SqlBuilder sql = new SqlBuilder();
        // Only entries whose fbelongsbillid is 0 match, so a GL voucher is returned when its
        // business voucher has at least one such entry.
        sql.append("select distinct bizHdr.fglvoucherid from t_ai_bizvoucher bizHdr inner join t_ai_bizvoucherentry tab on", new Object[0]).append("bizHdr.fid = tab.fid and tab.fbelongsbillid = 0 where ", new Object[0]).appendIn(" bizHdr.fid", bizDateMap.keySet().toArray());
        HintCondition hintBillType = new HintCondition("fsourcebill", FilterType.eq, billType);

        Date maxDate = bookedDates.stream().max(Date::compareTo).get();
        Date minDate = bookedDates.stream().min(Date::compareTo).get();

        HintCondition hintDateMin = new HintCondition("Fbookeddate", FilterType.ge, minDate);
        HintCondition hintDateMax = new HintCondition("Fbookeddate", FilterType.le, maxDate);
        try (ShardingHintContext ctx =
                     ShardingHintContext.createAndSet("t_ai_bizvoucher", new HintCondition[]{hintBillType, hintDateMin, hintDateMax}).prepareShardingIndex()
        ) {
            try (DataSet dataSet = DB.queryDataSet(ReverseUtil.class.getName(), FAHCommonConstant.AI, sql)) {
                for (Row row : dataSet) {
                    hasBizVchEntrySet.add(row.getLong("fglvoucherid"));
                }
            }
        }
        return hasBizVchEntrySet;
    }

    /**
     * 更新存在反关联凭证的分录数据
     *
     * @param billType   单据类型
     * @param billIdSet  单据id
     */
    public static void updateReverseFields(String billType, Set<Long> billIdSet) {
        logger.info("update bizvoucherentry belongids {} ", billIdSet);
        // The update call runs only when at least one GL voucher has such entries, so an empty
        // result touches no data.
        Set<Long> voucherIdSet = getHasReverseFields(billType, billIdSet);
        if (!voucherIdSet.isEmpty()) {
            logger.info("need update bizvoucherentry belongids {} ", billIdSet);
            VchTemplateMultiLangUtil.updateReverseDataByVoucherIds(voucherIdSet);
        }
    }

    /**
     * 业务凭证借贷本位币金额相等的单据id
     *
     * @param billType     单据类型
     * @param hasEntryIds  凭证有分录的单据id
     * @return
     */
    public static Set<Long> getEqualBizVoucherMoney(String billType, Set<Long> hasEntryIds) {
        // Returns each bill whose business-voucher header has equal debit and credit local totals.
        // No sharding hint is used here.
        Set<Long> equalBizVchEntrySet = new HashSet<>(hasEntryIds.size());
        SqlBuilder sql = new SqlBuilder();
        sql.append("select distinct bizHdr.fsourcebillid from t_ai_bizvoucher bizHdr ", new Object[0])
                .append("where bizHdr.fsourcebill = ?", new Object[]{billType})
                .appendIn("and bizHdr.fsourcebillid", hasEntryIds.toArray())
                .append(" and bizHdr.fdebitlocamount=bizHdr.fcreditlocamount", new Object[0]);
        try (DataSet dataSet = DB.queryDataSet(ReverseUtil.class.getName(), FAHCommonConstant.AI, sql)) {
            for (Row row : dataSet) {
                equalBizVchEntrySet.add(row.getLong("fsourcebillid"));
            }
        }
        return equalBizVchEntrySet;
    }

    public static DynamicObject getAssist(Long assGrpId) {
        // Only id and assvals are loaded, and they come through the cache helper.
        return BusinessDataServiceHelper.loadSingleFromCache(assGrpId, "gl_assist", "id, assvals");
    }


    /**
     * ai_bizvoucher 主子表 保存 业务凭证
     *
     * @param dynamicBizVouchers  bizVouchers
     * @param glVouchers         vouchers
     * @param dapTrackers        trackers
     */
    public static void saveReverseData(DynamicObject[] dynamicBizVouchers, DynamicObject[] glVouchers, DynamicObject[] dapTrackers, Map<Long, Long> entryIdMap) {
        // The GL vouchers are saved directly first. The ids from the returned objects are the keys
        // for the save operation below, so that operation acts on vouchers that already exist.
        Object[] voucherDyns = SaveServiceHelper.save(glVouchers);
        int length = voucherDyns.length;
        Set<Object> ids = new HashSet<>(length);
        List<Long> successPks = new ArrayList<>(length);
        Map<Long, Voucher> billToVch = new HashMap<>(length);
        BuildVchReporter buildVchReporter = new BuildVchReporter();
        for (Object voucher : voucherDyns) {
            DynamicObject vch = (DynamicObject) voucher;
            ids.add(vch.get("id"));
        }
        // All three lookup maps are keyed by GL voucher id: vouchers by id, business vouchers by
        // glvoucherid and trackers by voucherid. That shared key ties each successful voucher to
        // its own business voucher and tracker; a repeated key keeps the last object.
        Map<Long, DynamicObject> voucherMap = new HashMap<>(length);
        for (DynamicObject voucher : glVouchers) {
            voucherMap.put(voucher.getLong("id"), voucher);
        }

        Map<Long, DynamicObject> bizVoucherMap = new HashMap<>(length);
        for (DynamicObject bizVoucher : dynamicBizVouchers) {
            bizVoucherMap.put(bizVoucher.getLong("glvoucherid"), bizVoucher);
        }

        Map<Long, DynamicObject> trackerMap = new HashMap<>(length);
        for (DynamicObject tracker : dapTrackers) {
            trackerMap.put(tracker.getLong("voucherid"), tracker);
        }

        // The isdap and isFirstOperation variables are passed to the gl_voucher save operation.
        OperateOption option = OperateOption.create();
        option.setVariableValue("isdap", "true");
        option.setVariableValue("isFirstOperation", "true");
        OperationResult submitResult = OperationServiceHelper.executeOperate("save", "gl_voucher", ids.toArray(), option);
        // Successful primary keys are cast to Long, so later map lookups by successPks match the
        // Long keys.
        for (Object successPkId : submitResult.getSuccessPkIds()) {
            successPks.add((Long) successPkId);
        }
        List<IOperateInfo> errorInfos = new ArrayList<>(submitResult.getAllErrorOrValidateInfo());
        // 异常字符串
        String message = null;
        // 失败 记录 报告生成
        if (!submitResult.isSuccess()) {
            // 异常提示
            message = submitResult.getMessage();
        }
        List<ReportHeader> reports = new ArrayList<>();
        // With itemized errors, each error's pk value is looked up in voucherMap. One failure
        // report is built per error with that error's message, the reports are saved, and then the
        // failed vouchers are deleted.
        if (!errorInfos.isEmpty()) {
            Set<Long> failVoucherIds = new HashSet<>(errorInfos.size());
            // 部分凭证报告失败
            for (IOperateInfo operateInfo : errorInfos) {
                Set<Long> failBillIds = new HashSet<>(errorInfos.size());
                // 失败凭证id
                Long voucherId = (Long) operateInfo.getPkValue();
                failVoucherIds.add(voucherId);
                DynamicObject dynamic = voucherMap.get(voucherId);
                // billId
                failBillIds.add(dynamic.getLong("sourcebillid"));
                DapReverseUtil.buildReportInfo(dynamic.getString("sourcebilltype.id"), failBillIds, reports, "1", operateInfo.getMessage());
            }
            // 反关联保存失败原因
            buildVchReporter.saveVoucherReport("gl", reports, new ArrayList<>());
            // 删除失败的凭证
            deleteFailVouchers(failVoucherIds);
        } else if (StringUtils.isNotBlank(message)) {
            Set<Long> failBillIds = new HashSet<>(voucherMap.size());
            Set<Long> voucherFailIds = new HashSet<>(voucherMap.size());
            String billType = null;
            for (Map.Entry<Long, DynamicObject> entry : voucherMap.entrySet()) {
                // 筛选出 失败的 voucherId
                if (!successPks.contains(entry.getKey())) {
                    // 失败凭证
                    voucherFailIds.add(entry.getKey());
                    failBillIds.add(entry.getValue().getLong("sourcebillid"));
                    billType = entry.getValue().getString("sourcebilltype.id");
                }
            }
            // When no voucher is missing from successPks, the method returns here, before the
            // saving steps below.
            if (failBillIds.isEmpty()) {
                return;
            }
            // 整单失败
            DapReverseUtil.buildReportInfo(billType, failBillIds, reports, "1", message);
            buildVchReporter.saveVoucherReport("gl", reports, new ArrayList<>());
            // 删除失败的凭证
            deleteFailVouchers(voucherFailIds);
        }

        // With no successful voucher nothing else is saved or flagged; any failure reports above
        // have already been written.
        if (successPks.isEmpty()) {
            logger.info("successPks.isEmpty");
            return;
        }
        // 反关联 保存
        DynamicObject[] saveBizVouchers = new DynamicObject[successPks.size()];
        DynamicObject[] saveTrackers = new DynamicObject[successPks.size()];
        int i = 0;
        String billType = null;
        Set<Long> billIds = new HashSet<>(length);
        List<Date> bookedDates = new ArrayList<>(billIds.size());
        // Each successful voucher id picks its business voucher, tracker and voucher number for
        // the write-back. billType ends up as the last tracker's bill type and is used for the
        // hint, the update and the write-back.
        for (Long successPk : successPks) {
            saveBizVouchers[i] = bizVoucherMap.get(successPk);
            bookedDates.add(saveBizVouchers[i].getDate("bookeddate"));
            DynamicObject dynamic = trackerMap.get(successPk);
            DynamicObject voucherDym = voucherMap.get(successPk);
            Voucher voucher = new Voucher();
            voucher.setId(voucherDym.getLong("id"));
            voucher.setVoucherNo(voucherDym.getString("billno"));
            billToVch.put(dynamic.getLong("sourcebillid"), voucher);
            billType = dynamic.getString("billtype.id");
            billIds.add(dynamic.getLong("sourcebillid"));
            saveTrackers[i] = dynamic;
            i++;
        }
        // Safe to call get() here because successPks is not empty, so bookedDates has at least one
        // element.
        Date maxDate = bookedDates.stream().max(Date::compareTo).get();
        Date minDate = bookedDates.stream().min(Date::compareTo).get();
        // 创建提示条件
        HintCondition hintBillType = new HintCondition("fsourcebill", FilterType.eq, billType);
        HintCondition hintDateMin = new HintCondition("Fbookeddate", FilterType.ge, minDate);
        HintCondition hintDateMax = new HintCondition("Fbookeddate", FilterType.le, maxDate);
        // The business-voucher save and the sub-entry copy both run inside the same sharding hint,
        // built from bill type and booked-date range, so t_ai_bizvoucher is routed by those
        // conditions.
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_ai_bizvoucher", new HintCondition[]{hintBillType, hintDateMin, hintDateMax}).prepareShardingIndex()) {
            SaveServiceHelper.save(saveBizVouchers);
            saveBizVoucherSubEntry(entryIdMap);
        }
        // Trackers are saved after the vouchers they point to.
        SaveServiceHelper.save(saveTrackers);

        // 更新追踪记录的反关联标识
        SqlBuilder updateSql = new SqlBuilder();
        // Sets freverseflag to '1' on every tracker of this bill type for the successful bills.
        // After this, the bill write-back runs and a success report is added to the same reports
        // list that may already hold failure entries.
        updateSql.append("update t_ai_daptracker set freverseflag = '1' where", new Object[0])
                .append(" fbilltype = ?", new Object[]{billType})
                .appendIn(" and fsourcebillid ", billIds.toArray());
        DB.execute(FAHCommonConstant.AI, updateSql);

        // 反写单据
        DapReverseUtil.reverseWriteBack(billType, billToVch);
        // 生成反关联 成功 执行 报告
        DapReverseUtil.buildReportInfo(billType, billIds, reports, "0", message);
        // 反关联保存 成功
        buildVchReporter.saveVoucherReport("gl", reports, new ArrayList<>());
    }


    /**
     * 保存失败 删除 凭证
     *
     * @param failVoucherIds 失败的凭证id
     */
    private static void deleteFailVouchers(Set<Long> failVoucherIds) {
        // The caller's set is changed in place: ids deleted by the operation are removed, so after
        // the method returns it holds only the ids that needed the database deletion.
        logger.info("reverse voucher deleteFailVouchers {} ", failVoucherIds);
        // 如果凭证已生成，但是操作报错，则需要删除生成的凭证
        OperateOption operateOption = BuildVoucherUtils.createDeleteVoucherOpt();
        operateOption.setVariableValue("isFirstOperation", "true");
        // A copy is passed to the delete operation, so failVoucherIds can be trimmed safely while
        // the result is read.
        OperationResult operationResult = BuildVoucherUtils.invokeDeleteVoucherOpt("gl_voucher", new HashSet<>(failVoucherIds), operateOption);
        int size = operationResult.getSuccessPkIds().size();
        logger.info(String.format("通过删除操作删除的记录有---%s---条", size));
        if (!operationResult.isSuccess()) {
            // 找到删除成功的id
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (successPkIds != null && !successPkIds.isEmpty()) {
                for (Object successPkId : successPkIds) {
                    // Success ids are parsed through toString so that they match the Long elements
                    // whatever type the operation returns.
                    failVoucherIds.remove(Long.parseLong(successPkId.toString()));
                }
            }
            if (!failVoucherIds.isEmpty()) {
                // Ids that remain are deleted directly only when the optimize panel allows it.
                // Otherwise a KDBizException carries the operation's error text.
                if (!FahOptimizeControlPanel.allowDeleteVchByDB()) {
                    throw new KDBizException(ResManager.loadKDString("保存或提交凭证失败，触发凭证删除操作执行失败：“%1$s”。", "BuildVoucherUtils_0", "fi-ai-mservice", new Object[]{BuildVoucherUtils.buildOptResultErrorMsg(operationResult)}));
                }
                logger.info("reverse voucher force deleteFailVouchers {} ", failVoucherIds);
                DeleteServiceHelper.delete("gl_voucher", new QFilter[]{new QFilter("id", "in", failVoucherIds)});
                logger.info(String.format("通过数据库删除的记录有---%s---条", failVoucherIds.size()));
            }
        }
    }


    /**
     * Copies sub-entry rows from each key entry id to the entry id it maps to, giving each copy a
     * new fdetailid. For example, keys {10, 11} with three sub-rows produce three inserted rows
     * whose fentryid is map.get(10) or map.get(11).
     */
    public static void saveBizVoucherSubEntry(Map<Long, Long> entryIdMap) {
        SqlBuilder sql = new SqlBuilder();
        Set<Long> keySet = entryIdMap.keySet();
        sql.append("select count(1) sum from t_ai_bizvouchersubentry where ", new Object[0])
                .appendIn("fentryid", keySet.toArray());
        int sum = 0;
        try (DataSet dataSet = DB.queryDataSet(ReverseUtil.class.getName(), FAHCommonConstant.AI, sql)) {
            // count(1) returns one row, so next() reads it directly; a count of 0 returns before
            // any ids are taken.
            sum = dataSet.next().getInteger("sum");
        }
        if (sum == 0) {
            return;
        }
        // Exactly sum ids are taken from the sequence, and row i of the detail query uses
        // bizSubIds[i], so the count and the detail query must cover the same rows.
        Long[] bizSubIds = genIds(sum, "ai", "t_ai_bizvouchersubentry");
        List<Object[]> subObjects = new ArrayList<>(sum);
        SqlBuilder detailsSql = new SqlBuilder();
        detailsSql.append("select fentryid,fflexfield,fvalue from t_ai_bizvouchersubentry where ", new Object[0])
                .appendIn("fentryid", keySet.toArray());
        int i = 0;
        try (DataSet dataSet = DB.queryDataSet(ReverseUtil.class.getName(), FAHCommonConstant.AI, detailsSql)) {
            for (Row row : dataSet) {
                Object[] subEntrys = new Object[]{bizSubIds[i],
                        entryIdMap.get(row.getLong("fentryid")),
                        row.getString("fflexfield"),
                        row.getString("fvalue")};
                subObjects.add(subEntrys);
                i++;
            }
        }
        if (!subObjects.isEmpty()) {
            String insertSql = "insert into t_ai_bizvouchersubentry(fdetailid, fentryid, fflexfield, fvalue) values (?,?,?,?)";
            // Nothing is inserted when the detail query returned no rows.
            DB.executeBatch(new DBRoute("ai"), insertSql, subObjects);
        }
    }

    /**
     * 生成默认ID
     *
     * @param sum       数量
     * @param appid     应用ID
     * @param tableName 物理表名
     * @return 生成的默认ID
     */
    public static Long[] genIds(int sum, String appid, String tableName) {
        // The SequenceReader on the appid route fills an array of length sum with ids for
        // tableName.
        SequenceReader sReader = new SequenceReader(new DBRoute(appid));
        return (Long[]) sReader.getSequences(new Long[sum], tableName, sum);
    }


    /**
     * 凭证 dataEntity 编号
     *
     * @param glVoucherArray 凭证dataEntity
     */
    public static void buildVoucherNumber(DynamicObject[] glVoucherArray) {
        // 按组织分组
        Map<Long, List<DynamicObject>> orgMap = new HashMap<>();
        // Vouchers are grouped by organization because the code rule is looked up per
        // organization.
        for (DynamicObject obj : glVoucherArray) {
            Long orgId = obj.getLong("org.id");
            orgMap.computeIfAbsent(orgId, p -> new ArrayList<>()).add(obj);
        }

        // One placeholder gl_voucher, with status A and each org in turn, is the context for the
        // code-rule lookup. An org with no rule is skipped, and its vouchers keep their current
        // billno.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        ICodeRuleService codeService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
        obj.set("billstatus", "A");
        for (Map.Entry<Long, List<DynamicObject>> entry : orgMap.entrySet()) {
            obj.set("org", entry.getKey());
            CodeRuleInfo codeRule = codeService.getCodeRule("gl_voucher", obj, String.valueOf(entry.getKey()));
            List<DynamicObject> list = entry.getValue();
            if (null == codeRule) {
                continue;
            }
            List<CodeRuleEntryInfo> codeRuleEntry = codeRule.getRuleEntry();
            Map<String, String> bizField = new HashMap<>(4);
            Map<String, SimpleDateFormat> dateFormat = new HashMap<>(4);
            // Rule entries of type "2" become date grouping fields with their own
            // SimpleDateFormat, and type "8" entries become text grouping fields. Other entry
            // types do not affect grouping.
            for (CodeRuleEntryInfo entryInfo : codeRuleEntry) {
                if (entryInfo.getAttributeType().equals("2")) {
                    bizField.put(entryInfo.getValueAtribute(), entryInfo.getAttributeType());
                    dateFormat.put(entryInfo.getValueAtribute(), new SimpleDateFormat(entryInfo.getFormat()));
                }
                if (entryInfo.getAttributeType().equals("8")) {
                    bizField.put(entryInfo.getValueAtribute(), entryInfo.getAttributeType());
                }
            }
            setVoucherNumber(list, bizField, dateFormat, codeService);
        }
    }

    private static void setVoucherNumber(List<DynamicObject> dataEntity, Map<String, String> bizField, Map<String, SimpleDateFormat> dateFormat, ICodeRuleService codeService) {
        // An empty list returns before any number is requested.
        if (dataEntity.isEmpty()) {
            return;
        }

        // 按编码规则中的依据字段值分组，每组批量取号
        Map<String, List<DynamicObject>> keyMap = new HashMap<>();
        // The key joins each grouping field's value with "-"; a null date adds only "-". For two
        // text fields valued "A" and "B", sb is "A-B-" and the key is "A-B". The field order
        // follows the HashMap's iteration, which is the same for every voucher in one call.
        for (DynamicObject dt : dataEntity) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : bizField.entrySet()) {
                String field = entry.getKey();
                if ("2".equals(entry.getValue())) {
                    // 日期
                    if (null == dt.getDate(field)) {
                        sb.append("-");
                        continue;
                    }
                    sb.append(dateFormat.get(field).format(dt.getDate(field))).append("-");
                } else if (bizField.get(field).equals("8")) {
                    // 文本
                    sb.append(dt.getString(field)).append("-");
                }
            }
            String name = "key";
            // With no grouping fields sb stays empty, so every voucher shares the single key
            // "key".
            if (sb.length() > 0) {
                name = sb.substring(0, sb.length() - 1);
            }
            if (keyMap.get(name) == null) {
                List<DynamicObject> subList = new ArrayList<>();
                subList.add(dt);
                keyMap.put(name, subList);
            } else {
                keyMap.get(name).add(dt);
            }
        }
        for (Map.Entry<String, List<DynamicObject>> keyEntry : keyMap.entrySet()) {
            List<DynamicObject> subList = keyEntry.getValue();
            // The first voucher in the group sets status A and serves as the rule context. One
            // batch of numbers sized to the group is requested and handed out in list order, so
            // vouchers with the same grouping values get numbers from one call.
            DynamicObject subObj = subList.get(0);
            subObj.set("billstatus", "A");
            String[] billNo = codeService.getBatchNumber("gl_voucher", subObj, subObj.getString("org.id"), subList.size());
            int i = 0;
            for (DynamicObject ext : subList) {
                ext.set("billno", billNo[i]);
                i++;
            }
        }
    }
}
