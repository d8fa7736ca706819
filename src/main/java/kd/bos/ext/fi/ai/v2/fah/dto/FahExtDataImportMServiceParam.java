package kd.bos.ext.fi.ai.v2.fah.dto;

import java.util.List;

/**
 * 外部业务数据引入服务参数
 */
public class FahExtDataImportMServiceParam {

    /** 引入数据的业务单据类型（如 gl_voucher） */
    public String entityNumber;
    /** 引入的数据Id */
    public List<Long> dataIds;
}
