/*
 * Event-rule migration: binds the fah_evt_gen_rule entity and its two task types to
 * EvtRuleZipMigrationHandler, and refuses to export rules whose status is not "C".
 */
package kd.fi.v2.fah.mservice.migrate.helper;

import java.util.List;

import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.migration.evtrule.EvtRuleZipMigrationHandler;
import kd.fi.v2.fah.migration.zip.AbstractZipMigrationHandler;
import kd.fi.v2.fah.models.event.eventrule.EventRuleModelCfg;

public class FahEvtRuleMigrateHelper extends FahAbstractZipMigrateHelper<EventRuleModelCfg> {

    public FahEvtRuleMigrateHelper() {
        this.baseDataType = "fah_evt_gen_rule";
        this.exportTaskType = BackgroundTaskTypeEnum.EVENT_RULE_Migration_Export;
        this.importTaskType = BackgroundTaskTypeEnum.EVENT_RULE_Migration_Import;
    }

    @Override
    AbstractZipMigrationHandler<EventRuleModelCfg> getMigrationHandler() {
        // Returns a new handler on every call, so each export or import works with its own
        // instance.
        return new EvtRuleZipMigrationHandler(); // 只有获取基础数据需要分别实现, 其他都是统一处理
    }

    @Override
    protected void validateBeforeExport(List<Long> baseDataIds) {
        super.validateBeforeExport(baseDataIds);
        // Runs after the base check, so an unpublished rule stops the export before any task log
        // or zip exists.
        checkDataPublished(baseDataIds);
    }

}
