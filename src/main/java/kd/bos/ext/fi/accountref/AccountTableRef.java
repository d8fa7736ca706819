/*
 * Bundles the old and new account-table ids with an AccountRef mapping for the enable and disable
 * calls of IAccountTableRefService. The table ids stay null until set, while accountRef starts as
 * an empty AccountRef.
 */
package kd.bos.ext.fi.accountref;

/**
 * 科目表版本化参数：新旧科目表及科目对照
 */
public class AccountTableRef {

    private Long oldAccountTableId;

    private Long newAccountTableId;

    private AccountRef accountRef = new AccountRef();

    public Long getOldAccountTableId() {
        return oldAccountTableId;
    }

    public void setOldAccountTableId(Long oldAccountTableId) {
        this.oldAccountTableId = oldAccountTableId;
    }

    public Long getNewAccountTableId() {
        return newAccountTableId;
    }

    public void setNewAccountTableId(Long newAccountTableId) {
        this.newAccountTableId = newAccountTableId;
    }

    public AccountRef getAccountRef() {
        return accountRef;
    }

    public void setAccountRef(AccountRef accountRef) {
        this.accountRef = accountRef;
    }
}
