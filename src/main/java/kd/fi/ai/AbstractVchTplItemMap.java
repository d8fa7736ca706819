/*
 * Mutable settings for one template item class: the class text, a dimension-map master id and a
 * value expression. Fields start as null or 0, and the setters store values unchecked.
 */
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

    /** 维度值取值表达式（未设置通用映射时使用） */
    private String exp;

    public String getExp() {
        return exp;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }
}
