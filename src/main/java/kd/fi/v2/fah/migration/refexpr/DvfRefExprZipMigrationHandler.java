/*
 * Migrates reference expressions as json entries through the shared base-data handler.
 */
package kd.fi.v2.fah.migration.refexpr;

import kd.fi.v2.fah.migration.zip.BaseDataZipMigrationHandler;
import kd.fi.v2.fah.models.event.eventrule.EvtReferenceFieldDto;

/**
 * 引用表达式迁移处理器
 */
public class DvfRefExprZipMigrationHandler extends BaseDataZipMigrationHandler<EvtReferenceFieldDto> {

    public DvfRefExprZipMigrationHandler() {
        // Copies the name and status head fields, plus each entryentity row's fieldkey and
        // expression.
        super("fah_dvf_ref_expr", EvtReferenceFieldDto.class, "name,status", "entryentity", "fieldkey,expression");
    }
}
