/*
 * Holds the outcome of account mapping. It can only be built through the success and fail
 * factories, which set the matching fields and leave the unused one null.
 */
package kd.fi.v2.fah.dto;

/**
 * 映射取科目的结果：成功时为科目编码，失败时为错误信息
 */
public class FahMappingAccountResult {
    private final boolean success;
    private final String accountNumber;
    private final String errorInfo;

    /**
     * Private so the flag and fields stay consistent: success leaves errorInfo null, and fail
     * leaves accountNumber null.
     */
    private FahMappingAccountResult(boolean success, String accountNumber, String errorInfo) {
        this.success = success;
        this.accountNumber = accountNumber;
        this.errorInfo = errorInfo;
    }

    public static FahMappingAccountResult success(String accountNumber) {
        return new FahMappingAccountResult(true, accountNumber, null);
    }

    public static FahMappingAccountResult fail(String errorInfo) {
        return new FahMappingAccountResult(false, null, errorInfo);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getErrorInfo() {
        return errorInfo;
    }
}
