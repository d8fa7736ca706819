/*
 * Event data for the plugin hook that builds the source bill query: it carries the template
 * context and collects extra QFilter conditions from plugins.
 */
package kd.fi.ai.builder.plugin.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.fi.ai.builder.ISingleTemplateContext;

/**
 * 插件事件：构建源单取数条件，插件可追加过滤条件
 */
public class BuildBillFilterEventArgs {
    private ISingleTemplateContext tplContext;
    /**
     * Final list handed out live, so plugins add to it rather than replace it.
     */
    private final List<QFilter> plugFilters = new ArrayList<>();

    public void setTplContext(ISingleTemplateContext tplContext) {
        this.tplContext = tplContext;
    }

    public List<QFilter> getPlugFilters() {
        return plugFilters;
    }
}
