/*
 * Builds in-place sorters for a voucher's entry rows. getEntrySort handles the two fixed sort
 * types. getEntryNewSort chains per-field comparators in the order the option lists them. Both
 * return null when there is nothing to sort by, and both wrap the comparator through the same
 * sorter helper.
 */
package kd.fi.ai.mservice.builder.factory;

import java.util.Comparator;
import java.util.List;

import kd.fi.ai.VchTplEntryNewSortOption;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;

/**
 * 分录排序器：固定规则（1 借方在前，2 贷方在前），或自定义规则（按所列分录字段依次排序）
 */
public class EntrySortFactory {

    public static IVoucherEntrySort getEntrySort(int sortType, ISingleTaskContext taskContext) {
        // Any sortType other than 1 or 2 yields null, so callers must null-check before use.
        if (sortType != 1 && sortType != 2) {
            return null;
        }
        // Type 1 reverses the ascending order of getDcDirectory, so the larger direction value
        // comes first. Type 2 keeps it ascending.
        Comparator<IVoucherEntry> byDc = Comparator.comparingInt(IVoucherEntry::getDcDirectory);
        return sorter(sortType == 1 ? byDc.reversed() : byDc);
    }

    public static IVoucherEntrySort getEntryNewSort(VchTplEntryNewSortOption option, ISingleTaskContext taskContext) {
        Comparator<IVoucherEntry> comparator = null;
        // Fields are combined in listed order, and later ones only break ties. Unknown names are
        // skipped. For example, ["entrydc", "x", "account"] sorts by direction descending, then by
        // account id ascending. If no name is known, the result is null.
        for (String field : option.getFields()) {
            Comparator<IVoucherEntry> next = fieldComparator(field);
            if (next != null) {
                comparator = comparator == null ? next : comparator.thenComparing(next);
            }
        }
        return comparator == null ? null : sorter(comparator);
    }

    private static Comparator<IVoucherEntry> fieldComparator(String field) {
        switch (field) {
            case "account":
                return Comparator.comparingLong(IVoucherEntry::getAccountId);
            case "entrydc":
                // Descending, matching the order sortType 1 produces.
                return Comparator.comparingInt(IVoucherEntry::getDcDirectory).reversed();
            case "currency":
                return Comparator.comparingLong(IVoucherEntry::getOriCurrencyId);
            case "edescription":
                // Entries with a null description sort after all non-null ones instead of
                // throwing.
                return Comparator.comparing(IVoucherEntry::getDescription, Comparator.nullsLast(Comparator.naturalOrder()));
            default:
                return null;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static IVoucherEntrySort sorter(Comparator<IVoucherEntry> comparator) {
        // The entry rows are cast to a raw List and sorted in place. List.sort is stable, so rows
        // that compare equal keep their prior order.
        return voucher -> ((List) voucher.getEntryRows()).sort(comparator);
    }
}
