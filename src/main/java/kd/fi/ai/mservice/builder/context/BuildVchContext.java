/*
 * Holds the state shared by one voucher generation run: the scheme, reporter, progresser, account
 * books, account and cash-flow maps, and several lookup caches. Handlers reach it through
 * ISingleTaskContext.getBuildVchContext and pass it to BaseDataLoader lookups. Every getter
 * returns the live object, so callers fill the maps in place. The reporter, progresser, books and
 * the four caches are final. Only the scheme, accounts and cashflowItems can be replaced through
 * setters. All maps are plain HashMaps with no synchronization.
 */
package kd.fi.ai.mservice.builder.context;

import java.util.HashMap;
import java.util.Map;

import kd.fi.ai.AccountView;
import kd.fi.ai.CashFlowItem;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.BuildVchProgresser;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.IBuildVchReporter;
import kd.fi.ai.mservice.builder.BuildVchScheme;
import kd.fi.ai.mservice.builder.reporter.BuildVchReporter;

/**
 * 一次凭证生成的公共上下文
 */
public class BuildVchContext implements IBuildVchContext {
    /**
     * Starts as a fresh BuildVchScheme, so getScheme is not null unless setScheme is given null.
     */
    private BuildVchScheme scheme = new BuildVchScheme();
    private final IBuildVchReporter reporter = new BuildVchReporter();
    private final BuildVchProgresser progresser = new BuildVchProgresser();
    private final Map<Long, AcctBookInfo> books = new HashMap<>();
    private boolean exactMatchedVchTemplate;
    /**
     * Both this map and cashflowItems can be swapped wholesale by their setters. Code that kept
     * the old map keeps reading the old contents.
     */
    private Map<Long, AccountView> accounts = new HashMap<>();
    private Map<Long, CashFlowItem> cashflowItems = new HashMap<>();
    /**
     * These three caches are final and start empty. They are only ever filled through their
     * getters.
     */
    private final Map<String, Long> newAcctItemMasterIDCache = new HashMap<>();
    private final Map<String, Long> acctFactorMasterIDCache = new HashMap<>();
    private final Map<String, String> mappingTreeFactorLongNumber = new HashMap<>();
    /**
     * General-purpose cache with Object values. Readers must cast to whatever type the writer
     * stored under the same key.
     */
    private final Map<String, Object> cache = new HashMap<>();

    public BuildVchScheme getScheme() { return scheme; }
    public void setScheme(BuildVchScheme scheme) { this.scheme = scheme; }
    public IBuildVchReporter getReporter() { return reporter; }
    public BuildVchProgresser getProgresser() { return progresser; }
    public Map<Long, AcctBookInfo> getBooks() { return books; }
    public boolean isExactMatchedVchTemplate() { return exactMatchedVchTemplate; }
    public void setExactMatchedVchTemplate(boolean exactMatchedVchTemplate) { this.exactMatchedVchTemplate = exactMatchedVchTemplate; }
    public Map<Long, AccountView> getAccounts() { return accounts; }
    public void setAccounts(Map<Long, AccountView> accounts) { this.accounts = accounts; }
    public Map<Long, CashFlowItem> getCashflowItems() { return cashflowItems; }
    public void setCashflowItems(Map<Long, CashFlowItem> cashflowItems) { this.cashflowItems = cashflowItems; }
    public Map<String, Long> getNewAcctItemMasterIDCache() { return newAcctItemMasterIDCache; }
    public Map<String, Long> getAcctFactorMasterIDCache() { return acctFactorMasterIDCache; }
    public Map<String, String> getMappingTreeFactorLongNumber() { return mappingTreeFactorLongNumber; }
    public Map<String, Object> getCache() { return cache; }
}
