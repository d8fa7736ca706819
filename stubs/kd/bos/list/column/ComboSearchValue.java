// Stand-in of the host platform: a search on a list column of an entity. In JSON, "type": "compare"
// makes it a CompareSearchValue.
package kd.bos.list.column;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType(seeAlso = {CompareSearchValue.class}, typeKey = "type")
public class ComboSearchValue {
    private ListColumnMeta listColumnMeta;
    private String entityId;

    public ListColumnMeta getListColumnMeta() {
        return listColumnMeta;
    }

    public void setListColumnMeta(ListColumnMeta listColumnMeta) {
        this.listColumnMeta = listColumnMeta;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
