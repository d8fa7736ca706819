/*
 * Merge-rule migration: binds the fah_groupmerge entity and its export and import task types to
 * MergeRuleZipMigrationHandler. It adds no validation or hooks, so the shared zip flow handles
 * everything else.
 */
package kd.fi.v2.fah.mservice.migrate.helper;

import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.migration.mergerule.MergeRuleZipMigrationHandler;
import kd.fi.v2.fah.migration.zip.AbstractZipMigrationHandler;
import kd.fi.v2.fah.models.groupmerge.GroupAndMergeRuleModel;

public class FahMergeRuleMigrateHelper extends FahAbstractZipMigrateHelper<GroupAndMergeRuleModel> {

    public FahMergeRuleMigrateHelper() {
        this.baseDataType = "fah_groupmerge";
        this.exportTaskType = BackgroundTaskTypeEnum.MERGE_RULE_Migration_Export;
        this.importTaskType = BackgroundTaskTypeEnum.MERGE_RULE_Migration_Import;
    }

    @Override
    AbstractZipMigrationHandler<GroupAndMergeRuleModel> getMigrationHandler() {
        // Returns a new handler on every call.
        return new MergeRuleZipMigrationHandler(); // 只有获取基础数据需要分别实现, 其他都是统一处理
    }
}
