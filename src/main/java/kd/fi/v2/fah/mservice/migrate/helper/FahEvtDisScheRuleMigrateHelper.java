/*
 * Event dispatch-scheme migration: binds the fah_evt_dispatch_scheme entity and its export and
 * import task types to EvtDisScheRuleZipMigrationHandler. It has no publish check or hooks, so the
 * shared zip flow handles everything else.
 */
package kd.fi.v2.fah.mservice.migrate.helper;

import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.migration.evtrule.EvtDisScheRuleZipMigrationHandler;
import kd.fi.v2.fah.migration.zip.AbstractZipMigrationHandler;
import kd.fi.v2.fah.models.event.dispatch.EventDispatchScheme;

public class FahEvtDisScheRuleMigrateHelper extends FahAbstractZipMigrateHelper<EventDispatchScheme> {

    public FahEvtDisScheRuleMigrateHelper() {
        this.baseDataType = "fah_evt_dispatch_scheme";
        this.exportTaskType = BackgroundTaskTypeEnum.EVENT_DISSCHE_RULE_Migration_Export;
        this.importTaskType = BackgroundTaskTypeEnum.EVENT_DISSCHE_RULE_Migration_Import;
    }

    @Override
    AbstractZipMigrationHandler<EventDispatchScheme> getMigrationHandler() {
        // Returns a new handler on every call.
        return new EvtDisScheRuleZipMigrationHandler(); // 只有获取基础数据需要分别实现, 其他都是统一处理
    }
}
