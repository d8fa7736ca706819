/*
 * Contract for voucher generation. The buildVoucher overloads and the on-time, IEP and
 * event-triggered variants take a bill entity key and bill ids, plus optional JSON or scheme
 * parameters, and return a String. mergeGLVouchers merges the vouchers pooled under a merge code.
 * The getters return voucher entity data by voucher id, or by org and book type.
 */
package kd.fi.ai.service;

import java.util.Set;

/**
 * 凭证生成服务：按凭证模板为单据生成凭证，合并待合并的总账凭证，取凭证实体
 */
public interface BuildVoucherService {

    String buildVoucher(String entityKey, Set<Long> billids);

    String buildVoucher(String entityKey, Set<Long> billids, String paramJson);

    String buildVoucher(String entityKey, Set<Long> billids, String paramJson, String schemeStr);

    String onTimeBuildVoucher(String entityKey, Set<Long> billids);

    String onTimeBuildVoucher(String entityKey, String onTimeOperateKey, Set<Long> billids);

    String onTimeBuildVoucher(String entityKey, String onTimeOperateKey, Set<Long> billids, String params);

    String iepBuildVoucher(String entityKey, Set<Long> billids);

    String eventBuildVoucher(String entityKey, Set<Long> billids, String paramJson, Long eventClass);

    String mergeGLVouchers(String mergeCode, String billEntityKey);

    String getVoucherEntity(Long voucherid);

    String getPreviewVoucherEntity(Long orgId, Long booktypeId);
}
