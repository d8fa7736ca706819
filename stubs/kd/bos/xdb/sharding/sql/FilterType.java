// Stand-in of the host platform: sharding hint operators.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    eq, ge, le
}
