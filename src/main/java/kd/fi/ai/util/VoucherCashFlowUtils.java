/*
 * Handles cash flow data on generated ledger vouchers. It decides whether cash flow uses the
 * original currency for an org, and it clears the main cash flow item on entries whose account is
 * not a cash, bank or cash-equivalent account. The clear step records entry ids under the
 * maincfitem key in dataMap, and clearMainNSupItem later reads them to clear the matching business
 * voucher entries, so both calls must use the same map in that order.
 */
package kd.fi.ai.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.AccountView;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.mservice.builder.buildresult.BookTasksResult;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.dao.BaseDataLoader;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * 凭证现金流量：非现金类科目的分录不带现金流量主表项目
 */
public class VoucherCashFlowUtils {
    private static final Log log = LogFactory.getLog(VoucherCashFlowUtils.class);
    private static final String MAIN_ITEM = "maincfitem";

    /** 现金流量是否按原币计算（系统参数 cfcalcori，逗号分隔的组织id） */
    public static boolean isCalcCashOriThread(long orgId, long bookTypeId, Date date) {
        // Only orgId is compared; for example, "10,20" with org 20 gives true, and an empty
        // parameter gives false.
        for (String org : SysParamConfig.get("cfcalcori", "").split(",")) {
            if (org.trim().equals(String.valueOf(orgId))) {
                return true;
            }
        }
        return false;
    }

    public static void clearCashFlowAndSupData(GLVoucher voucher, IBuildVchContext context, boolean showInfo, BookTasksResult bookResult,
                                               Map<String, Set<Long>> dataMap, boolean isClearBizEntry) {
        // Delegates with gl2glSet set to null.
        clearCashFlowAndSupData(voucher, context, showInfo, bookResult, dataMap, null, isClearBizEntry);
    }

    /**
     * 清除非现金类科目分录的现金流量主表项目；需清理业务凭证分录时记下对应的总账凭证分录id
     */
    public static void clearCashFlowAndSupData(GLVoucher voucher, IBuildVchContext context, boolean showInfo, BookTasksResult bookResult,
                                               Map<String, Set<Long>> dataMap, Map<Long, Set<Long>> gl2glSet, boolean isClearBizEntry) {
        for (GLVoucherEntry row : voucher.getEntryRows()) {
            // Entries without a main item are skipped before the account is loaded.
            if (row.getMaincfitemID() == 0L) {
                continue;
            }
            AccountView account = BaseDataLoader.loadAccount(context, row.getAccountId());
            // An account that cannot be loaded keeps its cash flow data. Only a loaded non-cash,
            // non-bank, non-equivalent account is cleared.
            if (account != null && !(account.isIscash() || account.isIsbank() || account.isIscashequivalent())) {
                // The item, both amounts and the assist group are reset together, so no amount is
                // left behind without an item.
                row.setMaincfitemID(0L);
                row.setMaincfamount(BigDecimal.ZERO);
                row.setMaincforiamount(BigDecimal.ZERO);
                row.setMaincfassgrp(0L);
                if (isClearBizEntry) {
                    // dataMap is written only when isClearBizEntry is true, and in that case it
                    // must not be null.
                    dataMap.computeIfAbsent(MAIN_ITEM, k -> new HashSet<>()).add(row.getEntryId());
                }
                if (showInfo) {
                    log.info("--DAP--clear main cash flow item of entry " + row.getEntryId());
                }
            }
        }
    }

    /** 清除业务凭证分录上对应的现金流量主表项目 */
    public static void clearMainNSupItem(Map<String, Set<Long>> dataMap) {
        Set<Long> ids = dataMap.get(MAIN_ITEM);
        // With no recorded ids, no SQL runs.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        List<Object> params = new ArrayList<>(ids);
        // Clears the item and amount on business voucher entries whose fglvoucherentryid is among
        // the recorded ledger entry ids, using one placeholder per id.
        DB.execute(DBRoute.of("ai"), "update t_ai_bizvoucherentry set fmaincfitem = 0, fmaincfamount = 0 where fglvoucherentryid in "
                + QFilterBuilder.buildSQLParamHolder(params.size()), params.toArray());
    }
}
