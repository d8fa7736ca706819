/*
 * Holds a sequence number, value source and source type, set only by the constructor; valuesource
 * is typed Object, so readers must cast it to the form they expect.
 */
package kd.fi.ai;

/**
 * 科目表的辅助核算项：序号、值来源（基础资料实体或辅助资料类别）、值来源类型（"2" 辅助资料）
 */
public class CommonAssistItem {
    private int seq;
    private Object valuesource;
    private String valuesourcetype;

    public CommonAssistItem(int seq, Object valuesource, String valuesourcetype) {
        this.seq = seq;
        this.valuesource = valuesource;
        this.valuesourcetype = valuesourcetype;
    }

    public int getSeq() { return seq; }
    public Object getValuesource() { return valuesource; }
    public String getValuesourcetype() { return valuesourcetype; }
}
