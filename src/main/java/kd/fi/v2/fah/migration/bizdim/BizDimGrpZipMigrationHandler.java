/*
 * Binds the shared zip migration handler to the fah_biz_dim_combine entity and BizDimGrpTypeCfgDTO
 * records, with fixed head and entryentity field lists.
 */
package kd.fi.v2.fah.migration.bizdim;

import kd.fi.v2.fah.migration.zip.BaseDataZipMigrationHandler;
import kd.fi.v2.fah.models.event.eventrule.BizDimGrpTypeCfgDTO;

/**
 * 业务维度组合迁移处理器
 */
public class BizDimGrpZipMigrationHandler extends BaseDataZipMigrationHandler<BizDimGrpTypeCfgDTO> {

    public BizDimGrpZipMigrationHandler() {
        super("fah_biz_dim_combine", BizDimGrpTypeCfgDTO.class, "name,status", "entryentity", "dimnumber,dimname");
    }
}
