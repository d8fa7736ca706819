/*
 * Reorders one voucher's entry rows in place. EntrySortFactory supplies its instances as lambdas.
 */
package kd.fi.ai.mservice.builder.factory;

import kd.fi.ai.mservice.builder.buildresult.IVoucher;

/**
 * 凭证分录排序（原地排序）
 */
public interface IVoucherEntrySort {
    void SortVchEntryRows(IVoucher<?> voucher);
}
