/*
 * Bean with a single string property, factorKey, and no logic.
 */
package kd.fi.ai;

/**
 * 凭证模板主表核算维度映射的因素来源：factorKey 为因素的基础资料标识。
 */
public class VchTplAsstDimFactorSource {
    private String factorKey;

    public String getFactorKey() {
        return factorKey;
    }

    public void setFactorKey(String factorKey) {
        this.factorKey = factorKey;
    }
}
