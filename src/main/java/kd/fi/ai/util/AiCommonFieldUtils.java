/*
 * Shared constants and lookups for voucher generation. It holds two cache keys, one for saved
 * vouchers and one for vouchers waiting to merge. It reads an account table's common assist items
 * in seq order. It also groups the related bill ids under each relation bill type a template
 * names. Both lookups query the database on every call.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.CommonAssistItem;

/**
 * 凭证生成的公共字段
 */
public class AiCommonFieldUtils {
    /** 生成信息缓存中已保存的凭证 */
    public static final String has_save_voucher = "has_save_voucher";
    /** 生成信息缓存中待合并的凭证 */
    public static final String wait_merge_voucher = "wait_merge_voucher";

    /** 科目表的公共辅助核算项（按序号） */
    public static List<CommonAssistItem> getComAssist(Long accountTableId) {
        // The query sorts rows by comassistentry.seq, so the list follows that order.
        List<CommonAssistItem> items = new ArrayList<>();
        QFilter filter = new QFilter("id", "=", accountTableId);
        for (DynamicObject row : QueryServiceHelper.query("bd_accounttable",
                "comassistentry.seq,comassistentry.valuesource,comassistentry.valuesourcetype", filter.toArray(), "comassistentry.seq")) {
            // Rows whose seq is null are skipped, so a table with no common assist entries yields
            // an empty list.
            if (row.get("comassistentry.seq") != null) {
                items.add(new CommonAssistItem(row.getInt("comassistentry.seq"), row.get("comassistentry.valuesource"),
                        row.getString("comassistentry.valuesourcetype")));
            }
        }
        return items;
    }

    /**
     * 关联单据按单据类型分组：模板的各关联单据类型下，本批源单关联的单据id
     */
    public static Map<String, Set<Long>> multiRelationGroupMap(Map<Object, List<Long>> secondBillIds, List<String> relationBillTypes) {
        Map<String, Set<Long>> result = new HashMap<>(relationBillTypes.size());
        Set<Long> allIds = new HashSet<>();
        // The ids from every source bill are pooled first, so each relation type is queried once
        // with the whole set instead of once per bill.
        secondBillIds.values().forEach(allIds::addAll);
        for (String billType : relationBillTypes) {
            Set<Long> ids = new HashSet<>();
            // When there are no ids, no query runs, but every bill type still gets an empty set,
            // so callers can read each type without a null check.
            if (!allIds.isEmpty()) {
                // Only ids that exist in this bill type are kept; for example, ids {1,2,3} where
                // only 2 belongs to type A give A→{2}.
                for (Object id : QueryServiceHelper.queryPrimaryKeys(billType, new QFilter("id", "in", allIds).toArray(), null, -1)) {
                    ids.add(Long.valueOf(id.toString()));
                }
            }
            result.put(billType, ids);
        }
        return result;
    }
}
