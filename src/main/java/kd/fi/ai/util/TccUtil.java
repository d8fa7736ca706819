/*
 * Reads dap.dtx.enable from configuration. Only "true", in any case, enables it, and a missing
 * value gives false.
 */
package kd.fi.ai.util;

import kd.bos.util.ConfigurationUtil;

/**
 * 是否启用分布式事务（配置项 dap.dtx.enable）
 */
public class TccUtil {
    public static boolean isDtxEnable() {
        return Boolean.parseBoolean(ConfigurationUtil.getString("dap.dtx.enable"));
    }
}
