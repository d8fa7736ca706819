/*
 * Finds the period of a period type whose begin and end dates enclose a date.
 */
package kd.fi.ai.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计期间
 */
public class PeriodUtil {
    /** 期间类型下包含该日期的期间（id），没有时为 null */
    public static DynamicObject getPeriodByDate(Date date, long periodTypeId, long currPeriodId, long orgId, long booksTypeId) {
        // Both bounds are inclusive, so a date equal to a period's end date still matches. Only
        // periodTypeId and the date filter the query.
        QFilter filter = new QFilter("periodtype", "=", periodTypeId).and(new QFilter("begindate", "<=", date))
                .and(new QFilter("enddate", ">=", date));
        return QueryServiceHelper.queryOne("bd_period", "id", filter.toArray());
    }
}
