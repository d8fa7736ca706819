/*
 * Round-trips configuration records through the exportPacket and importPacket calls of ten migrate
 * services, and checks their refusals. Each record is created with two entry rows and exported by
 * selected rows. The tables are then wiped, and the exported zip is imported to recreate the
 * records. Other tests cover unpublished records, an export with no selection, an empty zip and a
 * zip in which one entry cannot be parsed. Results come back as maps whose code is 0 on success
 * and 1 on failure, with msg explaining a failure.
 */
package kd.fi.v2.fah.mservice.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.zip.ZipFile;
import kd.fi.v2.fah.utils.FahMigrateUtils;

class FahMigrateServiceTest {

    @SuppressWarnings("unchecked")
    private static Map<String, Object> call(String service, String method, Map<String, Object> arg) {
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("fi", "fah", service, method, arg);
    }

    private static void clean(String entity) {
        // Entry rows live in a table named as the head table plus "entry", e.g. t_fah_regbillentry
        // for fah_regbill, and both tables are wiped whole.
        DB.execute(DBRoute.of("fi"), "delete from t_" + entity + "entry");
        DB.execute(DBRoute.of("fi"), "delete from t_" + entity);
    }

    /** A record with two entry rows whose first field holds "<number>-1" and "<number>-2". */
    private static ListSelectedRow insert(String entity, String number, String status, String entryField) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(entity);
        data.set("number", number);
        data.set("name", number + " name");
        data.set("status", status);
        for (int i = 1; i <= 2; i++) {
            data.getDynamicObjectCollection("entryentity").addNew().set(entryField, number + "-" + i);
        }
        SaveServiceHelper.save(new DynamicObject[]{data});
        // The row handed to export is identified by the saved record's primary key and its number.
        return new ListSelectedRow(data.getPkValue(), number);
    }

    private static Map<String, Object> export(String service, ListSelectedRow... rows) {
        Map<String, Object> arg = new HashMap<>();
        arg.put("listSelectedRowList", Arrays.asList(rows));
        return call(service, "exportPacket", arg);
    }

    private static List<String> entryNames(Object url) {
        // The export url is opened as a local file path.
        return new ZipFile(new File((String) url)).getEntryNames();
    }

    private static String entryValues(String entity, String number, String entryField) {
        // [0] throws when no record has the number, so a record the import failed to recreate
        // fails here rather than in a compare.
        DynamicObject data = BusinessDataServiceHelper.load(entity, "number,name,status,entryentity." + entryField,
            new QFilter("number", "=", number).toArray())[0];
        assertEquals(number + " name", data.getString("name"));
        // Entry values are sorted before joining so the stored order does not matter, e.g.
        // "M01-1,M01-2".
        return data.getDynamicObjectCollection("entryentity").stream().map(r -> r.getString(entryField)).sorted().collect(Collectors.joining(","));
    }

    @ParameterizedTest
    @CsvSource({"FahAcctRuleMIService, fah_acctrule, dc", "FahBizDimGrpMIService, fah_biz_dim_combine, dimnumber",
        "FahConditionSettingMIService, fah_condition_setting, fieldkey", "FahDvfRefExprMIService, fah_dvf_ref_expr, fieldkey",
        "FahEvtDisSchRuleMIService, fah_evt_dispatch_scheme, billtype", "FahEvtRuleMIService, fah_evt_gen_rule, eventclass",
        "FahMapStructMIService, fah_valmap_struc, dimkey", "FahMergeRuleMIService, fah_groupmerge, groupfield",
        "FahRegBillMIService, fah_regbill, billfield", "FahMapTypeMIService, fah_valmap_typenew, srcvalue"})
    void exportedRecordsAreRecreatedByImport(String service, String entity, String entryField) {
        clean(entity);
        Map<String, Object> exported = export(service, insert(entity, "M01", "C", entryField), insert(entity, "M02", "C", entryField));
        assertEquals(0, exported.get("code"), String.valueOf(exported.get("msg")));
        List<String> names = entryNames(exported.get("export_url"));
        // map types: the values of each as a workbook, the heads as records
        String items = "fah_valmap_typenew".equals(entity) ? ".xlsx" : ".json";
        // For every entity but the map type, both filters look for .json, so each asserts the same
        // two entries; for fah_valmap_typenew they expect two .xlsx and two .json.
        assertEquals(2, names.stream().filter(n -> n.startsWith(entity + "/") && n.endsWith(items)).count(), names.toString());
        assertEquals(2, names.stream().filter(n -> n.startsWith(entity + "/") && n.endsWith(".json")).count(), names.toString());
        // No background task may still be PROCESSING once the export returns.
        DynamicObject log = QueryServiceHelper.queryOne("fah_bgtask", "status", new QFilter("status", "=", "PROCESSING").toArray());
        assertEquals(null, log, "the export task is completed");

        // Wiping again means the import has to recreate both records from the zip alone.
        clean(entity);
        Map<String, Object> imported = call(service, "importPacket", Collections.singletonMap("import_url", exported.get("export_url")));
        assertEquals(0, imported.get("code"), String.valueOf(imported.get("msg")));
        assertEquals("M01-1,M01-2", entryValues(entity, "M01", entryField));
        assertEquals("M02-1,M02-2", entryValues(entity, "M02", entryField));
    }

    @Test
    void unpublishedRecordsAreNotExported() {
        String[][] kinds = {{"FahAcctRuleMIService", "fah_acctrule", "dc"},
            {"FahConditionSettingMIService", "fah_condition_setting", "fieldkey"}, {"FahEvtRuleMIService", "fah_evt_gen_rule", "eventclass"}};
        for (String[] kind : kinds) {
            clean(kind[1]);
            // P01 has status "C" and U01 status "A"; only U01 is named in the failure message,
            // which ends with CRLF.
            Map<String, Object> result = export(kind[0], insert(kind[1], "P01", "C", kind[2]), insert(kind[1], "U01", "A", kind[2]));
            assertEquals(1, result.get("code"));
            assertEquals(String.format(FahMigrateUtils.getExportFailedMsg_UnPublished(kind[1]), "U01") + "\r\n", result.get("msg"));
        }
    }

    @Test
    void exportWithoutSelectedRowsSucceeds() {
        // No listSelectedRowList key is sent at all, and that still counts as success.
        Map<String, Object> result = call("FahAcctRuleMIService", "exportPacket", new HashMap<>());
        assertEquals(0, result.get("code"), String.valueOf(result.get("msg")));
    }

    private static Map<String, Object> importZip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // entries alternate name and content, so an odd count reads past the array end.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // The zip is saved in the temp file cache, and its returned url becomes import_url.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("in.zip", new ByteArrayInputStream(bytes.toByteArray()), 60);
        return call("FahRegBillMIService", "importPacket", Collections.singletonMap("import_url", url));
    }

    @Test
    void importOfAnEmptyZipFails() throws Exception {
        // An empty zip must fail with the general import error for fah_regbill.
        Map<String, Object> result = importZip();
        assertEquals(1, result.get("code"));
        assertEquals(FahMigrateUtils.getImportErrorMsg("fah_regbill"), result.get("msg"));
    }

    @Test
    void aFailingRecordCancelsTheWholeImport() throws Exception {
        clean("fah_regbill");
        // R01 is valid JSON and R02 is not.
        Map<String, Object> result = importZip("fah_regbill/R01.json", "{\"number\":\"R01\",\"head\":{\"name\":\"x\"}}",
            "fah_regbill/R02.json", "not json");
        assertEquals(1, result.get("code"));
        // The message is prefixed with the path of the entry that failed.
        assertTrue(((String) result.get("msg")).startsWith("fah_regbill/R02.json: "), (String) result.get("msg"));
        // R01 was readable yet is not saved, so a failing entry cancels the records before it as
        // well.
        assertEquals(null, QueryServiceHelper.queryOne("fah_regbill", "id", new QFilter("number", "=", "R01").toArray()));
    }
}
