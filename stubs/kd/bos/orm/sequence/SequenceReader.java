// Stand-in of the host platform: ids from the database's id sequence.
package kd.bos.orm.sequence;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class SequenceReader {
    public SequenceReader(DBRoute route) {
    }

    @SuppressWarnings("unchecked")
    public <T> T[] getSequences(T[] array, String tableName, int count) {
        long[] ids = DB.genLongIds(tableName, count);
        for (int i = 0; i < count && i < array.length; i++) {
            Object id = array instanceof String[] ? String.valueOf(ids[i]) : (Object) ids[i];
            array[i] = (T) id;
        }
        return array;
    }
}
