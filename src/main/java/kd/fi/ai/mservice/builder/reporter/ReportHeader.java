/*
 * Holds one bill's build result as final fields set only in the constructor. Changing any value
 * therefore needs a new instance.
 */
package kd.fi.ai.mservice.builder.reporter;

/**
 * 单据的一条生成报告：单据类型、单据id、生成状态（"0" 成功，"1" 失败）和信息
 */
public class ReportHeader {
    private final String billType;
    private final Long billId;
    private final String buildState;
    private final String message;

    public ReportHeader(String billType, Long billId, String buildState, String message) {
        this.billType = billType;
        this.billId = billId;
        this.buildState = buildState;
        this.message = message;
    }

    public String getBillType() {
        return billType;
    }

    public Long getBillId() {
        return billId;
    }

    public String getBuildState() {
        return buildState;
    }

    public String getMessage() {
        return message;
    }
}
