/*
 * Adapts this module's bill event status enum to FahVoucherWriteBackSqlExecutor: one executor is
 * created per bill type, and each execute call forwards the operation key and the bill ids
 * unchanged.
 */
package kd.fi.v2.fah.util;

import java.util.Collection;

import kd.bos.ext.fi.ai.v2.fah.FahVoucherWriteBackSqlExecutor;
import kd.fi.v2.fah.constant.enums.event.FahBillEvtStatusBaseDataEnum;

/**
 * 回写单据的事件状态，与 FahVoucherWriteBackSqlExecutor 写同一处
 */
public class FahWriteBackSqlExecutor {

    private final FahVoucherWriteBackSqlExecutor executor;

    public FahWriteBackSqlExecutor(String billType) {
        this.executor = new FahVoucherWriteBackSqlExecutor(billType);
    }

    public void execute(String opKey, FahBillEvtStatusBaseDataEnum status, Collection<Long> billIds) {
        // Converts by constant name through valueOf, so a status with no same-named constant in
        // the nested enum throws IllegalArgumentException.
        executor.execute(opKey, FahVoucherWriteBackSqlExecutor.FahBillEvtStatusBaseDataEnum.valueOf(status.name()), billIds);
    }
}
