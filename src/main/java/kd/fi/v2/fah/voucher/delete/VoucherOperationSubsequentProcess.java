/*
 * Marks the accounting records behind deleted vouchers with status "9" and physically deletes
 * their matching rows in t_ai_daptracker. deleteVoucherSSP first collects four lists of ids from
 * the deleted vouchers, then looks up dap tracker ids from the tracker ids, and passes all of them
 * to deleteSubsequence. deleteSubsequence updates each table either through IN-list statements or,
 * when a system parameter turns that off, through the parameterised batch statements in
 * statusUpdate. deleteXlaSSP goes through the same path but touches only the event and ae header
 * tables.
 */
package kd.fi.v2.fah.voucher.delete;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.dao.FahDeleteVoucherDao;
import kd.fi.v2.fah.dao.query.tracker.FahDapTrackerDao;
import kd.fi.v2.fah.dao.query.voucher.FahVoucherDao;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.vla.fah.schedule.DataSyncScheduler;

/**
 * 凭证删除后续逻辑
 * 获取凭证删除对应的总账事件信息、分录事件信息、接口表信息，并将其逻辑删除
 */
public class VoucherOperationSubsequentProcess {
    /**
     * 删除总账事件
     */
    private static final String sql_event_updatedelstatus = "update t_fah_event_header set fstatus = ? where fid = ?";
    /**
     * 删除分录事件
     */
    private static final String sql_xla_updatedelstatus = "update t_fah_ae_headers set fstatus = ? where fid = ?";
    /**
     * 删除分录事件（存储临时记录）
     */
    private static final String sql_xlatmp_updatedelstatus = "update t_fah_ae_headers_tmp set fstatus = ? where fid = ?";
    /**
     * 删除接口表
     */
    private static final String sql_interfaceTable_updatedelstatus = "update t_fah_voucher_if set fstatus = ? where fid = ?";
    /**
     * 删除跟踪表
     */
    private static final String sql_tracker_updatedelstatus = "update t_fah_evt_tracker set fstatus = ? where fid = ?";

    private static final Log logger = LogFactory.getLog(VoucherOperationSubsequentProcess.class);

    /**
     * An empty list returns at once, so no change event is recorded and no sync is started; a null
     * list throws NullPointerException.
     */
    public static void deleteVoucherSSP(List<Long> deleteVoucherId, long requestId) {
        if (deleteVoucherId.isEmpty()) {
            return;
        }
        // These four lists start empty and are filled by queryEventDataByJoin, which takes them as
        // output parameters.
        List<Long> eventId = new ArrayList<>();
        List<Long> xlaId = new ArrayList<>();
        List<Long> interfaceTableId = new ArrayList<>();
        List<Long> trackerId = new ArrayList<>();
        FahVoucherDao.queryEventDataByJoin(deleteVoucherId, eventId, xlaId, interfaceTableId, trackerId);

        // The dap tracker ids are looked up before deleteSubsequence runs, so the tracker rows are
        // still unchanged at that point.
        Set<Long> dapTrackerIds = FahDapTrackerDao.queryDapTrackIdsByFahTrackIds(trackerId);

        deleteSubsequence(eventId, xlaId, interfaceTableId, trackerId, dapTrackerIds);

        // This runs only when deleteSubsequence succeeded, because that method rethrows every
        // exception after logging it.
        FahDeleteVoucherDao.createCDC_ChangeEvt(requestId, eventId);
        // 触发异步同步工作
        if (FahOptimizeControlPanel.getAutoSyncUniversalJournalEnabled()) {
            DataSyncScheduler.getInstance().requestStartWorkThread();
        }
    }

    /**
     * Every failure is logged here and rethrown to the caller. Statements that already ran before
     * the failure stay executed unless the caller's transaction rolls back, and later ones are
     * skipped.
     */
    private static void deleteSubsequence(List<Long> eventId, List<Long> xlaId, List<Long> interfaceTableId, List<Long> trackerId, Set<Long> dapTrackerIds) {
        try {
            DBRoute dbRoute = FAHCommonConstant.AI;
            // A value that is not a number, for example "abc", makes parseInt throw
            // NumberFormatException. The catch below logs and rethrows it, and no table is updated.
            int batchSize = Integer.parseInt(SysParamConfig.get("fah.evt.sqlExecuteBatchSize", "2000"));
            // Only the text "true" (in any letter case) picks the IN-list path. Any other value,
            // such as "yes", falls through to statusUpdate.
            if (Boolean.parseBoolean(SysParamConfig.get("fah.delete.vch.use.sql.in", "true"))) {
                // 删除总账事件
                if (!eventId.isEmpty()) {
                    List<List<Long>> eventIdList = DapBuildVoucherCommonUtil.splitbatch(eventId, batchSize);
                    for (List<Long> subEvtIds : eventIdList) {
                        SqlBuilder logicDeleteEventSql = new SqlBuilder();
                        // Each chunk builds one UPDATE with an IN list. splitbatch divides the ids
                        // by batchSize so that one statement's IN list does not take the whole id
                        // list.
                        logicDeleteEventSql.appendIn("update t_fah_event_header set fstatus = '9' where fid ", subEvtIds.toArray());
                        DB.execute(dbRoute, logicDeleteEventSql);
                    }
                }
                // 删除分录事件，及其临时记录
                if (!xlaId.isEmpty()) {
                    List<List<Long>> xlaIdList = DapBuildVoucherCommonUtil.splitbatch(xlaId, batchSize);
                    for (List<Long> subXlaIds : xlaIdList) {
                        SqlBuilder logicXlaEventSql = new SqlBuilder();
                        logicXlaEventSql.appendIn("update t_fah_ae_headers set fstatus = '9' where fid ", subXlaIds.toArray());
                        DB.execute(dbRoute, logicXlaEventSql);

                        // The same chunk of ids is applied to the _tmp table as well, so both
                        // copies of an ae header carry status "9".
                        SqlBuilder logicXlaTempEventSql = new SqlBuilder();
                        logicXlaTempEventSql.appendIn("update t_fah_ae_headers_tmp set fstatus = '9' where fid ", subXlaIds.toArray());
                        DB.execute(dbRoute, logicXlaTempEventSql);
                    }
                }
                // 删除接口表
                if (!interfaceTableId.isEmpty()) {
                    List<List<Long>> ifIdList = DapBuildVoucherCommonUtil.splitbatch(interfaceTableId, batchSize);
                    for (List<Long> subIfIds : ifIdList) {
                        SqlBuilder logicDeleteIFSql = new SqlBuilder();
                        logicDeleteIFSql.appendIn("update t_fah_voucher_if set fstatus = '9' where fid ", subIfIds.toArray());
                        DB.execute(dbRoute, logicDeleteIFSql);
                    }
                }
                // 删除追踪表
                if (!trackerId.isEmpty()) {
                    List<List<Long>> trackerIdList = DapBuildVoucherCommonUtil.splitbatch(trackerId, batchSize);
                    for (List<Long> subTrackerIds : trackerIdList) {
                        SqlBuilder logicDeleteTrackerSql = new SqlBuilder();
                        logicDeleteTrackerSql.appendIn("update t_fah_evt_tracker set fstatus = '9' where fid ", subTrackerIds.toArray());
                        DB.execute(dbRoute, logicDeleteTrackerSql);
                    }
                }
            } else {
                // This path runs one parameterised UPDATE per id instead of IN lists. It uses the
                // same route and the same status value.
                statusUpdate(eventId, xlaId, interfaceTableId, trackerId, dbRoute);
            }
            // This step runs after either branch. Unlike the status updates above, it removes the
            // rows outright.
            if (!dapTrackerIds.isEmpty()) {
                // The Set is copied into a List because splitbatch takes a List.
                List<List<Long>> dapTrackerIdList = DapBuildVoucherCommonUtil.splitbatch(new ArrayList<>(dapTrackerIds), batchSize);
                for (List<Long> dapTracker : dapTrackerIdList) {
                    SqlBuilder deleteDapTrackerSql = new SqlBuilder();
                    deleteDapTrackerSql.append("delete from t_ai_daptracker where ");
                    deleteDapTrackerSql.appendIn(" fid ", dapTracker.toArray());
                    DB.execute(FAHCommonConstant.AI, deleteDapTrackerSql);
                }
            }
        } catch (Exception e) {
            logger.error("--VoucherOperationSubsequentProcess-deleteVoucherSSP:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
            throw e;
        }
    }

    /**
     * Each row of parameters is {"9", id}, matching the two placeholders of the constant SQL. For
     * example, event ids [5, 7] produce the rows {"9",5} and {"9",7}, and each row updates one
     * event header.
     */
    private static void statusUpdate(List<Long> eventId, List<Long> xlaId, List<Long> interfaceTableId, List<Long> trackerId, DBRoute dbRoute) {
        List<Object[]> params_event = new ArrayList<>(eventId.size());
        eventId.forEach(data -> params_event.add(new Object[]{"9", data}));
        List<Object[]> params_xla = new ArrayList<>(eventId.size());
        xlaId.forEach(data -> params_xla.add(new Object[]{"9", data}));
        List<Object[]> params_interfaceTable = new ArrayList<>(eventId.size());
        interfaceTableId.forEach(data -> params_interfaceTable.add(new Object[]{"9", data}));
        List<Object[]> params_tracker = new ArrayList<>(eventId.size());
        trackerId.forEach(data -> params_tracker.add(new Object[]{"9", data}));

        // Empty parameter lists are skipped, so no batch call is made for a table that has no ids.
        if (!params_event.isEmpty()) {
            DB.executeBatch(dbRoute, sql_event_updatedelstatus, params_event);
        }
        if (!params_xla.isEmpty()) {
            DB.executeBatch(dbRoute, sql_xla_updatedelstatus, params_xla);
            // The same parameter rows are reused for the temporary ae header table.
            DB.executeBatch(dbRoute, sql_xlatmp_updatedelstatus, params_xla);
        }
        if (!params_interfaceTable.isEmpty()) {
            DB.executeBatch(dbRoute, sql_interfaceTable_updatedelstatus, params_interfaceTable);
        }
        if (!params_tracker.isEmpty()) {
            DB.executeBatch(dbRoute, sql_tracker_updatedelstatus, params_tracker);
        }
    }

    /**
     * 按给定的分录事件ID和总账事件ID直接处理
     */
    public static void deleteXlaSSP(Collection<Long> xlaId, Collection<Long> eventId) {
        // The interface and tracker lists and the dap tracker set are empty, so only
        // t_fah_event_header, t_fah_ae_headers and t_fah_ae_headers_tmp get status "9". No change
        // event is created and no sync is started.
        deleteSubsequence(new ArrayList<>(eventId), new ArrayList<>(xlaId), Collections.emptyList(), Collections.emptyList(), Collections.emptySet());
    }

}
