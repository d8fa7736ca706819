/*
 * Gives every voucher field value handle a readable description of its source.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

/**
 * 凭证字段的取值处理
 */
public interface IGetValueHandle {
    String getDescription();
}
