/*
 * Migrates condition settings as json entries through the shared base-data handler.
 */
package kd.fi.v2.fah.migration.condition;

import kd.fi.v2.fah.getvaluehandle.condition.FahConditionGetValueCfg;
import kd.fi.v2.fah.migration.zip.BaseDataZipMigrationHandler;

/**
 * 条件设置迁移处理器
 */
public class ConditionSettingZipMigrationHandler extends BaseDataZipMigrationHandler<FahConditionGetValueCfg> {

    public ConditionSettingZipMigrationHandler() {
        // Copies the name and status head fields, plus each entryentity row's fieldkey, compare
        // and value.
        super("fah_condition_setting", FahConditionGetValueCfg.class, "name,status", "entryentity", "fieldkey,compare,value");
    }
}
