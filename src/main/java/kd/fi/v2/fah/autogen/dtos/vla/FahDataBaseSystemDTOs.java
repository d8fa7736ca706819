/*
 * Row set for t_fah_databasesystem; each setter fills one column through the base set, so every
 * row gets the same value for each column set here, and a column appears in the map only after its
 * setter is called.
 */
package kd.fi.v2.fah.autogen.dtos.vla;

import java.util.Date;

import kd.fi.v2.fah.autogen.dtos.FahAbstractRowSetDTOs;

/**
 * 数据库系统（t_fah_databasesystem）行数据
 */
public class FahDataBaseSystemDTOs extends FahAbstractRowSetDTOs {

    /**
     * rowCount fixes how many rows every column array holds.
     */
    public FahDataBaseSystemDTOs(int rowCount) {
        super(rowCount);
    }

    @Override
    public String getTableName() {
        return "t_fah_databasesystem";
    }

    public void setId(long id) { set("fid", id); }

    public void setMasterId(long masterId) { set("fmasterid", masterId); }

    public void setNumber(String number) { set("fnumber", number); }

    public void setName(String name) { set("fname", name); }

    public void setStatus(String status) { set("fstatus", status); }

    public void setCreatorid(long creatorId) { set("fcreatorid", creatorId); }

    public void setModifierId(long modifierId) { set("fmodifierid", modifierId); }

    public void setEnable(String enable) { set("fenable", enable); }

    public void setCreateTime(Date createTime) { set("fcreatetime", createTime); }

    public void setModifytime(Date modifyTime) { set("fmodifytime", modifyTime); }

    public void setDBIp(String dbIp) { set("fdbip", dbIp); }

    public void setDBPort(String dbPort) { set("fdbport", dbPort); }

    public void setDBRouteKey(String dbRouteKey) { set("fdbroutekey", dbRouteKey); }

    public void setDBType(String dbType) { set("fdbtype", dbType); }

    public void setIsExternalSystem(String isExternalSystem) { set("fisexternalsystem", isExternalSystem); }

    /**
     * regSeq is boxed to Integer when stored, unlike the id setters, which store Long.
     */
    public void setRegSeq(int regSeq) { set("fregseq", regSeq); }

    public void setEnableUJSync(String enableUJSync) { set("fenableujsync", enableUJSync); }
}
