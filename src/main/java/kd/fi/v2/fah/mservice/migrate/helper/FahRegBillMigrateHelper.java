/*
 * Bill-registration migration: binds the fah_regbill entity and its export and import task types
 * to RegBillZipMigrationHandler. It adds no checks or hooks, so the shared zip flow does the rest.
 */
package kd.fi.v2.fah.mservice.migrate.helper;

import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.dto.FahRegBillDTO;
import kd.fi.v2.fah.migration.regbill.RegBillZipMigrationHandler;
import kd.fi.v2.fah.migration.zip.AbstractZipMigrationHandler;

/**
 * 单据注册迁移帮助类
 *
 */
public class FahRegBillMigrateHelper extends FahAbstractZipMigrateHelper<FahRegBillDTO> {

    public FahRegBillMigrateHelper() {
        this.baseDataType = "fah_regbill";
        this.exportTaskType = BackgroundTaskTypeEnum.REG_BILL_Migration_Export;
        this.importTaskType = BackgroundTaskTypeEnum.REG_BILL_Migration_Import;
    }

    @Override
    AbstractZipMigrationHandler<FahRegBillDTO> getMigrationHandler() {
        // Returns a new handler on every call.
        return new RegBillZipMigrationHandler(); // 只有获取基础数据需要分别实现, 其他都是统一处理
    }
}
