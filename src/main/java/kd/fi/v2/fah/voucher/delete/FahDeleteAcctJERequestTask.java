/*
 * Records a voucher-deletion request for a set of source bills in the "ai" database and collects
 * which bills cannot have their subledger entries deleted. The constructor hands the bill ids, in
 * batches, to FahXLADaoImpl.queryCanDeleteXlaBySrcBill, which fills five shared sets.
 * genRequestTask writes the request header once and caches requestId, and genRequestTaskBatch
 * writes batch rows that reference it, so it must run afterwards. buildErrorInfo turns two of the
 * sets into error entries while filling billId2NumberMap, which genErrorTaskInfo later reads to
 * write failure rows.
 */
package kd.fi.v2.fah.voucher.delete;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.ai.v2.fah.dao.FahVoucherDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.v2.fah.constant.enums.event.BillDataProcessErrorCategoryEnum;
import kd.fi.v2.fah.dao.FahXLADaoImpl;
import kd.fi.v2.fah.dao.biz.ExtDataQueryHelper;

/**
 * 删除总账凭证任务类
 */
public class FahDeleteAcctJERequestTask {
    /**
     * Null until genRequestTask or setRequestId sets it; once set, genRequestTask returns it
     * without inserting again.
     */
    private Long requestId;
    private String billType;
    private Collection<Long> billIds;
    /**
     * Shared output map, filled by buildBillId2NumberMap and read by buildErrorInfo and
     * genErrorTaskInfo; it only grows, since every fill call receives this same instance.
     */
    private Map<Long,String> billId2NumberMap = new HashMap<>(16);
    /**
     * These five sets are passed as output arguments to every queryCanDeleteXlaBySrcBill call in
     * the constructor, so results accumulate across all batches.
     */
    private Set<Long> notPushXlaId = new HashSet<>(16);
    private Set<Long> notPushEvtId = new HashSet<>(16);
    private Set<Long> notPushSrcBillId = new HashSet<>(16);
    /**
     * Only this set and pushedVchXlaSrcBillId feed buildErrorInfo; the three notPush sets are only
     * exposed through getters.
     */
    private Set<Long> notExistsXlaSrcBillId = new HashSet<>(16);
    private Set<Long> pushedVchXlaSrcBillId = new HashSet<>(16);

	/**
	 * Eight placeholders, filled in genRequestTask in exactly this column order.
	 */
	private static final String sql_t_fah_request_task = "insert into t_fah_request_task"
				+ "(fid, fTaskNo, fTaskType, fQueryStartDate, fQueryEndDate, fRequestBillCnt, fCreateTime, fCreatorid)"
				+ " values(?,?,?,?,?,?,?,?)";
	/**
	 * Links the request to its bill type, which genRequestTask writes into fbasedataid.
	 */
	private static final String sql_t_fah_request_task_bill = "insert into t_fah_request_task_bill"
				+ " (fpkid,fid,fbasedataid)"
				+ " values(?,?,?)";
	private static final String sql_t_fah_task_batch = "insert into t_fah_task_batch(fid,frequestid,fseqno,fbilltype,freccnt,fstatus) values(?,?,?,?,?,?)";
	private static final String sql_t_fah_task_batch_en = "insert into t_fah_task_batch_en(fid,fentryid,fseqno,fsrcbillid) values(?,?,?,?)";
	public static final String FAH_REQUEST_TASK = "fah_request_task";
	public static final String T_FAH_REQUEST_TASK = "t_fah_request_task";
	/**
	 * Created once at class load; it only serves as the input object for looking up and applying
	 * the fah_request_task code rule that produces fTaskNo.
	 */
	private static final DynamicObject dummy_request_task_object= BusinessDataServiceHelper.newDynamicObject(FAH_REQUEST_TASK);
	private static final DBRoute dbRoute = DBRoute.of("ai");


    /**
     * A null billIds becomes an empty set, and an empty collection returns early with all result
     * sets left empty, so later methods need no null checks on billIds.
     */
    public FahDeleteAcctJERequestTask(String billType, Collection<Long> billIds) {
        this.billType = billType;
        this.billIds = billIds;
        if(billIds == null) {
            this.billIds = new HashSet<>(8);
        }
        if(CollectionUtils.isEmpty(this.billIds)){
            return;
        }
        // For "ai_event" the ids are grouped by ExtDataQueryHelper.groupByBillType only to form
        // batches; each DAO call still receives "ai_event" as the bill type, not the group key.
        if("ai_event".equals(billType)){
            Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(this.billIds);
            for (Map.Entry<String, List<Long>> billTypeGroup : billTypeGroups.entrySet()) {
                List<List<Long>> splitbatch = DapBuildVoucherCommonUtil.splitbatch(billTypeGroup.getValue(), 2000);
                for (List<Long> spIds : splitbatch) {
                    FahXLADaoImpl.getInstance().queryCanDeleteXlaBySrcBill(billType,spIds,
                            notPushXlaId, notPushEvtId, notPushSrcBillId, notExistsXlaSrcBillId, pushedVchXlaSrcBillId);
                }
            }
        }else {
            // Chunks of 2000 bound each DAO call; for example 4500 ids become chunks of 2000, 2000
            // and 500, giving three calls that add to the same sets.
            List<List<Long>> splitBatch = DapBuildVoucherCommonUtil.splitbatch(new ArrayList<Long>(this.billIds), 2000);
            for (List<Long> spIds : splitBatch) {
                FahXLADaoImpl.getInstance().queryCanDeleteXlaBySrcBill(billType,spIds,
                        notPushXlaId, notPushEvtId, notPushSrcBillId, notExistsXlaSrcBillId, pushedVchXlaSrcBillId);
            }
        }
    }

    /**
     * Uses this.billType for every lookup, even when billType is "ai_event", and returns the
     * shared map rather than a new one, so repeated calls accumulate numbers.
     */
    public Map<Long, String> buildBillId2NumberMap(Collection<Long> billIds) {
        FahVoucherDao.queryBillNumber(billType,new ArrayList<>(billIds),billId2NumberMap);
        return this.billId2NumberMap;
    }

    public Long genRequestTask(){
        if( this.requestId != null){
            return this.requestId;
        }

        // The id is stored before the inserts run, which is why a second call returns it through
        // the early exit.
        this.requestId = DB.genLongId(T_FAH_REQUEST_TASK);
        // Both inserts run inside one TX.required scope, so the header row and the bill-type row
        // are written within the same transaction.
        try(TXHandle handle = TX.required()){
            // Values follow the insert's column order: id, task number from the code rule, task
            // type "8", query start and end both set to now, bill count, creation time and the
            // current user.
            Object[] objArr = new Object[]{
                    this.requestId, CodeRuleServiceHelper.getNumber(CodeRuleServiceHelper.getCodeRule(FAH_REQUEST_TASK, dummy_request_task_object, null),
                   dummy_request_task_object), "8", new Date(),
                    new Date(), this.billIds.size(), new Date(), UserServiceHelper.getCurrentUserId()};
            //往请求任务表中插入数据
            DB.execute(dbRoute, sql_t_fah_request_task, objArr);

            //往请求任务对应的单据类型表中插入单据类型
            DB.execute(dbRoute, sql_t_fah_request_task_bill, new Object[]{DB.genLongId(T_FAH_REQUEST_TASK + "_bill"), requestId, this.billType});
        }

        return this.requestId;
    }

    /**
     * 生成请求任务批次
     */
    public void genRequestTaskBatch(){
        if(CollectionUtils.isEmpty(this.billIds)){
            return;
        }

        // "ai_event" produces one batch per bill-type group, keyed by the group's own bill type;
        // any other type produces a single batch for all ids.
        if("ai_event".equals(this.billType)) {
            Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(this.billIds);
            for (Map.Entry<String, List<Long>> billTypeGroup : billTypeGroups.entrySet()) {
                String billType_extData = billTypeGroup.getKey();
                List<Long> billIds_extData = billTypeGroup.getValue();
                genRequestTaskBatch2(billType_extData,new HashSet<>(billIds_extData));
            }
        }else {
            genRequestTaskBatch2(this.billType,new HashSet<>(this.billIds));
        }

    }

    /**
     * The Set argument removes duplicate ids, so the number of entry ids generated in one call
     * matches the number of rows written.
     */
    private void genRequestTaskBatch2(String billType,Set<Long> billIds){
        long[] taskBatchEnIds = DB.genLongIds("t_fah_task_batch_en", billIds.size());
        long taskBatchId = DB.genLongId("t_fah_task_batch");
        List<Object[]> taskBatchEnParamsList = new ArrayList<>(billIds.size());
        int index = 0;
        for (Long billId : billIds) {
            // Post-increment makes the entry id use the old index and fseqno the new one, so the
            // first bill gets taskBatchEnIds[0] with fseqno 1 and the second gets
            // taskBatchEnIds[1] with fseqno 2.
            taskBatchEnParamsList.add(new Object[]{taskBatchId, taskBatchEnIds[index++], index, billId});
        }

        try(TXHandle handle = TX.required()){
            //往任务批次表插入数据
            DB.execute(dbRoute, sql_t_fah_task_batch, new Object[]{taskBatchId, this.requestId, 1, billType, billIds.size(), '0'});
            //往任务批次对应单据表插入信息
            DB.executeBatch(dbRoute, sql_t_fah_task_batch_en, taskBatchEnParamsList);
        }
    }

    /**
     * Sets the end time and fail count even when the list is empty, with 0 as the count, and only
     * then returns; requestId must already be set for the update to match the header row.
     */
    public void genErrorTaskInfo(List<OperateErrorInfo> operationResult){
        String sql = "update t_fah_request_task set fexcuteendtime = ?"
                + ",ffailbillcnt = ?"
                + " where fid = ?";
        DB.execute(dbRoute, sql, new Object[]{new Date(), operationResult.size(), this.requestId});

        if (operationResult.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(operationResult.size());
        long [] newIds = DB.genLongIds("t_fah_task_fail_bills", operationResult.size());
        int i=0;
        String billNo;
        Long billId;
        for (OperateErrorInfo errorInfo : operationResult) {
            // The error's primary key is turned into a long through its string form, so it must
            // hold a numeric id.
            billId = Long.parseLong(errorInfo.getPkValue().toString());
            // Numbers come from billId2NumberMap, so only ids looked up earlier through
            // buildBillId2NumberMap or buildErrorInfo get one.
            billNo = this.billId2NumberMap.get(billId);
            //非源单据的错误数据，编号设为空
            billNo = billNo == null ? "" : billNo;
            // Seven values per row: new id, request id, this.billType, bill id, message, the
            // delete-voucher error category code and the bill number.
            params.add(new Object[]{newIds[i++],this.requestId, this.billType,
                    billId, errorInfo.getMessage(),
                    BillDataProcessErrorCategoryEnum.DELETE_VOUCHER_ERROR.getCode(),
                    billNo});
        }
        FahVoucherDao.insertErrorInfo(params);
    }

    /**
     * Returns an empty immutable list when both error sets are empty, skipping the number lookup.
     */
    public List<OperateErrorInfo> buildErrorInfo(){
        if(CollectionUtils.isEmpty(this.notExistsXlaSrcBillId) &&
           CollectionUtils.isEmpty(this.pushedVchXlaSrcBillId)){
            return Collections.emptyList();
        }


        //查询出错单据的编号
        buildBillId2NumberMap(notExistsXlaSrcBillId);
        // Both lookups must finish before the loops below, since each message embeds the bill
        // number.
        buildBillId2NumberMap(pushedVchXlaSrcBillId);

        List<OperateErrorInfo> result = new ArrayList<>(16);
        // %1$s takes the bill number and %2$s the category description; for example, bill 1001
        // with number "A01" in notExistsXlaSrcBillId gets "A01" and the
        // DELETE_XLA_NOT_EXISTS_ERROR description.
        String errorMsg = ResManager.loadKDString("单据%1$s删除子分类账失败：%2$s","FahDeleteAcctJERequestTask_0","fi-ai-mservice");
        for (Long billId : notExistsXlaSrcBillId) {
            OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.Error, billId);
            errorInfo.setMessage(String.format(errorMsg,billId2NumberMap.get(billId),BillDataProcessErrorCategoryEnum.DELETE_XLA_NOT_EXISTS_ERROR.getDesc().loadKDString()));
            result.add(errorInfo);
        }

        // A bill present in both sets produces two error entries, one for each category.
        for (Long billId : pushedVchXlaSrcBillId) {
            OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.Error, billId);
            errorInfo.setMessage(String.format(errorMsg,billId2NumberMap.get(billId),BillDataProcessErrorCategoryEnum.DELETE_XLA_PUSHED_ERROR.getDesc().loadKDString()));
            result.add(errorInfo);
        }

        return result;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    /**
     * Replacing billIds after construction does not rerun the constructor's lookups, so the five
     * result sets keep describing the original ids.
     */
    public Collection<Long> getBillIds() {
        return billIds;
    }

    /**
     * A List argument resolves to this overload as the more specific match; both setBillIds
     * overloads only assign the field.
     */
    public void setBillIds(List<Long> billIds) {
        this.billIds = billIds;
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public void setBillIds(Collection<Long> billIds) {
        this.billIds = billIds;
    }

    public Set<Long> getNotPushXlaId() {
        return notPushXlaId;
    }

    public void setNotPushXlaId(Set<Long> notPushXlaId) {
        this.notPushXlaId = notPushXlaId;
    }

    public Set<Long> getNotPushEvtId() {
        return notPushEvtId;
    }

    public void setNotPushEvtId(Set<Long> notPushEvtId) {
        this.notPushEvtId = notPushEvtId;
    }

    public Set<Long> getNotPushSrcBillId() {
        return notPushSrcBillId;
    }

    public void setNotPushSrcBillId(Set<Long> notPushSrcBillId) {
        this.notPushSrcBillId = notPushSrcBillId;
    }

    public Set<Long> getNotExistsXlaSrcBillId() {
        return notExistsXlaSrcBillId;
    }

    public void setNotExistsXlaSrcBillId(Set<Long> notExistsXlaSrcBillId) {
        this.notExistsXlaSrcBillId = notExistsXlaSrcBillId;
    }

    public Set<Long> getPushedVchXlaSrcBillId() {
        return pushedVchXlaSrcBillId;
    }

    public void setPushedVchXlaSrcBillId(Set<Long> pushedVchXlaSrcBillId) {
        this.pushedVchXlaSrcBillId = pushedVchXlaSrcBillId;
    }

    public Map<Long, String> getBillId2NumberMap() {
        return billId2NumberMap;
    }

    public void setBillId2NumberMap(Map<Long, String> billId2NumberMap) {
        this.billId2NumberMap = billId2NumberMap;
    }
}
