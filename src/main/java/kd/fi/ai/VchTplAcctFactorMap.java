/*
 * Bean with a single string property, factor, which is null until set, and no logic.
 */
package kd.fi.ai;

/**
 * 凭证模板科目映射的影响因素：factor 为因素的基础资料标识。
 */
public class VchTplAcctFactorMap {
    private String factor;

    public String getFactor() {
        return factor;
    }

    public void setFactor(String factor) {
        this.factor = factor;
    }
}
