// Stand-in of the host platform: a search with a compare operator, its values and the column's parameters.
package kd.bos.list.column;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType(typeName = "compare")
public class CompareSearchValue extends ComboSearchValue {
    private String compareId;
    private List<String> values;
    private Map<String, String> paraMap;

    public String getCompareId() {
        return compareId;
    }

    public void setCompareId(String compareId) {
        this.compareId = compareId;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public Map<String, String> getParaMap() {
        return paraMap;
    }

    public void setParaMap(Map<String, String> paraMap) {
        this.paraMap = paraMap;
    }
}
