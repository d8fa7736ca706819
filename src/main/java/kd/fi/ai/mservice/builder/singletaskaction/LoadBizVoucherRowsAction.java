/*
 * Loads the historical business vouchers named in the task context, fills in each entry's common
 * assist values, and groups the vouchers by source bill in the task result. The assist values come
 * from one SQL query over the voucher entry table. That query runs under a sharding hint on source
 * bill and booked date range, and its rows are cached by a voucher-id and entry-id key before the
 * vouchers are walked. Each voucher also gets a fresh temporary GUID. The grouping map belongs to
 * the task result and is only added to, so vouchers from the same bill collect in one list.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.ai.ComAssistData;
import kd.fi.ai.ComAssistResultDataCol;
import kd.fi.ai.CommonAssistItem;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * 根据业务凭证id列表加载需要处理的业务凭证详细数据
 */
public class LoadBizVoucherRowsAction extends AbstractSingleTaskAction {

    public LoadBizVoucherRowsAction(ISingleTaskContext taskContext, SingleTaskResult taskResult){
        super(taskContext,taskResult);
    }


    @Override
    protected void DoAction(){
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("加载需要处理的业务凭证详细数据", "LoadBizVoucherRowsAction_0", "fi-ai-mservice", new Object[0]));
        IDataEntityType bizVoucherType = OrmUtils.getDataEntityType(BizVoucher.class);
        // Loads full vouchers for the same id list that the assist query later uses, so both
        // describe the same set of vouchers.
        Object[] bizVouchers = BusinessDataServiceHelper.load(taskContext.getHistBizVchIds().toArray(), bizVoucherType);

        //加载辅助项
        Long accountTableId = taskContext.getBookInfo().getAccountTableId();
        // The account table's common assist items supply the value source for assist positions 1
        // and 2.
        List<CommonAssistItem> comAssist = AiCommonFieldUtils.getComAssist(accountTableId);

        Map<String, ComAssistResultDataCol> comassistCache = preGetComassistResultData(taskContext.getHistBizVchIds(), comAssist);

        Map<Object,List<BizVoucher>> histBizVouchers = taskResult.getHistBizVouchers();
        for(Object item : bizVouchers){
            BizVoucher bizVoucher = (BizVoucher)item;
            // A new random GUID is set on every load, so the same voucher loaded twice gets
            // different values.
            bizVoucher.setTmpGuid(UUID.randomUUID().toString());

            long id = bizVoucher.getId();

            List<BizVoucherEntry> entryRows = bizVoucher.getEntryRows();

            for (BizVoucherEntry er : entryRows){
                // Must match the key built in preGetComassistResultData; for example, voucher 1001
                // with entry 5 gives "1001-5". An entry with no queried row gets null.
                String key = id + "-" + er.getEntryId();
                ComAssistResultDataCol comAssistResultDataCol = comassistCache.get(key);
                er.setComAssist(comAssistResultDataCol);
            }

            // Vouchers are grouped by the source bill id worked out by the result's handle; the
            // first voucher for a bill creates its list, and later ones append to it.
            Object billId = taskResult.getSrcBillIdGetHandle().GetBillId(bizVoucher);
            List<BizVoucher> billBizs = histBizVouchers.get(billId);
            if(billBizs == null){
                billBizs = new ArrayList<>();
                histBizVouchers.put(billId,billBizs);
            }

            billBizs.add(bizVoucher);

        } //end bizvoucher for
    } //end DoAction


    /**
     * Builds a map from "voucherId-entryId" to a two-item assist result, pairing each position's
     * value source with the raw assist id read from that entry row.
     */
    private Map<String,ComAssistResultDataCol> preGetComassistResultData(List<Long> histBizVchIds, List<CommonAssistItem> comAssist){
        Map<String,ComAssistResultDataCol> comassistCache = new HashMap<>(16);

        // Defaults to empty so that a position with no configured item still yields assist data,
        // with an empty value source; if several items share a sequence, the last one wins.
        String vs1 = "";
        String vs2 = "";
        for(CommonAssistItem cai : comAssist){
            if(cai.getSeq() == 1){
                vs1 =  cai.getValuesource().toString();
            }
            else if(cai.getSeq() == 2){
                vs2 =  cai.getValuesource().toString();
            }
        }

        // One placeholder per id, bound from histBizVchIds in the same order.
        String joinIds = QFilterBuilder.buildSQLParamHolder(histBizVchIds.size());
        String sql = "select fid,fentryid,fcomassist1id,fcomassist2id from t_ai_bizvoucherentry where fid in " + joinIds;

        // The hints limit the sharded voucher lookup to the task's source bill and to the
        // inclusive booked date range from the book info.
        HintCondition hintBillType = new HintCondition("fsourcebill", FilterType.eq, taskContext.getSourceBill().getEntityNumber());

        HintCondition hintDateMax = new HintCondition("Fbookeddate", FilterType.le, taskContext.getBookInfo().getSelectDateEnd());
        HintCondition hintDateMin = new HintCondition("Fbookeddate", FilterType.ge, taskContext.getBookInfo().getSelectDateStart());
        // try-with-resources closes the data set first and then the hint context, so the hint
        // stays set for the whole query.
        try(ShardingHintContext ctx = ShardingHintContext.createAndSet("t_ai_bizvoucher", hintBillType, hintDateMin, hintDateMax).prepareShardingIndex()){
            try(DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.mservice.builder.singletaskaction.LoadBizVoucherRowsAction", DBRoute.of("fi"), sql, histBizVchIds.toArray())){
                while(queryDataSet.hasNext()) {
                    Row row = queryDataSet.next();
                    Long id = row.getLong("fid");
                    Long eid = row.getLong("fentryid");
                    Object cr1 = row.get("fcomassist1id");
                    Object cr2 = row.get("fcomassist2id");

                    String key = id + "-" + eid;
                    ComAssistResultDataCol crd = new ComAssistResultDataCol();

                    // Positions 1 and 2 are always both added, even when a column is null, so
                    // every cached result holds two items in that order.
                    ComAssistData cad1 = new ComAssistData(1, vs1, cr1);
                    ComAssistData cad2 = new ComAssistData(2, vs2, cr2);

                    crd.getResult().add(cad1);
                    crd.getResult().add(cad2);
                    // A repeated key replaces the earlier result.
                    comassistCache.put(key, crd);
                }

            }
        }


        return comassistCache;
    }
}
