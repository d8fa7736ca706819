/*
 * Migrates event dispatch schemes as json entries through the shared base-data handler.
 */
package kd.fi.v2.fah.migration.evtrule;

import kd.fi.v2.fah.migration.zip.BaseDataZipMigrationHandler;
import kd.fi.v2.fah.models.event.dispatch.EventDispatchScheme;

/**
 * 事件分配方案迁移处理器
 */
public class EvtDisScheRuleZipMigrationHandler extends BaseDataZipMigrationHandler<EventDispatchScheme> {

    public EvtDisScheRuleZipMigrationHandler() {
        // Copies the name and status head fields, plus each entryentity row's billtype and
        // eventrule.
        super("fah_evt_dispatch_scheme", EventDispatchScheme.class, "name,status", "entryentity", "billtype,eventrule");
    }
}
