/*
 * Syncs master-tenant DapTracker data for one voucher or a batch, and returns a boolean result.
 */
package kd.fi.ai.service;

import java.util.Set;

/**
 * 同步主租户凭证的 DapTracker 信息
 */
public interface ISynVoucherDapSaveService {

    boolean syncVoucherDapSave(Long voucherId);

    boolean syncVoucherDapBatchSave(Set<Long> voucherIds);
}
