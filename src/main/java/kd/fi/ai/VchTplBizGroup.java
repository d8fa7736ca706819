/*
 * Bean for one business group of a template: a filter formula and the template entries that belong
 * to the group.
 */
package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * 凭证模板业务分组。filter 为分组条件（公式，空为总是适用），按顺序取第一个满足的分组。
 */
public class VchTplBizGroup {
    private String filter;
    /**
     * Starts as an empty list; setVchEntrys replaces it whole.
     */
    private List<VchTplEntry> vchEntrys = new ArrayList<>();

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public List<VchTplEntry> getVchEntrys() {
        return vchEntrys;
    }

    public void setVchEntrys(List<VchTplEntry> vchEntrys) {
        this.vchEntrys = vchEntrys;
    }
}
