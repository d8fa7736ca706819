/*
 * Shared state for one generation run, reached from each task context: the reporter, the progress
 * tracker, books by id, and caches of accounts, cash-flow items and master ids that tasks read and
 * fill.
 */
package kd.fi.ai.builder;

import java.util.Map;

import kd.fi.ai.AccountView;
import kd.fi.ai.CashFlowItem;

/**
 * 一次凭证生成的公共上下文：报告、进度、账簿及各任务共用的基础资料缓存
 */
public interface IBuildVchContext {

    IBuildVchReporter getReporter();

    BuildVchProgresser getProgresser();

    Map<Long, AcctBookInfo> getBooks();

    boolean isExactMatchedVchTemplate();

    /**
     * Accounts and cash-flow items have setters, so a whole loaded map can be swapped in.
     */
    Map<Long, AccountView> getAccounts();

    void setAccounts(Map<Long, AccountView> accounts);

    Map<Long, CashFlowItem> getCashflowItems();

    void setCashflowItems(Map<Long, CashFlowItem> cashflowItems);

    Map<String, Long> getNewAcctItemMasterIDCache();

    Map<String, Long> getAcctFactorMasterIDCache();

    Map<String, String> getMappingTreeFactorLongNumber();

    Map<String, Object> getCache();
}
