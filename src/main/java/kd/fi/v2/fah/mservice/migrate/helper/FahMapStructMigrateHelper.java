/*
 * Mapping-structure migration: binds the fah_valmap_struc entity and its export and import task
 * types to MapStructZipMigrationHandler. It adds no validation or hooks, so the shared zip flow
 * does the rest.
 */
package kd.fi.v2.fah.mservice.migrate.helper;

import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.migration.mapping.MapStructZipMigrationHandler;
import kd.fi.v2.fah.migration.zip.AbstractZipMigrationHandler;
import kd.fi.v2.fah.models.mapping.impl.MappingStructureMeta;

public class FahMapStructMigrateHelper extends FahAbstractZipMigrateHelper<MappingStructureMeta> {

    public FahMapStructMigrateHelper() {
        this.baseDataType = "fah_valmap_struc";
        this.exportTaskType = BackgroundTaskTypeEnum.MAP_STRUCT_Migration_Export;
        this.importTaskType = BackgroundTaskTypeEnum.MAP_STRUCT_Migration_Import;
    }

    @Override
    AbstractZipMigrationHandler<MappingStructureMeta> getMigrationHandler() {
        // Returns a new handler on every call.
        return new MapStructZipMigrationHandler(); // 只有获取基础数据需要分别实现, 其他都是统一处理
    }
}
