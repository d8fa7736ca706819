// Stand-in of the host platform: there is no sharding, the SQL runs as written.
package kd.bos.xdb;

public class ExceedShardingQueryLimit implements AutoCloseable {
    public static ExceedShardingQueryLimit create() {
        return new ExceedShardingQueryLimit();
    }

    public void setSkipExceedLimit(boolean skip) {
        // no sharding
    }

    @Override
    public void close() {
        // no sharding
    }
}
