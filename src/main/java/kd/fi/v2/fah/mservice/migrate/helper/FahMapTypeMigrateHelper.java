/*
 * Value-map-type migration, where each item is a POI Workbook handled by
 * MapTypeZipMigrationHandler. On export it adds more entries to the zip after the main content is
 * written. On import it first sets up an import-result cache and migrates the heads from the zip,
 * and only then does the shared flow parse the rest.
 */
package kd.fi.v2.fah.mservice.migrate.helper;

import java.util.List;

import kd.bos.zip.ZipFile;
import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.migration.mapping.MapTypeZipMigrationHandler;
import kd.fi.v2.fah.migration.zip.AbstractZipMigrationHandler;
import kd.fi.v2.fah.utils.FahMapTypeMigrateUtils;

import org.apache.poi.ss.usermodel.Workbook;

public class FahMapTypeMigrateHelper extends FahAbstractZipMigrateHelper<Workbook> {

    public FahMapTypeMigrateHelper() {
        this.baseDataType = "fah_valmap_typenew";
        this.exportTaskType = BackgroundTaskTypeEnum.MAP_TYPE_Migration_Export;
        this.importTaskType = BackgroundTaskTypeEnum.MAP_TYPE_Migration_Import;
    }

    @Override
    AbstractZipMigrationHandler<Workbook> getMigrationHandler() {
        return new MapTypeZipMigrationHandler();
    }

    @Override
    protected void addFileToZipFile(List<Long> baseDataIds, ZipFile zipFile) {
        super.addFileToZipFile(baseDataIds, zipFile);
        // The static helper writes the extra entries into the same zip that the shared flow then
        // reads back and caches.
        MapTypeZipMigrationHandler.addFileToZipFile(baseDataIds, zipFile);
    }

    @Override
    protected void beforeDoMigrate(ZipFile zipFile) {
        super.beforeDoMigrate(zipFile);
        // The cache is set up before the heads are migrated, and both happen before the main parse
        // of the zip.
        FahMapTypeMigrateUtils.putImportResultCache();
        MapTypeZipMigrationHandler.doMigrateHeads(zipFile);
    }
}
