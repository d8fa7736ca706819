package kd.bos.ext.fi.accountref;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 科目表版本：组织、账簿类型在期间启用的科目表
 */
public class AccountRefUtils {
    /** 期间启用的科目表，没有版本记录时为 0 */
    public static long getCurPeriodAccountTableId(long orgId, long bookTypeId, long periodId) {
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("booktype", "=", bookTypeId)).and(new QFilter("period", "=", periodId));
        DynamicObject row = QueryServiceHelper.queryOne("bd_accounttableperiod", "accounttable", filter.toArray());
        return row == null ? 0L : row.getLong("accounttable");
    }
}
