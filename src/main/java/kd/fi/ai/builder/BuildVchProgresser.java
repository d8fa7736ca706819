/*
 * Tracks one generation run: the ordered task list, handed out live through its getter, and the
 * source bills already finished.
 */
package kd.fi.ai.builder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 生成进度：全部任务（按执行顺序）及已处理完的单据
 */
public class BuildVchProgresser {
    private final List<SingleTaskInfo> taskInfos = new ArrayList<>();
    private final Set<Object> finishedBills = new HashSet<>();

    public List<SingleTaskInfo> getTaskInfos() {
        return taskInfos;
    }

    /**
     * Bills are kept in a set, so finishing the same id twice records it once.
     */
    public void FinishSingleBill(Object billId) {
        finishedBills.add(billId);
    }
}
