/*
 * Re-exports splitbatch from kd.fi.ai.util, written out in full because both classes share a
 * simple name.
 */
package kd.bos.ext.fi.ai;

import java.util.List;

/**
 * 凭证生成公共方法
 */
public class DapBuildVoucherCommonUtil {

    /**
     * 按批次大小拆分列表，例如 4500 个 id 按 2000 拆为 2000、2000、500
     */
    public static <T> List<List<T>> splitbatch(List<T> list, int size) {
        return kd.fi.ai.util.DapBuildVoucherCommonUtil.splitbatch(list, size);
    }
}
