package kd.fi.v2.fah.optimizor;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.ai.util.SysParamConfig;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 会计事件库优化开关面板，开关值取自系统参数
 */
public class FahOptimizeControlPanel {

    private FahOptimizeControlPanel() {
    }

    /**
     * 迁移资料包在临时文件缓存中的有效期(秒), 默认2小时
     */
    public static int getTempFileCacheTimeOut() {
        String value = SysParamConfig.get("fah.migrate.tempfile.timeout", "");
        return StringUtils.isBlank(value) ? 7200 : Integer.parseInt(value.trim());
    }

    /**
     * 跨租户查询凭证时，是否换算为主租户的凭证ID
     */
    public static boolean traceVoucherCrossTenant() {
        return Boolean.parseBoolean(SysParamConfig.get("fah.trace.voucher.cross.tenant", "false"));
    }

    /**
     * 需要同步主租户 DapTracker 的单据类型（逗号分隔），空集合表示不过滤
     */
    public static Set<String> getDapTrackerSyncBillType() {
        String value = SysParamConfig.get("fah.daptracker.sync.billtype", "");
        if (StringUtils.isBlank(value)) {
            return new LinkedHashSet<>();
        }
        return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
