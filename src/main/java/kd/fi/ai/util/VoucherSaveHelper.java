/*
 * Writes voucher data in three ways: whole general-ledger vouchers go through the save service,
 * entries are inserted by batch SQL on the gl route, and business voucher entries get their link
 * to GL entries written back on the ai route. The entry insert builds its column list from the
 * entry type's properties and takes each row's fid from the parent voucher's primary key.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 凭证入库：总账凭证（含分录）、大凭证的分录、业务凭证分录对应的总账凭证分录
 */
public class VoucherSaveHelper {

    /** 保存总账凭证，返回保存后的数据包 */
    public static Object[] saveGLVouchers(long orgId, long periodId, List<DynamicObject> vouchers) {
        // Saves all vouchers in a single call and returns what SaveServiceHelper.save returns.
        return SaveServiceHelper.save(vouchers.toArray(new DynamicObject[0]));
    }

    /** 直接写入凭证分录（分录所属凭证为分录的上级数据包） */
    public static void saveGLVoucherEntries(long orgId, Long periodId, List<DynamicObject> entries) {
        // Returns early because the column list is taken from the first entry.
        if (entries.isEmpty()) {
            return;
        }
        // Every entry is assumed to have the first entry's type; columns and values are built from
        // that type alone.
        EntityType entryType = (EntityType) entries.get(0).getDataEntityType();
        List<String> names = new ArrayList<>();
        StringBuilder columns = new StringBuilder("fentryid,fid,fseq");
        StringBuilder marks = new StringBuilder("?,?,?");
        for (IDataEntityProperty p : entryType.getProperties()) {
            // Nested entry collections and the id and seq properties are skipped; id and seq are
            // already written as fentryid and fseq.
            if (!(p instanceof EntryProp) && !"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                names.add(p.getName());
                columns.append(',').append(p.getAlias());
                marks.append(",?");
            }
        }
        List<Object[]> rows = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            List<Object> values = new ArrayList<>();
            values.add(entry.getPkValue());
            // fid is the primary key of the entry's parent, the voucher it belongs to.
            values.add(entry.getParent().getPkValue());
            values.add(entry.get("seq"));
            for (String name : names) {
                Object value = entry.get(name);
                // Reference values are stored as their primary key, not as the referenced object.
                values.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            rows.add(values.toArray());
        }
        // Value order matches the column order: fentryid, fid, fseq, then the remaining properties
        // in property order.
        DB.executeBatch(DBRoute.of("gl"), "insert into " + entryType.getAlias() + " (" + columns + ") values (" + marks + ")", rows);
    }

    /** 回写业务凭证分录对应的总账凭证分录id，参数为 [总账凭证分录id, 业务凭证分录id] */
    public static void updateBizVoucherEntries(List<Object[]> params) {
        // Each params array must be ordered as [GL entry id, business voucher entry id] to match
        // the two placeholders.
        DB.executeBatch(DBRoute.of("ai"), "update t_ai_bizvoucherentry set fglvoucherentryid = ? where fentryid = ?", params);
    }
}
