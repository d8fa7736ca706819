package kd.fi.ai.mservice.builder.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.Plugin;
import kd.bos.exception.KDBizException;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.plugin.events.BuildBillFilterEventArgs;
import kd.fi.ai.builder.plugin.events.ValidateVoucherEventArgs;

/**
 * 源单的凭证生成插件（按插件列表顺序）及其事件
 */
public class VchPlugProxy {
    private final List<AbstractVchPlugin> plugins = new ArrayList<>();

    public VchPlugProxy(SourceBillInfo sourceBill) {
        List<Plugin> defines = new ArrayList<>(sourceBill.getPluginDefines());
        if (sourceBill.getVchExtPluginDefine() != null) {
            defines.add(sourceBill.getVchExtPluginDefine());
        }
        for (Plugin define : defines) {
            if (!define.isEnabled()) {
                continue;
            }
            try {
                plugins.add((AbstractVchPlugin) Class.forName(define.getClassName()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new KDBizException("voucher plugin " + define.getClassName() + ": " + e.getMessage());
            }
        }
    }

    public void FireBuildBillFilter(BuildBillFilterEventArgs e) {
        plugins.forEach(p -> p.buildBillFilter(e));
    }

    public void fireValidataVoucher(ValidateVoucherEventArgs e) {
        plugins.forEach(p -> p.validateVoucher(e));
    }
}
