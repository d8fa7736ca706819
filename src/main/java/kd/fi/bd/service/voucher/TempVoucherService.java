/*
 * Deletes the gl_voucher_temp records whose voucherid is one of the given voucher ids, in a single
 * DeleteServiceHelper call.
 */
package kd.fi.bd.service.voucher;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 暂存凭证（gl_voucher_temp）：删除凭证时一并删除其暂存数据
 */
public class TempVoucherService {
    public static void deleteByIds(Long[] voucherIds) {
        DeleteServiceHelper.delete("gl_voucher_temp", new QFilter("voucherid", "in", voucherIds).toArray());
    }
}
