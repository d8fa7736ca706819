/*
 * Tests the SelectTemplteService, which picks voucher templates for bills by evaluating each
 * template's filter against bill data. data rebuilds four tables before each test. It stores three
 * XML templates for tpl_testbill and four bills with one entry each, so bill 101 meets 9001's
 * filter, bill 102 meets 9002's, and bills 103 and 104 meet none. call invokes the service through
 * DispatchServiceHelper under app ids fi and ai.
 */
package kd.fi.ai.mservice.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.GLVoucherUnionType;

class SelectTemplteServiceTest {

    private static final String BILL = "tpl_testbill";

    @BeforeEach
    void data() {
        DBRoute ai = DBRoute.of("ai");
        for (String table : new String[]{"t_ai_vchtemplate", "t_ai_dapconfig", "t_tpl_testbill", "t_tpl_testbillentry"}) {
            DB.execute(ai, "delete from " + table, new Object[0]);
        }
        // 大额单据适用 9001（一单一凭证），小额单据适用 9002，9003 未启用
        template(9001L, "amount > 100 && entryentity.qty > 0", GLVoucherUnionType.Single, true);
        template(9002L, "amount < 10", GLVoucherUnionType.Union, true);
        template(9003L, "", GLVoucherUnionType.Single, false);
        bill(101L, "150", "2");
        bill(102L, "5", "1");
        bill(103L, "50", "1");
        // Bill 104 has amount 200 but quantity -1, so it fails the entryentity.qty > 0 part of
        // 9001. Bill 103's amount of 50 lies between both thresholds.
        bill(104L, "200", "-1");
    }

    @Test
    void selectsTemplatesAndMatchesBills() {
        List<Object> bills = Arrays.asList(101L, 102L, 103L, 104L);
        // Results are keyed by template id as a string, each listing its matching bill ids.
        // Templates without bills and bills without a template are absent, hence size 2.
        Map<Object, List<Object>> match = call("matchVchTemplateAndBillId", BILL, bills);
        assertEquals(2, match.size());
        assertEquals(Collections.singletonList(101L), match.get("9001"));
        assertEquals(Collections.singletonList(102L), match.get("9002"));

        // Inserting a DAP config with fisselecttemp true enables template selection; until this
        // insert the config table is empty.
        DB.execute(DBRoute.of("ai"), "insert into t_ai_dapconfig (fid, fbillentity, fisselecttemp) values (1, ?, ?)", new Object[]{BILL, true});
        // With selection on, the result lists the templates used and the selected bills as well.
        // AllTempIDS holds only the enabled templates 9001 and 9002, without 9003.
        Map<Object, List<Object>> select = call("getNewSelectVchTemplate", BILL, bills, true);
        assertEquals(Arrays.asList("9001", "9002"), select.get("AllTempIDS"));
        assertEquals(Arrays.asList("9001", "9002"), select.get("useTemp"));
        // selectId echoes all four requested bills, including 103 and 104, which matched no
        // template.
        assertEquals(bills, select.get("selectId"));

        // A list containing the Single template 9001 gives true; the Union template 9002 alone
        // gives false.
        assertTrue((Boolean) call("getIsSingleTem", Arrays.asList(9001L, 9002L)));
        assertFalse((Boolean) call("getIsSingleTem", Collections.singletonList(9002L)));
    }

    @Test
    void selectionOffOrNoMatchingBill() {
        // 未配置选择模板：只保留 AllTempIDS
        Map<Object, List<Object>> select = call("getNewSelectVchTemplate", BILL, Arrays.asList(101L, 102L), true);
        assertEquals(Collections.singleton("AllTempIDS"), select.keySet());
        assertEquals(Arrays.asList("9001", "9002"), select.get("AllTempIDS"));
        // 单据不满足任何模板的适用条件
        assertNull(call("getAllValidTemplateIds", BILL, Arrays.asList(103L, 104L)));
        assertTrue(((Map<?, ?>) call("matchVchTemplateAndBillId", BILL, Collections.singletonList(103L))).isEmpty());
    }

    @SuppressWarnings("unchecked")
    private static <T> T call(String method, Object... args) {
        return (T) DispatchServiceHelper.invokeBizService("fi", "ai", "SelectTemplteService", method, args);
    }

    /**
     * Serializes a VCHTemplate holding only the source bill, filter and union type, then stores
     * the XML in ffxml with the enabled flag in fenable.
     */
    private static void template(long id, String filter, GLVoucherUnionType unionType, boolean enable) {
        VCHTemplate tpl = new VCHTemplate();
        tpl.setSourceBill(BILL);
        tpl.setFilter(filter);
        tpl.setUnionType(unionType);
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        try (XMLEncoder encoder = new XMLEncoder(xml)) {
            encoder.writeObject(tpl);
        }
        DB.execute(DBRoute.of("ai"), "insert into t_ai_vchtemplate (fid, fname, fbilltype, fenable, ffxml) values (?, ?, ?, ?, ?)",
                new Object[]{id, "T" + id, BILL, enable, new String(xml.toByteArray(), StandardCharsets.UTF_8)});
    }

    /**
     * Each bill gets one entry whose id is ten times the bill id (101 gives 1010), so entry ids
     * differ between bills. Its quantity is what the entryentity.qty condition of 9001 tests.
     */
    private static void bill(long id, String amount, String qty) {
        DB.execute(DBRoute.of("ai"), "insert into t_tpl_testbill (fid, fbillno, famount) values (?, ?, ?)", new Object[]{id, "B" + id, new BigDecimal(amount)});
        DB.execute(DBRoute.of("ai"), "insert into t_tpl_testbillentry (fentryid, fid, fseq, fqty) values (?, ?, 1, ?)", new Object[]{id * 10, id, new BigDecimal(qty)});
    }
}
