/*
 * Immutable value object built once through the nine-argument constructor; getCurAccountForDap in
 * AccountRefUtils reads its org, book type, period, account and master id.
 */
package kd.bos.ext.fi.accountref;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 科目版本替换参数：按组织、账簿类型在期间启用的科目表，把科目换成该科目表中的版本
 */
public class AccountVersionReplaceParam {
    /**
     * The boxed ids may be null, but AccountRefUtils unboxes the org and book type to long, so a
     * null there throws NullPointerException.
     */
    private final Long orgId;
    private final Long accountMasterId;
    private final long oldAccountTableId;
    private final long newAccountTableId;
    private final String accountNumber;
    private final DynamicObject period;
    private final Long bookTypeId;
    /**
     * Must carry an "id" property; getCurAccountForDap falls back to this account when no
     * versioned account is found.
     */
    private final DynamicObject account;
    private final long assgrpId;

    /** 凭证反关联只给出组织、科目主id、期间、账簿类型和科目，其余为 0 或空串 */
    public AccountVersionReplaceParam(Long orgId, Long accountMasterId, long oldAccountTableId, long newAccountTableId, String accountNumber,
                                      DynamicObject period, Long bookTypeId, DynamicObject account, long assgrpId) {
        this.orgId = orgId;
        this.accountMasterId = accountMasterId;
        this.oldAccountTableId = oldAccountTableId;
        this.newAccountTableId = newAccountTableId;
        this.accountNumber = accountNumber;
        this.period = period;
        this.bookTypeId = bookTypeId;
        this.account = account;
        this.assgrpId = assgrpId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getAccountMasterId() {
        return accountMasterId;
    }

    public DynamicObject getPeriod() {
        return period;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public DynamicObject getAccount() {
        return account;
    }
}
