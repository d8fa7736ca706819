/*
 * Static, stateless helpers for voucher generation. They split lists and id sets into batches,
 * pick a bill's number field, read the existing DAP tracker custom keys, and read the
 * business-voucher and budget-accounting switches through SysParamConfig. They also drop
 * zero-amount ledger entries according to the zero-amount parameter.
 */
package kd.fi.ai.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.enums.ZeroAmountSysParamEnum;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;

/**
 * 凭证生成的公共方法
 */
public class DapBuildVoucherCommonUtil {

    /**
     * size must be greater than 0. Each batch is a copy of a subList, so later changes to the
     * source list do not reach the batches. The last batch holds the remainder, and an empty list
     * gives no batches.
     */
    public static <T> List<List<T>> splitbatch(List<T> list, int size) {
        List<List<T>> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            result.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return result;
    }

    /**
     * 按批次大小拆分集合，例如 2500 个 id 按 1000 拆为 1000、1000、500
     */
    public static List<Collection<Long>> splitCollection(Collection<Long> ids, int size) {
        // Batch order follows the collection's iteration order.
        return new ArrayList<>(splitbatch(new ArrayList<>(ids), size));
    }

    public static List<Set<Long>> splitSet(Set<Long> set, int size) {
        List<Set<Long>> result = new ArrayList<>();
        for (List<Long> batch : splitbatch(new ArrayList<>(set), size)) {
            // Each batch becomes a HashSet, so order within a batch is lost. Sizes match
            // splitbatch because the input set has no duplicates.
            result.add(new HashSet<>(batch));
        }
        return result;
    }

    /**
     * 单据编号字段：单据有 billno 时取 billno，否则取 number
     */
    public static String getBillNoFormBill(String entityKey) {
        // Checks the entity metadata for a billno property; an entity without one uses "number".
        return EntityMetadataCache.getDataEntityType(entityKey).findProperty("billno") != null ? "billno" : "number";
    }

    /**
     * 这批单据已存在的 DAP 关系自定义唯一键
     */
    public static Set<String> getAllCustomKeyForTask(Set<Long> srcIds, String entityKey) {
        Set<String> keys = new HashSet<>();
        // The filter uses both bill type and source bill ids, so the same ids under another bill
        // type do not count.
        QFilter filter = new QFilter("billtype", "=", entityKey).and(new QFilter("sourcebillid", "in", srcIds));
        for (DynamicObject row : QueryServiceHelper.query("ai_daptracker", "customkey", filter.toArray())) {
            String key = row.getString("customkey");
            // Null and empty keys are skipped, and the set merges duplicates across tracker rows.
            if (key != null && !key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * 组织是否启用业务凭证（系统参数 enablebizvoucher，逗号分隔的组织id，或 all）
     */
    public static boolean getEnableBizVoucherSystemParam(long orgId) {
        String value = SysParamConfig.get("enablebizvoucher", "");
        // "all", in any case, enables every org.
        if ("all".equalsIgnoreCase(value)) {
            return true;
        }
        // For example, the value "100, 200" enables org 200 after trimming. An empty value matches
        // no org.
        for (String org : value.split(",")) {
            if (org.trim().equals(String.valueOf(orgId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否启用预算会计（系统参数 openbudgetaccount）
     */
    public static boolean getOpenBudgetAccount() {
        // Only "true", in any case, enables it. A missing value gives false.
        return Boolean.parseBoolean(SysParamConfig.get("openbudgetaccount", "false"));
    }

    /**
     * 按参数“金额为0生成凭证分录”剔除金额为0的分录
     */
    public static void dealZeroAmountEntry(GLVoucher voucher, ZeroAmountSysParamEnum param) {
        // ALWAYS_GENERATE keeps every entry. Every other setting goes through the loop.
        if (param == ZeroAmountSysParamEnum.ALWAYS_GENERATE) {
            return;
        }
        // Removing through the iterator avoids ConcurrentModificationException while looping.
        Iterator<GLVoucherEntry> it = voucher.getEntryRows().iterator();
        while (it.hasNext()) {
            GLVoucherEntry row = it.next();
            // An entry counts as zero only when local and original debit and credit are each zero
            // or null.
            boolean zeroAmount = isZero(row.getLocalDebit()) && isZero(row.getLocalCredit())
                    && isZero(row.getOriDebit()) && isZero(row.getOriCredit());
            // Under ZERO_AMOUNT_NON_ZERO_QUANTITY, a zero-amount entry with qty 5 stays, while one
            // with qty 0 or null is removed. Other settings remove every zero-amount entry.
            boolean keepForQty = param == ZeroAmountSysParamEnum.ZERO_AMOUNT_NON_ZERO_QUANTITY && !isZero(row.getQty());
            if (zeroAmount && !keepForQty) {
                it.remove();
            }
        }
    }

    private static boolean isZero(BigDecimal value) {
        // null counts as zero. signum treats 0.00 as zero, whereas equals(BigDecimal.ZERO) would
        // not because of the scale.
        return value == null || value.signum() == 0;
    }
}
