/*
 * Writes one event status per bill into t_fah_bill_evt_status on the "ai" route, for the bill type
 * fixed at construction. execute deletes the existing rows of the given bills, then batch-inserts
 * fresh rows with new ids and the status code. It works in batches of 2000 inside one transaction
 * handle. A null or empty id collection does nothing.
 */
package kd.bos.ext.fi.ai.v2.fah;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 回写单据的事件状态：每张单据在 t_fah_bill_evt_status 中按单据类型+单据ID保留一行当前状态
 */
public class FahVoucherWriteBackSqlExecutor {

    private static final Log logger = LogFactory.getLog(FahVoucherWriteBackSqlExecutor.class);
    private static final DBRoute dbRoute = DBRoute.of("ai");
    private static final String T_FAH_BILL_EVT_STATUS = "t_fah_bill_evt_status";
    private static final String sql_insert = "insert into t_fah_bill_evt_status(fid,fbilltype,fbillid,fevtstatus) values(?,?,?,?)";

    private final String billType;

    public FahVoucherWriteBackSqlExecutor(String billType) {
        this.billType = billType;
    }

    public void execute(String opKey, FahBillEvtStatusBaseDataEnum status, Collection<Long> billIds) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        logger.info("--FahVoucherWriteBackSqlExecutor--opKey:{}, billType:{}, status:{}, billIds:{}", opKey, billType, status, billIds);
        try (TXHandle handle = TX.required()) {
            // For 4500 ids this runs three delete-and-insert rounds of 2000, 2000 and 500.
            for (List<Long> ids : DapBuildVoucherCommonUtil.splitbatch(new ArrayList<>(billIds), 2000)) {
                SqlBuilder delete = new SqlBuilder();
                // Deleting first keeps a single row per bill; inserting alone would leave the
                // previous status beside the new one.
                delete.append("delete from t_fah_bill_evt_status where fbilltype = ?", billType).append(" and ").appendIn("fbillid", ids.toArray());
                DB.execute(dbRoute, delete);
                // ids.size() new ids are paired with the bills by index; an id listed twice gets
                // two rows.
                long[] newIds = DB.genLongIds(T_FAH_BILL_EVT_STATUS, ids.size());
                List<Object[]> params = new ArrayList<>(ids.size());
                for (int i = 0; i < ids.size(); i++) {
                    // Stores status.getCode(), so status must not be null.
                    params.add(new Object[]{newIds[i], billType, ids.get(i), status.getCode()});
                }
                DB.executeBatch(dbRoute, sql_insert, params);
            }
        }
    }

    /**
     * 单据事件状态
     */
    public enum FahBillEvtStatusBaseDataEnum {
        /** 新建（未生成） */
        NEW("0"),
        /** 生成事件中 */
        PROCESS("1"),
        /** 已生成事件 */
        EVENT("2"),
        /** 已生成分录 */
        XLA("3"),
        /** 已生成凭证 */
        VOUCHER("4"),
        /** 已冲销 */
        REVERSED("5");

        private final String code;

        FahBillEvtStatusBaseDataEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
