// Stand-in of the host platform: ids from the database's id sequence; a too short array is replaced by one of the
// same type and the asked length, as Collection.toArray does.
package kd.bos.orm.sequence;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SequenceReader {
    public SequenceReader(DBRoute route) {
    }

    @SuppressWarnings("unchecked")
    public <T> T[] getSequences(T[] array, String tableName, int count) {
        long[] ids = DB.genLongIds(tableName, count);
        if (array.length < count) {
            array = java.util.Arrays.copyOf(array, count);
        }
        for (int i = 0; i < count; i++) {
            Object id = array instanceof String[] ? String.valueOf(ids[i]) : (Object) ids[i];
            array[i] = (T) id;
        }
        return array;
    }
}
