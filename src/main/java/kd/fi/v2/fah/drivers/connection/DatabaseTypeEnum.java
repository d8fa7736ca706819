/*
 * Lists the supported database types, each with a numeric index and a lowercase code, and finds a
 * type from its index.
 */
package kd.fi.v2.fah.drivers.connection;

import kd.bos.exception.KDBizException;

/**
 * 数据库类型：类型序号与类型编码
 */
public enum DatabaseTypeEnum {
    ClickHouse(1, "clickhouse"),
    MySQL(2, "mysql"),
    PostgreSQL(3, "postgresql"),
    Oracle(4, "oracle"),
    H2(5, "h2");

    private final int dbTypeIndex;
    private final String dbTypeCode;

    DatabaseTypeEnum(int dbTypeIndex, String dbTypeCode) {
        this.dbTypeIndex = dbTypeIndex;
        this.dbTypeCode = dbTypeCode;
    }

    public String getDbTypeCode() {
        return dbTypeCode;
    }

    public static DatabaseTypeEnum parseFromDBTypeIndex(int dbTypeIndex) {
        // Scans all constants in order; for example, index 3 returns PostgreSQL, and an index with
        // no match throws KDBizException.
        for (DatabaseTypeEnum type : values()) {
            if (type.dbTypeIndex == dbTypeIndex) {
                return type;
            }
        }
        throw new KDBizException("Unknown database type index: " + dbTypeIndex);
    }
}
