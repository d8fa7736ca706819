/*
 * Task group kinds, with a parser for staged lists of groups.
 */
package kd.fi.v2.fah.task.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务组类型
 */
public enum FahTaskGrpTypeEnum {
    /** 生成业务事件 */
    EVENT,
    /** 生成子分类账 */
    XLA,
    /** 生成总账凭证 */
    GL;

    /**
     * 解析任务组："EVENT,XLA;GL" 表示依次执行的两段，每段内为逗号分隔的任务组类型；空值返回空数组
     */
    public static FahTaskGrpTypeEnum[][] parseTaskTypes(String includeTaskGrp) {
        List<FahTaskGrpTypeEnum[]> stages = new ArrayList<>(4);
        if (includeTaskGrp != null) {
            for (String stage : includeTaskGrp.split(";")) {
                List<FahTaskGrpTypeEnum> grps = new ArrayList<>(4);
                for (String grp : stage.split(",")) {
                    if (!grp.trim().isEmpty()) {
                        // Names are trimmed and upper-cased, so ' xla ' matches XLA; an unknown
                        // name makes valueOf throw IllegalArgumentException.
                        grps.add(valueOf(grp.trim().toUpperCase()));
                    }
                }
                // Stages with no names are dropped, so 'event,xla;;GL' gives [[EVENT, XLA], [GL]].
                if (!grps.isEmpty()) {
                    stages.add(grps.toArray(new FahTaskGrpTypeEnum[0]));
                }
            }
        }
        return stages.toArray(new FahTaskGrpTypeEnum[0][]);
    }
}
