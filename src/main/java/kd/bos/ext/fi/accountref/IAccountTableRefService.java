/*
 * Each action, enable and disable, has a matching check method that takes the same org, date and
 * table mapping and returns a CheckResult.
 */
package kd.bos.ext.fi.accountref;

import java.util.Date;

/**
 * 科目表版本化服务：组织启用或反启用新科目表时，由各业务实现同步其数据
 */
public interface IAccountTableRefService {

    void enable(long orgId, Date enableDate, AccountTableRef accountIdRef);

    CheckResult enableCheck(long orgId, Date enableDate, AccountTableRef accountIdRef);

    void disable(long orgId, Date disableDate, AccountTableRef accountIdRef);

    CheckResult disableCheck(long orgId, Date disableDate, AccountTableRef accountIdRef);
}
