/*
 * Bean for how one template entry picks its account: sourcetype selects the method and the other
 * fields carry its inputs. Those inputs are an account id or number, a formula, or a mapping id
 * with its factor list. The class only stores these values and checks no field against sourcetype.
 */
package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * 凭证模板分录的科目设置。sourcetype：fix 固定科目、mapping 科目映射、exp 公式、conditionexp 条件公式、
 * commonmapping 通用映射；handinput "0" 表示按 id（constid）取科目，否则按编码（acctNumber）。
 */
public class VchTplAccts {
    private String sourcetype;
    /**
     * Compared as text, so the marker must be the string "0", not a number.
     */
    private String handinput;
    /**
     * Primitive long, so an unset id reads as 0; mappingid is the same.
     */
    private long constid;
    private String acctNumber;
    private String acctName;
    private String exp;
    private long mappingid;
    /**
     * Starts as an empty list; the setter replaces it whole.
     */
    private List<VchTplAcctFactorMap> factorMaps = new ArrayList<>();

    public String getSourcetype() {
        return sourcetype;
    }

    public void setSourcetype(String sourcetype) {
        this.sourcetype = sourcetype;
    }

    public String getHandinput() {
        return handinput;
    }

    public void setHandinput(String handinput) {
        this.handinput = handinput;
    }

    public long getConstid() {
        return constid;
    }

    public void setConstid(long constid) {
        this.constid = constid;
    }

    public String getAcctNumber() {
        return acctNumber;
    }

    public void setAcctNumber(String acctNumber) {
        this.acctNumber = acctNumber;
    }

    public String getAcctName() {
        return acctName;
    }

    public void setAcctName(String acctName) {
        this.acctName = acctName;
    }

    public String getExp() {
        return exp;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }

    public long getMappingid() {
        return mappingid;
    }

    public void setMappingid(long mappingid) {
        this.mappingid = mappingid;
    }

    public List<VchTplAcctFactorMap> getFactorMaps() {
        return factorMaps;
    }

    public void setFactorMaps(List<VchTplAcctFactorMap> factorMaps) {
        this.factorMaps = factorMaps;
    }
}
