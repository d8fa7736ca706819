/*
 * Builds the parenthesized placeholder list for an SQL IN clause.
 */
package kd.fi.bd.util.filter;

/**
 * SQL 参数占位
 */
public class QFilterBuilder {
    /** n 个参数的占位，如 (?,?,?) */
    public static String buildSQLParamHolder(int n) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < n; i++) {
            // A comma precedes every placeholder but the first: n = 3 gives "(?,?,?)" and n = 0
            // gives "()".
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.append(')').toString();
    }
}
