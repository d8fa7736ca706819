// Stand-in of the host platform: the values of one dimension group (flex data) and, once saved, the
// id of the group that holds exactly those values.
package kd.bos.entity.flex;

import java.util.ArrayList;
import java.util.List;

public class FlexEntireData {
    private long id;
    private List<FlexData> flexDatas = new ArrayList<>();

    public enum FlexFieldDataType {
        LONG, STRING
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<FlexData> getFlexDatas() {
        return flexDatas;
    }

    public void setFlexDatas(List<FlexData> flexDatas) {
        this.flexDatas = flexDatas;
    }

    public class FlexData {
        private final FlexProperty property;
        private final Object value;
        private FlexFieldDataType dbType = FlexFieldDataType.LONG;

        public FlexData(FlexProperty property, Object value) {
            this.property = property;
            this.value = value;
        }

        /** The id of the flex field (dimension) the value belongs to. */
        public long getId() {
            return property.getId();
        }

        public String getPropId() {
            return property.getFlexField();
        }

        public Object getValue() {
            return value;
        }

        public void setDbType(FlexFieldDataType dbType) {
            this.dbType = dbType;
        }
    }
}
