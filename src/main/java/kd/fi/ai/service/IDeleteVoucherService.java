/*
 * Deletes the vouchers of the given bills of one bill type, with JSON parameters.
 */
package kd.fi.ai.service;

import java.util.Set;

/**
 * 删除凭证服务
 */
public interface IDeleteVoucherService {
    String deleteVoucher(String billType, Set<Long> billIds, String paramsJson);
}
