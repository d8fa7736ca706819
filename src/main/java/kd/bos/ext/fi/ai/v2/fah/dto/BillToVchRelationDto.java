/*
 * Serializable carrier of bill-to-voucher pairs grouped by bill type; the map stays null until
 * setDatas is called.
 */
package kd.bos.ext.fi.ai.v2.fah.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 单据与凭证关联关系：单据类型 --> [单据ID, 凭证ID]
 */
public class BillToVchRelationDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, List<Long[]>> datas;

    public Map<String, List<Long[]>> getDatas() {
        return datas;
    }

    public void setDatas(Map<String, List<Long[]>> datas) {
        this.datas = datas;
    }
}
