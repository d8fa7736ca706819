/*
 * Resolves which version of an account applies in a period: the period lookup finds the account
 * table an org and book type use in that period, and getCurAccountForDap swaps the account for the
 * row in that table that shares its master id, then loads it from cache.
 */
package kd.bos.ext.fi.accountref;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 科目表版本：组织、账簿类型在期间启用的科目表
 */
public class AccountRefUtils {
    /** 期间启用的科目表，没有版本记录时为 0 */
    public static long getCurPeriodAccountTableId(long orgId, long bookTypeId, long periodId) {
        // Org, book type and period must all match for a row to count.
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("booktype", "=", bookTypeId)).and(new QFilter("period", "=", periodId));
        DynamicObject row = QueryServiceHelper.queryOne("bd_accounttableperiod", "accounttable", filter.toArray());
        return row == null ? 0L : row.getLong("accounttable");
    }

    /**
     * 期间启用的科目表中与该科目同一主id的科目版本；该期间没有启用的科目表或其中没有该科目时为科目本身
     */
    public static DynamicObject getCurAccountForDap(AccountVersionReplaceParam rep) {
        // Starting from the account itself makes every miss fall back to it; e.g. account 100 with
        // master 10 becomes 200 only if table 5 holds id 200 under master 10; rep must carry
        // non-null account, period, org and book type, since the org and book type are unboxed to
        // long.
        long accountId = rep.getAccount().getLong("id");
        long tableId = getCurPeriodAccountTableId(rep.getOrgId(), rep.getBookTypeId(), rep.getPeriod().getLong("id"));
        if (tableId != 0L) {
            QFilter filter = new QFilter("masterid", "=", rep.getAccountMasterId()).and(new QFilter("accounttable", "=", tableId));
            DynamicObject version = QueryServiceHelper.queryOne("bd_accountview", "id", filter.toArray());
            if (version != null) {
                accountId = version.getLong("id");
            }
        }
        return BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview");
    }
}
