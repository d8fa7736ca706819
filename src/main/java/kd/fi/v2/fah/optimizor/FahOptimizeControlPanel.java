package kd.fi.v2.fah.optimizor;

import kd.bos.util.ConfigurationUtil;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 会计事件库优化参数
 */
public class FahOptimizeControlPanel {

    private FahOptimizeControlPanel() {
    }

    /**
     * 迁移资料包在临时文件缓存中的有效期(秒), 默认2小时
     */
    public static int getTempFileCacheTimeOut() {
        String value = ConfigurationUtil.getString("fah.migrate.tempfile.timeout");
        return StringUtils.isBlank(value) ? 7200 : Integer.parseInt(value.trim());
    }
}
