/*
 * Records a voucher-deletion request for a set of bills and keeps the bill sets that the deletion
 * and its validation work through. The constructor finds which of the given bills already have
 * vouchers and looks up their bill numbers. A request is written with genRequestTask, then one
 * batch per bill type with genRequestTaskBatch, and the outcome with genErrorTaskInfo; the last
 * two read requestId, so genRequestTask must run first. Event bills ("ai_event") are handled per
 * source bill type through getBillTypeGroups, whose cache removeErrorBillIds_event clears when
 * failed bills are dropped.
 */
package kd.fi.v2.fah.voucher.delete;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.ext.fi.ai.v2.fah.ExtDataQueryHelper;
import kd.bos.ext.fi.ai.v2.fah.dao.FahVoucherDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.v2.fah.constant.enums.event.BillDataProcessErrorCategoryEnum;

public class FahDeleteVoucherRequestTask {
    /**
     * 单据id集合
     */
    private Collection<Long> billIds;
    /**
     * 单据类型
     */
    private String billType;
    /**
     * Null until genRequestTask assigns it; the batch and error rows are linked to the request
     * through this id.
     */
    private Long requestId;
    private Map<Long, List<Long>> voucherAndBillIdMap_dap = new HashMap<>();
    private Map<Long, List<Long>> voucherAndBillIdMap_event = new HashMap<>();

    /**
     * Voucher ids passed to the DAO during validation; the validator removes a voucher id from
     * here when not all bills on that voucher were selected.
     */
    private List<Long> not_pushVoucher = new ArrayList<>();

    /**
     * 已经冲销的单据id
     */
    private Set<Long> reversedBillIdSet = new HashSet<>();

    /**
     * 最终真正要删除的单据ID
     */
    private List<Long> billIds_event = new ArrayList<>();

    /**
     * Filled for all given ids; genErrorTaskInfo writes an empty bill number for ids missing
     * here.
     */
    private Map<Long, String> billIdAndNumberMap = new HashMap<>();

    /**
     * Lazily built grouping of billIds by source bill type; null means it must be rebuilt on next
     * access.
     */
    private Map<String, List<Long>> billTypeGroupsCache;

    public FahDeleteVoucherRequestTask(String billType, Collection<Long> billIds) {
        this.billType = billType;
        // A copy, so dropping failed bills leaves the caller's set (and its size) as given.
        this.billIds = billIds == null ? null : new HashSet<>(billIds);

        // A null input becomes an empty set, so later size and isEmpty calls need no null checks.
        if (this.billIds == null) {
            this.billIds = new HashSet<>(8);
        }

        // With no bills, billIds_event and billIdAndNumberMap stay empty.
        if (CollectionUtils.isEmpty(this.billIds)) {
            return;
        }
        if ("ai_event".equals(billType)) {
            // Event bills are queried per source bill type, each group in chunks of at most 2000
            // ids, e.g. 4500 ids become queries of 2000, 2000 and 500; billIds_event is the
            // collection passed to be filled.
            for (Map.Entry<String, List<Long>> billTypeGroup : getBillTypeGroups().entrySet()) {
                List<List<Long>> splitbatch = DapBuildVoucherCommonUtil.splitbatch(billTypeGroup.getValue(), 2000);
                for (List<Long> spIds : splitbatch) {
                    FahVoucherDao.queryHasVoucherBillId(billTypeGroup.getKey(), spIds, billIds_event);
                }
            }
        } else {
            List<List<Long>> splitbatch = DapBuildVoucherCommonUtil.splitbatch(new ArrayList<>(this.billIds), 2000);
            for (List<Long> spIds : splitbatch) {
                FahVoucherDao.queryHasVoucherBillId(billType, spIds, billIds_event);
            }
        }
        //查询单据编号
        FahVoucherDao.queryBillNumber(billType, new ArrayList<>(this.billIds), billIdAndNumberMap);
    }


    /**
     * Parameter order must match the placeholders: id, task number, task type, query start, query
     * end, bill count, create time, creator.
     */
    private static final String sql_t_fah_request_task = "insert into t_fah_request_task(fid, fTaskNo, fTaskType, fQueryStartDate, fQueryEndDate, fRequestBillCnt, fCreateTime, fCreatorid) values(?,?,?,?,?,?,?,?)";
    private static final String sql_t_fah_request_task_bill = "insert into t_fah_request_task_bill (fpkid,fid,fbasedataid) values(?,?,?)";
    private static final String sql_t_fah_task_batch = "insert into t_fah_task_batch(fid,frequestid,fseqno,fbilltype,freccnt,fstatus) values(?,?,?,?,?,?)";
    private static final String sql_t_fah_task_batch_en = "insert into t_fah_task_batch_en(fid,fentryid,fseqno,fsrcbillid) values(?,?,?,?)";
    public static final String FAH_REQUEST_TASK = "fah_request_task";
    public static final String T_FAH_REQUEST_TASK = "t_fah_request_task";
    /**
     * Shared empty object used only so the code rule service can produce a task number for the
     * request.
     */
    private static final DynamicObject dummy_request_task_object = BusinessDataServiceHelper.newDynamicObject(FAH_REQUEST_TASK);
    private static final DBRoute dbRoute = DBRoute.of("ai");

    // 新增删除凭证请求
    public Long genRequestTask() {
        // Repeated calls reuse the first id, so a task writes at most one request header.
        if (requestId != null) {
            return requestId;
        }
        requestId = DB.genLongId(T_FAH_REQUEST_TASK);
        // Both inserts run in one transaction, so the header and its bill-type row are stored
        // together or not at all.
        try (TXHandle handle = TX.required()) {
            // 需要两个sql语句, 一个是请求任务信息; 一个单据类型的关系表
            DB.execute(dbRoute, sql_t_fah_request_task, new Object[]{requestId,
                    CodeRuleServiceHelper.getNumber(CodeRuleServiceHelper.getCodeRule(FAH_REQUEST_TASK, dummy_request_task_object, null), dummy_request_task_object),
                    "8", new Date(), new Date(), this.billIds.size(), new Date(),
                    UserServiceHelper.getCurrentUserId()
            });

            DB.execute(dbRoute, sql_t_fah_request_task_bill, new Object[]{DB.genLongId("t_fah_request_task_bill"), requestId, billType});
        }
        return requestId;
    }

    /**
     * 生成请求批次,
     * 如果是事件单据, 按源单类型分别生成批次
     */
    public void genRequestTaskBatch() {
        // Writes no batch when there are no bills.
        if (CollectionUtils.isEmpty(billIds)) {
            return;
        }
        if ("ai_event".equals(billType)) {
            // Each source bill type gets its own batch, regrouped from the current billIds.
            for (Map.Entry<String, List<Long>> billTypeGroup : getBillTypeGroups().entrySet()) {
                String billType_extData = billTypeGroup.getKey();
                List<Long> billIds_extData = billTypeGroup.getValue();
                genRequestTaskBatch2(billType_extData, new HashSet<>(billIds_extData));
            }
        } else {
            genRequestTaskBatch2(billType, new HashSet<>(billIds));
        }
    }

    private void genRequestTaskBatch2(String billType, Set<Long> billIds) {
        // One entry id per bill is taken up front; the set passed in has no duplicates, so ids,
        // entries and the record count stay equal.
        long[] taskBatchEnIds = DB.genLongIds("t_fah_task_batch_en", billIds.size());
        long taskBatchId = DB.genLongId("t_fah_task_batch");
        List<Object[]> taskBatchEnParamsList = new ArrayList<>(billIds.size());
        int index = 0;
        for (Long billId : billIds) {
            Object[] os = new Object[4];
            os[0] = taskBatchId;
            os[1] = taskBatchEnIds[index++];
            // index is read after the post-increment, so sequence numbers are 1-based: three bills
            // get entry ids at positions 0, 1, 2 and sequence numbers 1, 2, 3.
            os[2] = index;
            os[3] = billId;
            taskBatchEnParamsList.add(os);
        }
        try (TXHandle handle = TX.required()) {
            // 批次头和批次分录
            DB.execute(dbRoute, sql_t_fah_task_batch,
                    new Object[]{taskBatchId, requestId, 1, billType, billIds.size(), '0'});
            DB.executeBatch(dbRoute, sql_t_fah_task_batch_en, taskBatchEnParamsList);
        }
    }

    private static final String T_FAH_TASK_FAIL_BILLS = "t_fah_task_fail_bills";
    public void genErrorTaskInfo(List<OperateErrorInfo> operationResult, boolean allFail) {
        String sql = "update t_fah_request_task set fexcuteendtime = ?,ffailbillcnt = ?,fstatus = ? where fid = ?";
        // Status is '4' when there are no errors, '8' when allFail is set, and '7' otherwise; the
        // fail count is the number of error entries.
        DB.execute(dbRoute, sql, new Object[]{new Date(), operationResult.size(), operationResult.isEmpty() ? '4' : allFail ? '8' : '7', requestId});
        if (operationResult.isEmpty()) {
            return;
        }

        List<Object[]> params = new ArrayList<>(operationResult.size());
        long[] newIds = DB.genLongIds(T_FAH_TASK_FAIL_BILLS, operationResult.size());
        int i = 0;
        for (OperateErrorInfo errorInfo : operationResult) {
            // The key is read as text and parsed, so a non-numeric key throws
            // NumberFormatException.
            Long billId = Long.parseLong(errorInfo.getPkValue().toString());
            String billNo = billIdAndNumberMap.get(billId);
            billNo = billNo == null ? "" : billNo;
            // Values follow the DAO's column order: new id, request, bill type, bill id, message,
            // delete-voucher error category, bill number.
            params.add(new Object[]{newIds[i++], requestId, billType, billId, errorInfo.getMessage(),
                    BillDataProcessErrorCategoryEnum.DELETE_VOUCHER_ERROR.getCode(), billNo});
        }

        FahVoucherDao.insertErrorInfo(params);
    }

    /**
     * 移除删除失败的单据
     *
     * @param operationResult
     */
    public List<Long> removeErrorBillIds_event(List<OperateErrorInfo> operationResult) {
        // An empty result leaves all sets and the cached grouping untouched.
        if (!operationResult.isEmpty()) {
            List<Long> ids = operationResult.stream().map(m -> Long.parseLong(m.getPkValue().toString())).collect(Collectors.toList());
            billIds_event.removeAll(ids);
            // Failed ids leave every bill set, so later grouping, batching and checks skip them; a
            // list removes every occurrence of an id.
            billIds.removeAll(ids);
            ids.forEach(reversedBillIdSet::remove);
            // Clearing the cache makes the next getBillTypeGroups regroup the remaining bills.
            billTypeGroupsCache = null;
        }
        // Returns the live list, not a copy.
        return billIds_event;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public Collection<Long> getBillIds() {
        return billIds;
    }

    public void setBillIds(List<Long> billIds) {
        this.billIds = billIds;
        billTypeGroupsCache = null;
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public Map<Long, List<Long>> getVoucherAndBillIdMap_dap() {
        return voucherAndBillIdMap_dap;
    }

    public void setVoucherAndBillIdMap_dap(Map<Long, List<Long>> voucherAndBillIdMap_dap) {
        this.voucherAndBillIdMap_dap = voucherAndBillIdMap_dap;
    }

    public Map<Long, List<Long>> getVoucherAndBillIdMap_event() {
        return voucherAndBillIdMap_event;
    }

    public void setVoucherAndBillIdMap_event(Map<Long, List<Long>> voucherAndBillIdMap_event) {
        this.voucherAndBillIdMap_event = voucherAndBillIdMap_event;
    }

    public Map<Long, String> getBillIdAndNumberMap() {
        return billIdAndNumberMap;
    }

    public void setBillIdAndNumberMap(Map<Long, String> billIdAndNumberMap) {
        this.billIdAndNumberMap = billIdAndNumberMap;
    }

    public List<Long> getBillIds_event() {
        return billIds_event;
    }

    public void setBillIds_event(List<Long> billIds_event) {
        this.billIds_event = billIds_event;
    }

    public Set<Long> getReversedBillIdSet() {
        return reversedBillIdSet;
    }

    public void setReversedBillIdSet(Set<Long> reversedBillIdSet) {
        this.reversedBillIdSet = reversedBillIdSet;
    }

    public List<Long> getNot_pushVoucher() {
        return not_pushVoucher;
    }

    public void setNot_pushVoucher(List<Long> not_pushVoucher) {
        this.not_pushVoucher = not_pushVoucher;
    }

    //obtain billtype groups
    public Map<String, List<Long>> getBillTypeGroups() {
        // Built once and reused until removeErrorBillIds_event or setBillIds clears it.
        if (billTypeGroupsCache == null) {
            billTypeGroupsCache = ExtDataQueryHelper.groupByBillType(billIds);
        }
        return billTypeGroupsCache;
    }
}
