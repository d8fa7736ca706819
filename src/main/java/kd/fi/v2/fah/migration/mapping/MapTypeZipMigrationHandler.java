/*
 * Migrates mapping types in two parts. Heads go through a json base-data handler. Each type's
 * values become an xlsx workbook whose sheet holds the type number in the first row, the field
 * keys in the second row and one value in each later row. Export uses getBaseData together with
 * addFileToZipFile. On import, doMigrateHeads must run first so that save can find each head by
 * number in the shared import cache. save then stores the head and replaces its value rows.
 */
package kd.fi.v2.fah.migration.mapping;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.zip.ZipFile;
import kd.fi.v2.fah.migration.common.BaseDataRecord;
import kd.fi.v2.fah.migration.zip.AbstractZipMigrationHandler;
import kd.fi.v2.fah.migration.zip.BaseDataZipMigrationHandler;
import kd.fi.v2.fah.utils.FahMapTypeMigrateUtils;

/**
 * 映射类型迁移处理器: 每个映射类型的映射值写为一个Excel工作簿(首行为映射类型编码, 次行为字段标识, 其后为映射值),
 * 映射类型表头另以json条目迁移, 导入时先读入表头, 与其映射值在导入事务中一起保存
 */
public class MapTypeZipMigrationHandler extends AbstractZipMigrationHandler<Workbook> {

    private static final String ENTITY = "fah_valmap_typenew";

    private static final String ENTRY = "entryentity";

    /**
     * Sets the workbook column order, with srcvalue at index 0 and targetvalue at index 1; both
     * export and selectFields follow this order.
     */
    private static final String[] VALUE_FIELDS = {"srcvalue", "targetvalue"};

    /** 映射类型表头 */
    private static final BaseDataZipMigrationHandler<BaseDataRecord> HEAD_HANDLER =
            new BaseDataZipMigrationHandler<>(ENTITY, BaseDataRecord.class, "name,status", null, null);

    @Override
    public List<Workbook> getBaseData(List<Long> baseDataIds) {
        List<Workbook> workbooks = new ArrayList<>(baseDataIds.size());
        // An empty id list returns at once, with no query.
        if (baseDataIds.isEmpty()) {
            return workbooks;
        }
        DynamicObject[] mapTypes = BusinessDataServiceHelper.load(ENTITY, selectFields(), new QFilter("id", "in", baseDataIds).toArray());
        for (DynamicObject mapType : mapTypes) {
            Workbook workbook = new XSSFWorkbook();
            Sheet sheet = workbook.createSheet(ENTRY);
            // Row 0, cell 0 holds the type number, which getNumber reads back to name the entry
            // and to look up the head.
            sheet.createRow(0).createCell(0).setCellValue(mapType.getString("number"));
            Row header = sheet.createRow(1);
            for (int i = 0; i < VALUE_FIELDS.length; i++) {
                header.createCell(i).setCellValue(VALUE_FIELDS[i]);
            }
            // Values start at row 2, so a type with three values fills rows 0 to 4.
            int rowIndex = 2;
            for (DynamicObject value : mapType.getDynamicObjectCollection(ENTRY)) {
                Row row = sheet.createRow(rowIndex++);
                for (int i = 0; i < VALUE_FIELDS.length; i++) {
                    row.createCell(i).setCellValue(value.getString(VALUE_FIELDS[i]));
                }
            }
            workbooks.add(workbook);
        }
        return workbooks;
    }

    @Override
    public String getEntryName(Workbook item) {
        // For number MT01 this gives fah_valmap_typenew/MT01.xlsx.
        return ENTITY + "/" + getNumber(item) + ".xlsx";
    }

    @Override
    public boolean isItemEntry(String entryName) {
        // Head entries sit in the same folder but end in .json, so only the workbooks match here.
        return entryName.startsWith(ENTITY + "/") && entryName.endsWith(".xlsx");
    }

    @Override
    public byte[] write(Workbook item) throws Exception {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            item.write(out);
            // The workbook is closed once its bytes are in the buffer.
            item.close();
            return out.toByteArray();
        }
    }

    @Override
    public Workbook read(byte[] content) throws Exception {
        // WorkbookFactory detects the workbook format from the bytes themselves.
        return WorkbookFactory.create(new ByteArrayInputStream(content));
    }

    /**
     * 映射值写入已导入的映射类型(分录整体替换)
     */
    @Override
    public void save(Workbook item) {
        String number = getNumber(item);
        // The head must have been cached earlier by doMigrateHeads; if it is missing, this entry
        // fails with a business error.
        BaseDataRecord head = FahMapTypeMigrateUtils.getImportResultCache().get(number);
        if (head == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("映射类型[%s]的表头未导入。", "MapTypeZipMigrationHandler_0", "fi-ai-mservice"), number));
        }
        // saveRecord updates or creates the head by number and returns its id, which is then used
        // to reload the type with its value rows.
        DynamicObject mapType = BusinessDataServiceHelper.loadSingle(HEAD_HANDLER.saveRecord(head), ENTITY, selectFields());
        DynamicObjectCollection values = mapType.getDynamicObjectCollection(ENTRY);
        // Existing values are dropped so that the workbook rows replace them entirely.
        values.clear();
        Sheet sheet = item.getSheetAt(0);
        Row header = sheet.getRow(1);
        DataFormatter formatter = new DataFormatter();
        // getLastRowNum is the index of the last row, so a sheet with rows 0 to 4 yields three
        // values, from rows 2, 3 and 4.
        for (int rowIndex = 2; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
            Row row = sheet.getRow(rowIndex);
            DynamicObject value = values.addNew();
            // Each cell is keyed by the field name in the same column of header row 1, and
            // DataFormatter turns it into its displayed text, so numeric cells arrive as strings.
            for (int i = 0; i < header.getLastCellNum(); i++) {
                value.set(header.getCell(i).getStringCellValue(), formatter.formatCellValue(row.getCell(i)));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{mapType});
    }

    /**
     * 导出映射类型表头
     */
    public static void addFileToZipFile(List<Long> baseDataIds, ZipFile zipFile) {
        // Uses the json head handler, so each head lands beside its workbook under the same entity
        // folder.
        for (BaseDataRecord head : HEAD_HANDLER.getBaseData(baseDataIds)) {
            zipFile.addEntry(HEAD_HANDLER.getEntryName(head), HEAD_HANDLER.write(head));
        }
    }

    /**
     * 读入映射类型表头, 按编码记入导入结果缓存
     */
    public static void doMigrateHeads(ZipFile zipFile) {
        Map<String, BaseDataRecord> importResult = FahMapTypeMigrateUtils.getImportResultCache();
        for (String entryName : zipFile.getEntryNames()) {
            if (HEAD_HANDLER.isItemEntry(entryName)) {
                BaseDataRecord head = HEAD_HANDLER.read(zipFile.getEntry(entryName));
                // A later entry with the same number replaces the earlier one in the cache.
                importResult.put(head.getNumber(), head);
            }
        }
    }

    private static String getNumber(Workbook item) {
        return item.getSheetAt(0).getRow(0).getCell(0).getStringCellValue();
    }

    private static String selectFields() {
        // Yields id,number,entryentity.srcvalue,entryentity.targetvalue.
        StringBuilder fields = new StringBuilder("id,number");
        for (String field : VALUE_FIELDS) {
            fields.append(',').append(ENTRY).append('.').append(field);
        }
        return fields.toString();
    }
}
