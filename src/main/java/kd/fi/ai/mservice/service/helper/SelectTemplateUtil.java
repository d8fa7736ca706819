/*
 * Finds the enabled voucher templates of a bill type and the bills each one applies to. A
 * template's filter is a formula over the bill's fields (entry fields as entry.field), evaluated
 * with JEXL on every row the bill query returns (one row per entry row when an entry field is
 * named); a bill applies when it has rows and every row satisfies the filter. A blank filter
 * applies to every bill that exists.
 */
package kd.fi.ai.mservice.service.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.mservice.builder.helper.TplHelper;

public class SelectTemplateUtil {

    private static final JexlEngine JEXL = new JexlBuilder().strict(false).create();

    /**
     * 源单可用的凭证模板（至少一张源单满足适用条件）
     */
    public static List<VCHTemplate> getTemplateToList(String entityName, Collection<Object> billIds) {
        return getNewTemplateToList(entityName, billIds, true);
    }

    /**
     * 源单的启用模板；isValidBills 为 true 时只保留至少一张源单满足适用条件的模板
     */
    public static List<VCHTemplate> getNewTemplateToList(String entityName, Collection<Object> billIds, Boolean isValidBills) {
        List<VCHTemplate> templates = TplHelper.loadEnableVchTemplates(entityName);
        if (Boolean.TRUE.equals(isValidBills)) {
            Set<Long> ids = billIds.stream().map(id -> Long.valueOf(id + "")).collect(Collectors.toSet());
            templates.removeIf(tpl -> matchBills(tpl, entityName, ids).isEmpty());
        }
        return templates;
    }

    /**
     * 为每个模板填入满足其适用条件的源单，返回至少匹配一张源单的模板
     */
    public static List<VchTemplateMainData> matchTemplate(List<VchTemplateMainData> datas, String entityName, Set<Long> billIds) {
        List<VchTemplateMainData> matched = new ArrayList<>(datas.size());
        for (VchTemplateMainData data : datas) {
            data.getMatchSourcebillid().addAll(matchBills(data.getTemplate(), entityName, billIds));
            if (!data.getMatchSourcebillid().isEmpty()) {
                matched.add(data);
            }
        }
        return matched;
    }

    private static Set<Long> matchBills(VCHTemplate template, String entityName, Set<Long> billIds) {
        String filter = template.getFilter();
        if (billIds.isEmpty()) {
            return new HashSet<>(billIds);
        }
        JexlScript script = JEXL.createScript(filter == null || filter.trim().isEmpty() ? "true" : filter);
        List<String> fields = script.getVariables().stream().map(v -> String.join(".", v)).distinct().collect(Collectors.toList());
        String selectFields = fields.isEmpty() ? "id" : "id," + String.join(",", fields);
        Map<Long, Boolean> billMatch = new HashMap<>(billIds.size());
        for (DynamicObject row : QueryServiceHelper.query(entityName, selectFields, new QFilter("id", "in", billIds).toArray())) {
            MapContext vars = new MapContext();
            for (String field : fields) {
                vars.set(field, row.get(field));
            }
            boolean rowMatch = Boolean.TRUE.equals(script.execute(vars));
            billMatch.merge(row.getLong("id"), rowMatch, Boolean::logicalAnd);
        }
        return billMatch.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toSet());
    }
}
