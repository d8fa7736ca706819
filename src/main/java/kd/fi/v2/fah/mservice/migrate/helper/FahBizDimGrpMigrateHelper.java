/*
 * Business-dimension-group migration: binds the fah_biz_dim_combine entity and its export and
 * import task types to BizDimGrpZipMigrationHandler. It adds no validation or hooks, so everything
 * else follows the shared zip flow.
 */
package kd.fi.v2.fah.mservice.migrate.helper;

import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.migration.bizdim.BizDimGrpZipMigrationHandler;
import kd.fi.v2.fah.migration.zip.AbstractZipMigrationHandler;
import kd.fi.v2.fah.models.event.eventrule.BizDimGrpTypeCfgDTO;

public class FahBizDimGrpMigrateHelper extends FahAbstractZipMigrateHelper<BizDimGrpTypeCfgDTO> {

    public FahBizDimGrpMigrateHelper() {
        this.baseDataType = "fah_biz_dim_combine";
        this.exportTaskType = BackgroundTaskTypeEnum.BIZ_DIM_GRP_Migration_Export;
        this.importTaskType = BackgroundTaskTypeEnum.BIZ_DIM_GRP_Migration_Import;
    }

    @Override
    AbstractZipMigrationHandler<BizDimGrpTypeCfgDTO> getMigrationHandler() {
        // Returns a new handler on every call.
        return new BizDimGrpZipMigrationHandler(); // 只有获取基础数据需要分别实现, 其他都是统一处理
    }
}
