/*
 * Singleton that forwards budget-accounting calls by name to the BudgetAccountingService of the
 * fi/bd application through DispatchServiceHelper, with no local logic.
 */
package kd.fi.bd.service.budgetaccounting;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 预算会计服务（财务基础资料应用的 BudgetAccountingService）
 */
public class BudgetAccountingService {
    private static final BudgetAccountingService INSTANCE = new BudgetAccountingService();

    public static BudgetAccountingService get() {
        return INSTANCE;
    }

    /** 按总账凭证分录补充预算会计分录 */
    public void appendBudgetEntriesFromEntryIds(Collection<Long> entryIds, Long bookId, Long periodId) {
        // The ids are copied into an ArrayList before dispatch; bookId and periodId are passed
        // through unchanged.
        DispatchServiceHelper.invokeBizService("fi", "bd", "BudgetAccountingService", "appendBudgetEntriesFromEntryIds",
                new ArrayList<>(entryIds), bookId, periodId);
    }
}
