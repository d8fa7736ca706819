/*
 * Row set for t_fah_vla_scheme, built like the database-system row set: typed setters fill whole
 * columns with one value, and one getter reads back the source database id.
 */
package kd.fi.v2.fah.autogen.dtos.vla;

import java.util.Date;

import kd.fi.v2.fah.autogen.dtos.FahAbstractRowSetDTOs;

/**
 * 分户账方案（t_fah_vla_scheme）行数据
 */
public class FahVLASchemeDTOs extends FahAbstractRowSetDTOs {

    public FahVLASchemeDTOs(int rowCount) {
        super(rowCount);
    }

    @Override
    public String getTableName() {
        return "t_fah_vla_scheme";
    }

    public void setId(long id) { set("fid", id); }

    public void setNumber(String number) { set("fnumber", number); }

    public void setName(String name) { set("fname", name); }

    public void setStatus(String status) { set("fstatus", status); }

    public void setEnable(String enable) { set("fenable", enable); }

    public void setCreateTime(Date createTime) { set("fcreatetime", createTime); }

    public void setModifytime(Date modifyTime) { set("fmodifytime", modifyTime); }

    public void setIsExternalSystem(String isExternalSystem) { set("fisexternalsystem", isExternalSystem); }

    public void setTabSupportOper(String tabSupportOper) { set("ftabsupportoper", tabSupportOper); }

    public void setCreateSrcSys(String createSrcSys) { set("fcreatesrcsys", createSrcSys); }

    public void setVLASupportEmptyFilter(String supportEmptyFilter) { set("fvlasupportemptyfilter", supportEmptyFilter); }

    /**
     * Stored boxed as Long, the type that getSrcUJDBId casts to.
     */
    public void setSrcUJDBId(long srcUJDBId) { set("fsrcujdbid", srcUJDBId); }

    /**
     * Reads row 0 only; unboxing throws NullPointerException when the column was never set.
     */
    public long getSrcUJDBId() { return (Long) get("fsrcujdbid", 0); }

    public void setVLAOutputDBId(long vlaOutputDBId) { set("fvlaoutputdbid", vlaOutputDBId); }
}
