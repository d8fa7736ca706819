/*
 * Places a template extension field on the voucher head or on an entry.
 */
package kd.bos.ext.fi.ai.builder.plugin.fieldenum;

/**
 * 凭证模板扩展字段所在位置：凭证头或分录。
 */
public enum VchTplFieldSort {
    Head,
    Entry
}
