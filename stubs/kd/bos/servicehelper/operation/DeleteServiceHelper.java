// Stand-in of the host platform: deletes entity objects with their entries.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.orm.impl.Persister;
import kd.bos.orm.impl.Query;
import kd.bos.orm.impl.Schema;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return Persister.delete(Schema.get(entityName), Query.ids(entityName, filters, null, -1));
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return Persister.delete((EntityType) type, Arrays.asList(pks));
    }
}
