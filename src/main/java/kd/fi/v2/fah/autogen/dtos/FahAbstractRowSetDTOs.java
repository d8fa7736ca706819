/*
 * Column-oriented buffer for a batch of rows of one table. Each column maps to an array of
 * rowCount values, and subclasses name the table and expose typed setters that fill whole columns.
 * LinkedHashMap keeps columns in the order they were first set, and setting a column again
 * replaces its array but keeps its position. autoPKFunction defaults to true.
 */
package kd.fi.v2.fah.autogen.dtos;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一张表的批量行数据：按列保存各行的值，由 FahBaseDaoImpl.doInsertEx 插入
 */
public abstract class FahAbstractRowSetDTOs {

    /**
     * Every column array is allocated with this length, so row indexes run from 0 to rowCount - 1.
     */
    private final int rowCount;
    /** 列名 -> 各行的值 */
    private final Map<String, Object[]> columnValues = new LinkedHashMap<>();
    /** 为 true 时插入前自动生成主键 fid */
    private Boolean autoPKFunction = Boolean.TRUE;

    protected FahAbstractRowSetDTOs(int rowCount) {
        this.rowCount = rowCount;
    }

    public abstract String getTableName();

    public int getRowCount() {
        return rowCount;
    }

    public Map<String, Object[]> getColumnValues() {
        return columnValues;
    }

    public Boolean getAutoPKFunction() {
        return autoPKFunction;
    }

    public void setAutoPKFunction(Boolean autoPKFunction) {
        this.autoPKFunction = autoPKFunction;
    }

    /** 为所有行设置同一列值 */
    protected void set(String column, Object value) {
        // A fresh array is built on each call, so setting a column again replaces all earlier
        // values for it.
        Object[] values = new Object[rowCount];
        Arrays.fill(values, value);
        columnValues.put(column, values);
    }

    protected Object get(String column, int row) {
        Object[] values = columnValues.get(column);
        // An unset column reads as null; a row outside the array throws
        // ArrayIndexOutOfBoundsException.
        return values == null ? null : values[row];
    }
}
