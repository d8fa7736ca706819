/*
 * Final status recorded on a service result by completed.
 */
package kd.bos.ext.fi.ai.v2.fah.service.enums;

/**
 * 服务调用结果状态
 */
public enum FahServiceResultStatusEnum {
    Success,
    Failed
}
