/*
 * Migrates mapping structures as json entries through the shared base-data handler.
 */
package kd.fi.v2.fah.migration.mapping;

import kd.fi.v2.fah.migration.zip.BaseDataZipMigrationHandler;
import kd.fi.v2.fah.models.mapping.impl.MappingStructureMeta;

/**
 * 映射结构迁移处理器
 */
public class MapStructZipMigrationHandler extends BaseDataZipMigrationHandler<MappingStructureMeta> {

    public MapStructZipMigrationHandler() {
        // Copies the name and status head fields, plus each entryentity row's dimkey and dimname.
        super("fah_valmap_struc", MappingStructureMeta.class, "name,status", "entryentity", "dimkey,dimname");
    }
}
