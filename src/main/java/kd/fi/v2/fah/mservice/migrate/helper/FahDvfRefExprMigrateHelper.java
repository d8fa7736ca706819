/*
 * Reference-expression migration: binds the fah_dvf_ref_expr entity and its export and import task
 * types to DvfRefExprZipMigrationHandler. It adds no validation or hooks, so the shared zip flow
 * does the rest.
 */
package kd.fi.v2.fah.mservice.migrate.helper;

import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.migration.refexpr.DvfRefExprZipMigrationHandler;
import kd.fi.v2.fah.migration.zip.AbstractZipMigrationHandler;
import kd.fi.v2.fah.models.event.eventrule.EvtReferenceFieldDto;

public class FahDvfRefExprMigrateHelper extends FahAbstractZipMigrateHelper<EvtReferenceFieldDto> {

    public FahDvfRefExprMigrateHelper() {
        this.baseDataType = "fah_dvf_ref_expr";
        this.exportTaskType = BackgroundTaskTypeEnum.REF_EXPR_Migration_Export;
        this.importTaskType = BackgroundTaskTypeEnum.REF_EXPR_Migration_Import;
    }

    @Override
    AbstractZipMigrationHandler<EvtReferenceFieldDto> getMigrationHandler() {
        // Returns a new handler on every call.
        return new DvfRefExprZipMigrationHandler(); // 只有获取基础数据需要分别实现, 其他都是统一处理
    }
}
