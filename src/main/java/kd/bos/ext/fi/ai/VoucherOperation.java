/*
 * Kinds of write-back operation; Create is its only constant.
 */
package kd.bos.ext.fi.ai;

/**
 * 凭证反写操作类型
 */
public enum VoucherOperation {
    Create
}
