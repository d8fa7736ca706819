/*
 * Supplies an IVoucherSort that sorts a voucher list in place using one fixed comparator.
 */
package kd.fi.ai.mservice.builder.factory;

import java.util.Comparator;
import java.util.Date;

import kd.fi.ai.mservice.builder.buildresult.IVoucher;

/**
 * 凭证排序器：按记账日期、来源单据编号排序
 */
public class VchSortFactory {
    public static IVoucherSort getVchSort(int unionType) {
        // A null date or bill number sorts last. When dates tie, bill numbers compare as strings,
        // so "B10" comes before "B2".
        return vouchers -> vouchers.sort(Comparator.comparing((IVoucher<?> v) -> v.getBookedDate(), Comparator.nullsLast(Comparator.<Date>naturalOrder()))
                .thenComparing(v -> v.getSourceBillNo(), Comparator.nullsLast(Comparator.<String>naturalOrder())));
    }
}
