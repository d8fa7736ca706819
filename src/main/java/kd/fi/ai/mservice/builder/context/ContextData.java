/*
 * Carries account views and cash-flow items, each keyed by Long id, as a plain bean. These are the
 * same two map types that BuildVchContext takes in setAccounts and setCashflowItems. Both maps
 * start empty, so the getters return null only after a setter is given null.
 */
package kd.fi.ai.mservice.builder.context;

import java.util.HashMap;
import java.util.Map;

import kd.fi.ai.AccountView;
import kd.fi.ai.CashFlowItem;

/**
 * 跨批次合并时保存的上下文数据（JSON 序列化）
 */
public class ContextData {
    private Map<Long, AccountView> accounts = new HashMap<>();
    private Map<Long, CashFlowItem> cashflowItems = new HashMap<>();

    public Map<Long, AccountView> getAccounts() { return accounts; }
    public void setAccounts(Map<Long, AccountView> accounts) { this.accounts = accounts; }
    public Map<Long, CashFlowItem> getCashflowItems() { return cashflowItems; }
    public void setCashflowItems(Map<Long, CashFlowItem> cashflowItems) { this.cashflowItems = cashflowItems; }
}
