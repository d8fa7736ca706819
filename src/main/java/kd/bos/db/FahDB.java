/*
 * Thin static pass-through to DB for generating long ids and for querying a DataSet on a given
 * route.
 */
package kd.bos.db;

import kd.bos.algo.DataSet;

/**
 * 核算中心的数据库访问入口
 */
public class FahDB {

    public static long genLongId(String tableName) {
        return DB.genLongId(tableName);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, SqlBuilder sqlBuilder) {
        return DB.queryDataSet(algoKey, dbRoute, sqlBuilder);
    }
}
