package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * 生成凭证公共方法
 */
public class DapBuildVoucherCommonUtil {

    /**
     * 按批次大小拆分，如 4500 条按 2000 拆为 2000、2000、500
     */
    public static <T> List<List<T>> splitbatch(List<T> list, int size) {
        List<List<T>> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            result.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return result;
    }
}
