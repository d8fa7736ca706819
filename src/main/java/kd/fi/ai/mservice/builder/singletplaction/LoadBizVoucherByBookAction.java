/*
 * Loads the ids of business vouchers for the current book, selected period and source bills whose
 * fbuildglvoucher is '0', and adds them to the template result's history list. The query runs
 * inside a sharding hint on t_ai_bizvoucher keyed by source entity and booked-date range. The hint
 * applies only within the try block.
 */
package kd.fi.ai.mservice.builder.singletplaction;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

public class LoadBizVoucherByBookAction extends AbstractSingleTemplateAction {

    @Override
    protected void DoAction() {
        super.DoAction();

        WriteInfoLog(
                ResManager.loadKDString("开始加载本账簿下的业务凭证",
                        "LoadBizVoucherByBookAction_0", "fi-ai-mservice"));

        //--Start--///构建分表分库查询的ShardingHint
        HintCondition hintBillType =  new HintCondition("fsourcebill", FilterType.eq, templateContext.getSourceBill().getEntityNumber());
        // Both bounds come from the book's selected date range and are inclusive (le and ge).
        HintCondition hintDateMax = new HintCondition("Fbookeddate", FilterType.le, templateContext.getBook().getSelectDateEnd());
        HintCondition hintDateMin = new HintCondition("Fbookeddate", FilterType.ge, templateContext.getBook().getSelectDateStart());
        HintCondition[] conditions = {hintBillType,hintDateMin,hintDateMax};
        List<Long> bizVoucherIds;
        try(ShardingHintContext ctx = ShardingHintContext.createAndSet("t_ai_bizvoucher", conditions).prepareShardingIndex()){
            //load
            bizVoucherIds=LoadBizVoucherIds();
        }

        templateResult.getHistBizVoucherIds().addAll(bizVoucherIds);

        String logMessage=ResManager.loadKDString("共加载业务凭证数量：{0}","LoadBizVoucherByBookAction_1",
                "fi-ai-mservice");
        logMessage= MessageFormat.format(logMessage,bizVoucherIds.size());

        WriteInfoLog(logMessage);
    }

    /**
     * Book and period ids are concatenated into the SQL text, while the entity number binds to the
     * ? placeholder. The text ends in "and" because appendIn adds the fsourcebillid IN condition
     * over the source bill ids. Those ids are also copied into the result's source-bill id list as
     * a side effect.
     */
    protected List<Long> LoadBizVoucherIds(){
        String sql = "select fid from t_ai_bizvoucher where fbookid = " +
                templateContext.getBook().getBookId() +
                " and fperiodid = " + templateContext.getBook().getSelectPeriodId() +
                " and fsourcebill = ? and fbuildglvoucher = '0' and";
        SqlBuilder sbd = new SqlBuilder();
        List<Object> collect = templateContext.getSourceBill().getBillIds().stream().map(v->v).collect(Collectors.toList());
        templateResult.getSrcBillIds().addAll(collect);

        sbd.append(sql, this.templateContext.getSourceBill().getEntityNumber()).appendIn("fsourcebillid",collect);
        List<Long> bizVoucherIds = new ArrayList<>(16);
        try(DataSet ds = DB.queryDataSet("aa", DBRoute.of("ai"),sbd)){
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()){
                bizVoucherIds.add(iter.next().getLong("fid"));
            }
        }
        return bizVoucherIds;
    }

}
