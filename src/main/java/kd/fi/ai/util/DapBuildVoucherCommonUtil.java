package kd.fi.ai.util;

import java.util.List;

/**
 * 生成凭证公共方法
 */
public class DapBuildVoucherCommonUtil {

    /**
     * 按批次大小拆分，如 4500 条按 2000 拆为 2000、2000、500
     */
    public static <T> List<List<T>> splitbatch(List<T> list, int size) {
        return kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil.splitbatch(list, size);
    }
}
