/*
 * Loads voucher templates from ai_vchtemplate and deserializes them from their xml column. The
 * template id is taken from the record, so a copied xml cannot carry another template's id.
 */
package kd.fi.ai.mservice.builder.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.VCHTemplate;

public class TplHelper {

    /**
     * Only the xml and its localized column are loaded; the id comes from the row's primary key.
     */
    private static final String TPL_FIELDS = "fxml,fxmllang";

    /**
     * 按模板id加载凭证模板，KEY 模板id
     */
    public Map<Long, VCHTemplate> loadVchTemplates(Set<Long> tplIds) {
        // Ids with no stored template are simply missing from the map, and the keys are the
        // primary keys that load sets on each template.
        Map<Long, VCHTemplate> tpls = new HashMap<>(tplIds.size());
        for (VCHTemplate tpl : load(new QFilter("id", "in", tplIds).toArray())) {
            tpls.put(Long.valueOf(tpl.getId()), tpl);
        }
        return tpls;
    }

    /**
     * 加载源单的启用状态的凭证模板
     */
    public static List<VCHTemplate> loadEnableVchTemplates(String billEntity) {
        // Keeps only the templates for this source bill entity whose enable flag is true.
        return load(new QFilter[]{new QFilter("billtype", "=", billEntity), new QFilter("enable", "=", true)});
    }

    private static List<VCHTemplate> load(QFilter[] filters) {
        // Rows are sorted by id, so the list keeps a stable id order.
        DynamicObject[] rows = BusinessDataServiceHelper.load("ai_vchtemplate", TPL_FIELDS, filters, "id");
        List<VCHTemplate> tpls = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            // Each template is rebuilt from its stored xml together with the localized text from
            // fxmllang.
            VCHTemplate tpl = VCHTemplate.deserializeFromString(row.getString("fxml"), (ILocaleValue<String>) row.get("fxmllang"));
            tpl.setId(String.valueOf(row.getPkValue()));
            tpls.add(tpl);
        }
        return tpls;
    }
}
