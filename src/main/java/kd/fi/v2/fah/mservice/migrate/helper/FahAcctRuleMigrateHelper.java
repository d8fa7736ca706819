/*
 * Account-rule migration: binds the fah_acctrule entity and its two task types to
 * AcctRuleZipMigrationHandler, and refuses to export rules whose status is not "C".
 */
package kd.fi.v2.fah.mservice.migrate.helper;

import java.util.List;

import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.migration.acctrule.AcctRuleZipMigrationHandler;
import kd.fi.v2.fah.migration.zip.AbstractZipMigrationHandler;
import kd.fi.v2.fah.models.event.acctrule.AcctRuleCfg;

public class FahAcctRuleMigrateHelper extends FahAbstractZipMigrateHelper<AcctRuleCfg> {

    public FahAcctRuleMigrateHelper() {
        this.baseDataType = "fah_acctrule";
        this.exportTaskType = BackgroundTaskTypeEnum.ACCT_RULE_Migration_Export;
        this.importTaskType = BackgroundTaskTypeEnum.ACCT_RULE_Migration_Import;
    }

    @Override
    AbstractZipMigrationHandler<AcctRuleCfg> getMigrationHandler() {
        // Returns a new handler on every call, so each export or import works with its own
        // instance.
        return new AcctRuleZipMigrationHandler(); // 只有获取基础数据需要分别实现, 其他都是统一处理
    }

    @Override
    protected void validateBeforeExport(List<Long> baseDataIds) {
        super.validateBeforeExport(baseDataIds);
        // Runs after the base check, so an unpublished rule blocks the export before any task log
        // or zip exists.
        checkDataPublished(baseDataIds);
    }
}
