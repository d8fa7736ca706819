/*
 * Condition-setting migration: binds the fah_condition_setting entity and its two task types to
 * ConditionSettingZipMigrationHandler. Export is refused when any selected setting has a status
 * other than "C".
 */
package kd.fi.v2.fah.mservice.migrate.helper;

import java.util.List;

import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.getvaluehandle.condition.FahConditionGetValueCfg;
import kd.fi.v2.fah.migration.condition.ConditionSettingZipMigrationHandler;
import kd.fi.v2.fah.migration.zip.AbstractZipMigrationHandler;

public class FahConditionSettingMigrateHelper extends FahAbstractZipMigrateHelper<FahConditionGetValueCfg> {

    public FahConditionSettingMigrateHelper() {
        this.baseDataType = "fah_condition_setting";
        this.exportTaskType = BackgroundTaskTypeEnum.CONDITION_SETTING_Migration_Export;
        this.importTaskType = BackgroundTaskTypeEnum.CONDITION_SETTING_Migration_Import;
    }

    @Override
    AbstractZipMigrationHandler<FahConditionGetValueCfg> getMigrationHandler() {
        // Returns a new handler on every call, so export and import never share one.
        return new ConditionSettingZipMigrationHandler(); // 只有获取基础数据需要分别实现, 其他都是统一处理
    }

    @Override
    protected void validateBeforeExport(List<Long> baseDataIds) {
        super.validateBeforeExport(baseDataIds);
        // Lists every selected setting whose status is not "C" and throws before any task log or
        // zip is created.
        checkDataPublished(baseDataIds);
    }
}
