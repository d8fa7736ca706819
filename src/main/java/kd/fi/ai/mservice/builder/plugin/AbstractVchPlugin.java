package kd.fi.ai.mservice.builder.plugin;

import kd.fi.ai.builder.plugin.events.BuildBillFilterEventArgs;
import kd.fi.ai.builder.plugin.events.ValidateVoucherEventArgs;

/**
 * 凭证生成插件：各事件默认不做处理
 */
public abstract class AbstractVchPlugin {

    /** 构建源单取数条件时追加过滤条件 */
    public void buildBillFilter(BuildBillFilterEventArgs e) {
    }

    /** 校验生成的业务凭证 */
    public void validateVoucher(ValidateVoucherEventArgs e) {
    }
}
