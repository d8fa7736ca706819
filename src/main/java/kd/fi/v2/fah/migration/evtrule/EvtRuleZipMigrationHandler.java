/*
 * Migrates event rules as json entries through the shared base-data handler.
 */
package kd.fi.v2.fah.migration.evtrule;

import kd.fi.v2.fah.migration.zip.BaseDataZipMigrationHandler;
import kd.fi.v2.fah.models.event.eventrule.EventRuleModelCfg;

/**
 * 事件规则迁移处理器
 */
public class EvtRuleZipMigrationHandler extends BaseDataZipMigrationHandler<EventRuleModelCfg> {

    public EvtRuleZipMigrationHandler() {
        // Copies the name and status head fields, plus each entryentity row's eventclass and
        // condition.
        super("fah_evt_gen_rule", EventRuleModelCfg.class, "name,status", "entryentity", "eventclass,condition");
    }
}
