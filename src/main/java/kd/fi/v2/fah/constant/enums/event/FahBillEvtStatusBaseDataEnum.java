package kd.fi.v2.fah.constant.enums.event;

/**
 * 单据事件状态
 */
public enum FahBillEvtStatusBaseDataEnum {
    /** 新建（未生成） */
    NEW,
    /** 生成事件中 */
    PROCESS,
    /** 已生成事件 */
    EVENT,
    /** 已生成分录 */
    XLA,
    /** 已生成凭证 */
    VOUCHER,
    /** 已冲销 */
    REVERSED
}
