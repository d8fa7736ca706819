/*
 * Returns the voucher's source bill id as an Object, autoboxing the long to a Long.
 */
package kd.fi.ai.mservice.builder.buildresult;

/**
 * 取业务凭证所属的源单id，与单据上下文中的源单id同类型（Long）
 */
public class SrcBillIdGetHandle {
    public Object GetBillId(BizVoucher bizVoucher) {
        return bizVoucher.getSourceBillId();
    }
}
