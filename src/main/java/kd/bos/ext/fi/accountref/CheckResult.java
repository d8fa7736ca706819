/*
 * Carries a pass flag and a message; a failing check must call setSuccess(false), because success
 * defaults to true and message to null.
 */
package kd.bos.ext.fi.accountref;

/**
 * 科目表版本化检查结果；无参构造表示检查通过
 */
public class CheckResult {

    private boolean success = true;

    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
