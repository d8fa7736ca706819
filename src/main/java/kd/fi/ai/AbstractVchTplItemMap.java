package kd.fi.ai;

/**
 * 凭证模板核算项目映射：itemClass 为核算项目类别，asstDimMapID 为维度映射类型的主数据 id（0 为不映射）。
 */
public class AbstractVchTplItemMap {
    private String itemClass;
    private long asstDimMapID;

    public String getItemClass() {
        return itemClass;
    }

    public void setItemClass(String itemClass) {
        this.itemClass = itemClass;
    }

    public long getAsstDimMapID() {
        return asstDimMapID;
    }

    public void setAsstDimMapID(long asstDimMapID) {
        this.asstDimMapID = asstDimMapID;
    }
}
