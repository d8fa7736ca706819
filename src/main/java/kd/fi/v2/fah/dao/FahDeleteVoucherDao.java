/*
 * Writes change events for voucher deletion: one row per event id into t_fah_cdc_change_evt, all
 * with change type D, the same request id and the same timestamp.
 */
package kd.fi.v2.fah.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.fi.v2.fah.constant.FAHCommonConstant;

/**
 * 删除凭证的数据访问
 */
public class FahDeleteVoucherDao {

    /**
     * Placeholder order is fid, request id, event id, change type, create time, matching the
     * arrays built below.
     */
    private static final String sql_insert_cdc = "insert into t_fah_cdc_change_evt(fid,frequestid,feventid,fchangetype,fcreatetime) values(?,?,?,?,?)";

    /**
     * 记录被逻辑删除的总账事件的变更事件（D=删除），供通用日记账同步读取
     */
    public static void createCDC_ChangeEvt(long requestId, List<Long> eventIds) {
        // Returns early so no ids are generated for an empty batch.
        if (eventIds.isEmpty()) {
            return;
        }
        // Generates one block of ids for the batch; the i-th generated id is paired with the i-th
        // event id.
        long[] ids = DB.genLongIds("t_fah_cdc_change_evt", eventIds.size());
        // A single timestamp is shared by every row of the batch.
        Date now = new Date();
        List<Object[]> params = new ArrayList<>(eventIds.size());
        for (int i = 0; i < eventIds.size(); i++) {
            params.add(new Object[]{ids[i], requestId, eventIds.get(i), "D", now});
        }
        DB.executeBatch(FAHCommonConstant.AI, sql_insert_cdc, params);
    }
}
