/*
 * Migrates bill registrations as json entries through the shared base-data handler.
 */
package kd.fi.v2.fah.migration.regbill;

import kd.fi.v2.fah.dto.FahRegBillDTO;
import kd.fi.v2.fah.migration.zip.BaseDataZipMigrationHandler;

/**
 * 单据注册迁移处理器
 */
public class RegBillZipMigrationHandler extends BaseDataZipMigrationHandler<FahRegBillDTO> {

    public RegBillZipMigrationHandler() {
        // Copies the name and status head fields, plus each entryentity row's billfield and
        // eventfield.
        super("fah_regbill", FahRegBillDTO.class, "name,status", "entryentity", "billfield,eventfield");
    }
}
