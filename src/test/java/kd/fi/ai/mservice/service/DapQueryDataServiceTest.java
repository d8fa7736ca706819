/*
 * Exercises the DapQueryDataService business service through DapFixture.call, checking how it maps
 * bills to vouchers and back on the fixture rows that DapFixture.load reloads before every test.
 * One test covers lookups within the current tenant. Another covers a voucher mirrored from a
 * master tenant, plus a system property that remaps bill vouchers across tenants. The last covers
 * null, empty and unknown ids. The ids and pairs helpers turn expected values and
 * BillToVchRelationDto contents into sets, so comparisons ignore order.
 */
package kd.fi.ai.mservice.service;

import static kd.fi.ai.mservice.service.DapFixture.M1;
import static kd.fi.ai.mservice.service.DapFixture.M2;
import static kd.fi.ai.mservice.service.DapFixture.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;

class DapQueryDataServiceTest {
    /**
     * Service name passed to every call; the method name and its arguments follow it.
     */
    private static final String S = "DapQueryDataService";

    @BeforeEach
    void load() throws Exception {
        // Reloading before each test gives every test the same starting rows, whatever an earlier
        // test read or wrote.
        DapFixture.load();
    }

    private static Set<Long> ids(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /**
     * Flattens the id pairs the DTO holds for one bill type into sorted "bill-voucher" strings;
     * for example, {1001, 5001} becomes "1001-5001". getDatas must contain billType, otherwise get
     * returns null and forEach throws.
     */
    private static Set<String> pairs(BillToVchRelationDto dto, String billType) {
        Set<String> pairs = new TreeSet<>();
        dto.getDatas().get(billType).forEach(p -> pairs.add(p[0] + "-" + p[1]));
        return pairs;
    }

    @Test
    void linksBillsAndVouchersOfThisTenant() {
        Map<Long, Set<Long>> vouchers = new HashMap<>();
        vouchers.put(1001L, ids(5001L, 5002L));
        vouchers.put(1002L, ids(5003L));
        // Bill 1003 is requested but is absent from the expected map, so bills without vouchers
        // are left out rather than mapped to an empty set.
        assertEquals(vouchers, call(S, "getVoucherInfofromBill", "ap_dappay", Arrays.asList(1001L, 1002L, 1003L)));
        Map<String, Set<Long>> bills = new HashMap<>();
        bills.put("ap_dappay", ids(1001L));
        bills.put("ar_daprec", ids(2001L));
        // Vouchers 5001 and 5002 are linked to bills of two types, so the reverse lookup groups
        // bill ids by bill type.
        assertEquals(bills, call(S, "getSourceBillInfoByVchIdSet", Arrays.asList(5001L, 5002L)));
        assertEquals(Collections.singletonMap("ap_dappay", ids(1002L)), call(S, "getSourceBillInfoByVchId", 5003L));
        // Looking up by voucher 5001 yields only the ar_daprec pair 2001-5001 under that type.
        BillToVchRelationDto byVoucher = call(S, "getBillToVchRelationDtoByVchIDSet", Arrays.asList(5001L));
        assertEquals(new TreeSet<>(Arrays.asList("2001-5001")), pairs(byVoucher, "ar_daprec"));
        BillToVchRelationDto byBill = call(S, "getBillToVchReDtoByBillTypeAndIds", "ap_dappay", Arrays.asList(1001L));
        assertEquals(new TreeSet<>(Arrays.asList("1001-5001", "1001-5002")), pairs(byBill, "ap_dappay"));
        assertEquals(Collections.singleton("ap_dappay"), call(S, "getCanBuildVoucherBillNames"));
        // The cross-tenant variant wraps the bill-to-voucher map in "data" and names the tenant
        // that answered; here that is the current tenant.
        Map<String, Object> cross = call(S, "getVoucherInfofromBillCrossTenant", "ap_dappay", ids(1001L));
        assertEquals(ids(5001L, 5002L), ((Map<?, ?>) cross.get("data")).get(1001L));
        assertEquals("tenant", cross.get("tenantId"));
    }

    @Test
    void readsTheMasterTenantsLinksOfAMirroredVoucher() throws Exception {
        // Voucher 6001 is a mirror whose links are read from the master tenant, so the answer
        // carries tenantId "master" and, for each bill type, the bill ids and entity name.
        Map<String, Object> one = call(S, "getSourceBillInfoByVchIdCrossTenant", 6001L);
        assertEquals("master", one.get("tenantId"));
        Map<?, ?> pay = (Map<?, ?>) ((Map<?, ?>) one.get("data")).get("ap_dappay");
        assertEquals(ids(M1, M2), pay.get("ids"));
        assertEquals("Payment", pay.get("entityName"));

        // The batch form keys its data by the string "9001", not by the requested 6001, and gives
        // each bill type's ids as an ordered list.
        Map<String, Object> batch = call(S, "batchGetSourceBillInfoByVchId", ids(6001L));
        Map<?, ?> byVoucher = (Map<?, ?>) ((Map<?, ?>) batch.get("data")).get("9001");
        assertEquals(Arrays.asList(M1, M2), byVoucher.get("ap_dappay"));

        // With this property on, bill 1004's voucher is reported as 9002 together with accountId
        // "macc".
        System.setProperty("fah.trace.voucher.cross.tenant", "true");
        Map<String, Object> remapped = call(S, "getVoucherInfofromBillCrossTenant", "ap_dappay", ids(1004L));
        assertEquals(Collections.singletonMap(1004L, ids(9002L)), remapped.get("data"));
        assertEquals("macc", remapped.get("accountId"));
    }

    @Test
    void emptyOrUnknownInputGivesEmptyResults() {
        // A null id collection yields an empty map rather than an exception.
        assertTrue(((Map<?, ?>) call(S, "getSourceBillInfoByVchIdSet", (Object) null)).isEmpty());
        // An empty voucher list leaves the DTO's datas null, while an unknown bill id (9) gives an
        // empty but non-null map.
        assertNull(((BillToVchRelationDto) call(S, "getBillToVchRelationDtoByVchIDSet", Collections.emptyList())).getDatas());
        assertTrue(((BillToVchRelationDto) call(S, "getBillToVchReDtoByBillTypeAndIds", "ap_dappay", Arrays.asList(9L)))
                .getDatas().isEmpty());
        assertTrue(((Map<?, ?>) call(S, "getVoucherInfofromBillCrossTenant", "ap_dappay", new HashSet<Long>())).isEmpty());
        assertTrue(((Map<?, ?>) call(S, "getSourceBillInfoByVchIdCrossTenant", 999L)).isEmpty());
        assertTrue(((Map<?, ?>) call(S, "batchGetSourceBillInfoByVchId", ids(999L))).isEmpty());
    }
}
