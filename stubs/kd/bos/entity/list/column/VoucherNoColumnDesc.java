// Stand-in of the host platform: the voucher-number list column, with the parameters set on it.
package kd.bos.entity.list.column;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType(typeName = "voucherno")
public class VoucherNoColumnDesc extends AbstractColumnDesc {
    private String voucherFieldId;
    private String operationKey;

    public String getVoucherFieldId() {
        return voucherFieldId;
    }

    public void setVoucherFieldId(String voucherFieldId) {
        this.voucherFieldId = voucherFieldId;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }
}
