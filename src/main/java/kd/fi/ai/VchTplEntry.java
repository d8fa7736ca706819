package kd.fi.ai;

import java.util.List;
import kd.bos.ext.fi.ai.builder.plugin.field.VchTplField;

/**
 * 凭证模板分录。filter 为分录适用条件（公式，空为总是适用）。
 */
public class VchTplEntry {
    private String id;
    private int seq;
    private boolean isuse = true;
    private boolean autoBal;
    private String filter;
    private VchTplAccts accts = new VchTplAccts();
    private VchTplMainAsst mainAsst = new VchTplMainAsst();
    private String extVchTplEntryFieldJson;
    private List<VchTplField> extVchTplEntryField;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean getIsuse() {
        return isuse;
    }

    public void setIsuse(boolean isuse) {
        this.isuse = isuse;
    }

    public boolean isAutoBal() {
        return autoBal;
    }

    public void setAutoBal(boolean autoBal) {
        this.autoBal = autoBal;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public VchTplAccts getAccts() {
        return accts;
    }

    public void setAccts(VchTplAccts accts) {
        this.accts = accts;
    }

    public VchTplMainAsst getMainAsst() {
        return mainAsst;
    }

    public void setMainAsst(VchTplMainAsst mainAsst) {
        this.mainAsst = mainAsst;
    }

    public String getExtVchTplEntryFieldJson() {
        return extVchTplEntryFieldJson;
    }

    public void setExtVchTplEntryFieldJson(String extVchTplEntryFieldJson) {
        this.extVchTplEntryFieldJson = extVchTplEntryFieldJson;
    }

    public List<VchTplField> getExtVchTplEntryField() {
        return extVchTplEntryField;
    }

    public void setExtVchTplEntryField(List<VchTplField> extVchTplEntryField) {
        this.extVchTplEntryField = extVchTplEntryField;
    }
}
