/*
 * Holds an ordered, mutable list of dimension field settings; iterating the group walks that same
 * list, so changes made through getFields are seen.
 */
package kd.fi.v2.fah.models.flex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 一组维度字段配置
 */
public class FlexFieldGrpCfg implements Iterable<FlexFieldCfg> {
    private final List<FlexFieldCfg> fields = new ArrayList<>();

    public List<FlexFieldCfg> getFields() {
        return fields;
    }

    @Override
    public Iterator<FlexFieldCfg> iterator() {
        return fields.iterator();
    }
}
