// Stand-in of the host platform: the kinds of list column that have their own compare service.
package kd.bos.list.column;

public enum ListColumnMeta {
    VoucherNoListColumn
}
