/*
 * Marks a request as running by inserting its row into t_fah_sys_busy_status on the AI route, and
 * clears the mark by deleting that row; a row stays until delLockBusyStatus is called with the
 * same id.
 */
package kd.fi.v2.fah.util;

import java.util.Date;

import kd.bos.db.DB;
import kd.fi.v2.fah.constant.FAHCommonConstant;

/**
 * 系统繁忙标记：执行中的请求在 t_fah_sys_busy_status 中各占一行，结束后删除
 */
public class FahSystemBusyStatusService {

    public static void addLockBusyStatus(Long requestId) {
        // A null id is ignored and nothing is written; the delete method does the same.
        if (requestId == null) {
            return;
        }
        DB.execute(FAHCommonConstant.AI, "insert into t_fah_sys_busy_status(fid,fcreatetime) values(?,?)", new Object[]{requestId, new Date()});
    }

    public static void delLockBusyStatus(Long requestId) {
        if (requestId == null) {
            return;
        }
        DB.execute(FAHCommonConstant.AI, "delete from t_fah_sys_busy_status where fid = ?", new Object[]{requestId});
    }
}
