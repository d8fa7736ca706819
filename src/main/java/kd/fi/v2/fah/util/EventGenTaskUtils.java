/*
 * Writes the status of a t_fah_request_task row, keyed by request id, through the AI route. The
 * status codes are the string constants declared here. The failure update also stores an error
 * trace, and finishing or failing stamps the end time with the current time.
 */
package kd.fi.v2.fah.util;

import java.util.Date;

import kd.bos.db.DB;
import kd.fi.v2.fah.constant.FAHCommonConstant;

/**
 * 生成事件请求任务的状态维护
 */
public class EventGenTaskUtils {

    /** 请求状态：已提交 */
    public static final String STATUS_SUBMITTED = "0";
    /** 请求状态：执行中 */
    public static final String STATUS_RUNNING = "1";
    /** 请求状态：完成 */
    public static final String STATUS_FINISHED = "4";
    /** 请求状态：失败 */
    public static final String STATUS_FAILED = "8";

    /**
     * 任务执行异常：请求任务置为失败并记录异常信息
     */
    public static void updateFahRequestTask(Long requestId, String errorTrace) {
        // Status 8, the trace and the end time are written in one statement.
        DB.execute(FAHCommonConstant.AI, "update t_fah_request_task set fstatus = ?, ferrormsg = ?, fexcuteendtime = ? where fid = ?",
                new Object[]{STATUS_FAILED, errorTrace, new Date(), requestId});
    }

    /**
     * 更新请求任务状态，完成或失败时记录结束时间
     */
    public static void updateFahRequestTaskStatus(Long requestId, String status) {
        // Only the codes 4 and 8 set fexcuteendtime; codes such as 0 or 1 change the status alone
        // and leave any earlier end time as it is.
        if (STATUS_FINISHED.equals(status) || STATUS_FAILED.equals(status)) {
            DB.execute(FAHCommonConstant.AI, "update t_fah_request_task set fstatus = ?, fexcuteendtime = ? where fid = ?",
                    new Object[]{status, new Date(), requestId});
        } else {
            DB.execute(FAHCommonConstant.AI, "update t_fah_request_task set fstatus = ? where fid = ?", new Object[]{status, requestId});
        }
    }
}
