/*
 * Reorders a list of vouchers in place. VchSortFactory.getVchSort returns a lambda of this type
 * that sorts by booked date and then by source bill number.
 */
package kd.fi.ai.mservice.builder.factory;

import java.util.List;

import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;

/**
 * 凭证排序（原地排序）
 */
public interface IVoucherSort {
    void SortVchRows(List<IVoucher<? extends IVoucherEntry>> vouchers);
}
