/*
 * Tests the ListColumnCompareService, which lets a bill list filter, display and open the voucher
 * numbers of ap_dappay bills. value builds a CompareSearchValue for the voucher-number column,
 * search turns it into a QFilter, and bills runs that filter against ap_dappay to get the selected
 * bill ids as a sorted set. DapFixture.load reloads the fixture rows before each test.
 */
package kd.fi.ai.mservice.service;

import static kd.fi.ai.mservice.service.DapFixture.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.list.column.VoucherNoColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.list.column.CompareSearchValue;
import kd.bos.list.column.ListColumnCompares;
import kd.bos.list.column.ListColumnMeta;
import kd.bos.list.service.ListFormShowParameterIn;
import kd.bos.list.service.PackageDataServiceIn;
import kd.bos.list.service.PackageDataServiceResults;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class ListColumnServiveImplTest {
    private static final String S = "ListColumnCompareService";

    @BeforeEach
    void load() throws Exception {
        DapFixture.load();
    }

    /**
     * params may be null. Passing no values gives an empty value list, for which search returns no
     * filter.
     */
    private static CompareSearchValue value(String compareId, Map<String, String> params, String... values) {
        CompareSearchValue v = new CompareSearchValue();
        v.setListColumnMeta(ListColumnMeta.VoucherNoListColumn);
        v.setEntityId("ap_dappay");
        v.setCompareId(compareId);
        v.setValues(Arrays.asList(values));
        v.setParaMap(params);
        return v;
    }

    /** The ap_dappay bills the search's filter selects. */
    private static TreeSet<Object> bills(String compareId, Map<String, String> params, String... values) {
        // filter.toArray throws a NullPointerException when search returns null, so bills is only
        // called with settings that yield a filter.
        QFilter filter = call(S, "search", value(compareId, params, values));
        // The TreeSet sorts the primary keys so comparisons do not depend on query order.
        return new TreeSet<>(QueryServiceHelper.queryPrimaryKeys("ap_dappay", filter.toArray(), null, -1));
    }

    private static List<String> ids(ListColumnCompares compares) {
        return compares.getColumnComboItems().stream().map(i -> i.getId()).collect(Collectors.toList());
    }

    @Test
    void filtersShowsAndOpensVoucherNumbersOfBills() {
        // The voucher-number column offers compare ids 67, 68 and 69, and a null meta offers none.
        assertEquals(Arrays.asList("67", "68", "69"), ids(call(S, "getListColumnCompares", ListColumnMeta.VoucherNoListColumn)));
        assertTrue(ids(call(S, "getListColumnCompares", (Object) null)).isEmpty());
        // Compare 67 matches one exact number, 65 a list of numbers, and 66 a fragment ("V-00"
        // selects all three bills). Compare 68 with no value selects only bill 1004.
        assertEquals(new TreeSet<>(Arrays.asList(1001L)), bills("67", null, "V-001"));
        assertEquals(new TreeSet<>(Arrays.asList(1001L, 1002L)), bills("65", null, "V-001", "V-003"));
        assertEquals(new TreeSet<>(Arrays.asList(1001L, 1002L, 1003L)), bills("66", null, "V-00"));
        assertEquals(new TreeSet<>(Arrays.asList(1004L)), bills("68", null));
        // Adding operationKey "submit" to compare 68 selects no bill at all.
        assertEquals(new TreeSet<>(), bills("68", Collections.singletonMap("operationKey", "submit")));

        PackageDataServiceIn in = new PackageDataServiceIn();
        in.setPks(Arrays.asList(1001L, 1002L, 1004L));
        in.setEntityId("ap_dappay");
        in.setAbstractColumnDesc(new VoucherNoColumnDesc());
        // packageData joins a bill's voucher numbers with commas; bill 1001 has two vouchers and
        // shows "V-001,V-002".
        Map<Object, String> numbers = new HashMap<>();
        numbers.put(1001L, "V-001,V-002");
        numbers.put(1002L, "V-003");
        numbers.put(1004L, "V-102");
        assertEquals(numbers, ((PackageDataServiceResults) call(S, "packageData", in)).getValues());

        // Opening bill 1001's voucher numbers targets form gl_voucher and passes the ids of its
        // two vouchers, 5001 and 5002, in pkIds.
        ListFormShowParameterIn show = new ListFormShowParameterIn();
        show.setBillId(1001L);
        show.setEntityId("ap_dappay");
        show.setFormShowParameterIn(new HashMap<>());
        FormShowParameter form = call(S, "getFormShowParameter", show);
        assertEquals("gl_voucher", form.getFormId());
        assertEquals(Arrays.asList(5001L, 5002L), form.getCustomParams().get("pkIds"));
    }

    @Test
    void refusesBadSettingsAndIgnoresEmptyValues() {
        // Compare 67 with no values produces no filter.
        assertNull(call(S, "search", value("67", null)));
        // A voucherFieldId naming a field that does not exist is rejected with KDBizException.
        assertThrows(KDBizException.class, () -> call(S, "search", value("67",
                Collections.singletonMap("voucherFieldId", "nosuchfield"), "V-001")));
        // Mapping ap_dappay to a nested bill through this property makes compare 69 throw
        // KDBizException. The property stays set after the test.
        System.setProperty("voucherno.nestedbill.ap_dappay", "ar_daprec,billno");
        assertThrows(KDBizException.class, () -> call(S, "search", value("69", null)));
    }
}
