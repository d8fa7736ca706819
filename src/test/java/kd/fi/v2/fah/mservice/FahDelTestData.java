/*
 * Static helpers shared by the mservice tests: SQL writes and reads on the "ai" route, whole-table
 * wiping, and service calls dispatched with "fi" and "ai".
 */
package kd.fi.v2.fah.mservice;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 测试数据读写
 */
final class FahDelTestData {
    static final DBRoute ROUTE = DBRoute.of("ai");

    static void exec(String sql, Object... params) {
        DB.execute(ROUTE, sql, params);
    }

    /**
     * Returns column "v" of the first row, or null when the query yields none, so callers alias
     * the wanted column as v.
     */
    static Object one(String sql, Object... params) {
        try (DataSet ds = DB.queryDataSet("test", ROUTE, sql, params)) {
            for (Row row : ds) {
                return row.get("v");
            }
        }
        return null;
    }

    static void clean(String... tables) {
        for (String table : tables) {
            exec("delete from " + table);
        }
    }

    static Object call(String service, String method, Object... args) {
        return kd.bos.servicehelper.DispatchServiceHelper.invokeBizService("fi", "ai", service, method, args);
    }
}
