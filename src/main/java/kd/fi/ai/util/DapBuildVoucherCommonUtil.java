package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 凭证生成公共方法
 */
public class DapBuildVoucherCommonUtil {

    /**
     * 按批次大小拆分集合，例如 2500 个 id 按 1000 拆为 1000、1000、500
     */
    public static List<Collection<Long>> splitCollection(Collection<Long> ids, int size) {
        List<Collection<Long>> result = new ArrayList<>();
        List<Long> batch = new ArrayList<>(Math.min(size, ids.size()));
        for (Long id : ids) {
            batch.add(id);
            if (batch.size() >= size) {
                result.add(batch);
                batch = new ArrayList<>(size);
            }
        }
        if (!batch.isEmpty()) {
            result.add(batch);
        }
        return result;
    }

    public static List<Set<Long>> splitSet(Set<Long> ids, int size) {
        List<Set<Long>> result = new ArrayList<>();
        for (Collection<Long> batch : splitCollection(ids, size)) {
            result.add(new HashSet<>(batch));
        }
        return result;
    }
}
