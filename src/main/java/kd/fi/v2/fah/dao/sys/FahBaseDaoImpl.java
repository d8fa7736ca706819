/*
 * Turns a column-oriented row set into one parameterized INSERT, run as a batch on the AI route,
 * and can fill fid with generated ids first.
 */
package kd.fi.v2.fah.dao.sys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.fi.v2.fah.autogen.dtos.FahAbstractRowSetDTOs;
import kd.fi.v2.fah.constant.FAHCommonConstant;

/**
 * 行数据的通用插入
 */
public class FahBaseDaoImpl {

    /**
     * 插入行数据（在调用方的事务中），无数据时不插入
     * @return 各行的插入行数
     */
    public static int[] doInsertEx(FahAbstractRowSetDTOs dtos) {
        if (dtos == null || dtos.getRowCount() == 0) {
            return new int[0];
        }
        Map<String, Object[]> columnValues = dtos.getColumnValues();
        if (Boolean.TRUE.equals(dtos.getAutoPKFunction())) {
            // Generates one id per row for the table and stores them as the fid column, replacing
            // any fid values already there.
            long[] ids = DB.genLongIds(dtos.getTableName(), dtos.getRowCount());
            columnValues.put("fid", Arrays.stream(ids).boxed().toArray());
        }
        // Column order comes from the map's key order and is used both for the SQL and for each
        // parameter row, so the two line up; each column array needs at least getRowCount entries.
        List<String> columns = new ArrayList<>(columnValues.keySet());
        String sql = "insert into " + dtos.getTableName() + " (" + String.join(", ", columns) + ") values ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
        List<Object[]> params = new ArrayList<>(dtos.getRowCount());
        for (int row = 0; row < dtos.getRowCount(); row++) {
            Object[] rowValues = new Object[columns.size()];
            for (int col = 0; col < rowValues.length; col++) {
                rowValues[col] = columnValues.get(columns.get(col))[row];
            }
            params.add(rowValues);
        }
        return DB.executeBatch(FAHCommonConstant.AI, sql, params);
    }

    public static int parseSuccessCntEx(int[] insertResult) {
        // Counts only positive results; for example, [1, 0, 1] gives 2.
        return Arrays.stream(insertResult).filter(cnt -> cnt > 0).sum();
    }
}
