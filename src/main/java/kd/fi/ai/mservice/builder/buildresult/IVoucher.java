/*
 * Declares the header accessors shared by business and general-ledger vouchers. The entry type is
 * a parameter, so getEntryRows returns the concrete entry class.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * 业务凭证与总账凭证共有的凭证头
 */
public interface IVoucher<E extends IVoucherEntry> {
    long getId();

    /**
     * Takes a boxed Long so null can be passed; VoucherBase stores null as 0.
     */
    void setId(Long id);

    String getNumber();

    void setNumber(String number);

    String getTmpGuid();

    boolean getIssubmit();

    long getOrgId();

    long getBookId();

    long getPeriodId();

    long getVchTypeId();

    Date getBookedDate();

    long getSourceBillId();

    String getSourceBill();

    String getSourceBillNo();

    List<E> getEntryRows();

    DynamicObject toDynamicObjectVoucher(ISingleTaskContext taskContext);
}
