package kd.fi.ai.service.migrate;

import java.util.Map;

/**
 * 可下沉基础数据迁移服务(导出/导入迁移资料包)
 */
public interface IFahMIService {

    /**
     * 导出选中的基础数据
     *
     * @param map listSelectedRowList: 选中行
     * @return code(0成功, 1失败), export_url 或 msg
     */
    Map<String, Object> exportPacket(Map<String, Object> map);

    /**
     * 导入迁移资料包
     *
     * @param map import_url: 迁移资料包的临时文件地址
     * @return code(0成功, 1失败), msg
     */
    Map<String, Object> importPacket(Map<String, Object> map);
}
