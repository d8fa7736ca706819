/*
 * Resolves the per-organisation zero-amount entry parameter and memoises it in a map the caller
 * supplies.
 */
package kd.fi.v2.fah.utils;

import java.util.Map;

import kd.fi.ai.enums.ZeroAmountSysParamEnum;
import kd.fi.ai.util.SysParamConfig;

/**
 * 组织的凭证生成参数
 */
public class ParamUtils {

    /**
     * 参数“金额为0生成凭证分录”：系统参数 zeroamountgenentry_组织id，没有时取 zeroamountgenentry；按组织缓存
     */
    public static ZeroAmountSysParamEnum getZeroAmountSysParam(Map<Long, ZeroAmountSysParamEnum> cache, long orgId) {
        // On a cache miss for org 100 it reads zeroamountgenentry_100, falls back to
        // zeroamountgenentry and then to the ALWAYS_NOT_GENERATE value; later calls for 100 reuse
        // the cached enum.
        return cache.computeIfAbsent(orgId, org -> ZeroAmountSysParamEnum.getEnum(
                SysParamConfig.get("zeroamountgenentry_" + org, SysParamConfig.get("zeroamountgenentry", ZeroAmountSysParamEnum.ALWAYS_NOT_GENERATE.getValue()))));
    }
}
