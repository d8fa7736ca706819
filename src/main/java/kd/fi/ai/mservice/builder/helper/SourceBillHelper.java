/*
 * Builds a SourceBillInfo for one selected source bill type. It fills in the display name from
 * entity metadata, the business application id and name, the voucher-building plugin list and the
 * DAP configuration. The constructor picks the plugins once: BillBVPlugin always heads the list,
 * and the extension plugin comes from the vchExtPlugin system parameter or defaults to
 * DefaultVchPlugin. The plugins registered in ai_buildvchplugin are queried once per entity number
 * and kept on the helper, so one instance should be reused across bills.
 */
package kd.fi.ai.mservice.builder.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.Plugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.builder.SourceBillCyType;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.mservice.builder.SelectedSourceBill;
import kd.fi.ai.util.SysParamConfig;

public class SourceBillHelper {

    private static String EntityId_PlugIn = "ai_buildvchplugin";

    /**
     * Registered plugins keyed by entity number. An empty list is cached too, so an entity with no
     * registered plugins is not queried again.
     */
    private Map<String, List<Plugin>> pluginDefines = new HashMap<>();

    private Plugin commonPlugin;

    /**
     * One shared instance is placed first in every bill's plugin list.
     */
    private Plugin billBVPlugin = null;

    public Plugin getCommonPlugin() {
        return commonPlugin;
    }

    public SourceBillHelper() {
        billBVPlugin = new Plugin();
        billBVPlugin.setClassName("kd.fi.ai.mservice.builder.plugin.BillBVPlugin");
        billBVPlugin.setEnabled(true);
        billBVPlugin.setType(0);
        // When the parameter is present, its value becomes the extension plugin class name; unlike
        // the default, no type is set on it.
        String value = SysParamConfig.get("vchExtPlugin");
        if(null != value){
            Plugin plugin = new Plugin();
            plugin.setClassName(value);
            plugin.setEnabled(true);
            this.commonPlugin = plugin;
        }else{
            Plugin defaultVchPlugin = new Plugin();
            defaultVchPlugin.setClassName("kd.fi.ai.mservice.builder.plugin.DefaultVchPlugin");
            defaultVchPlugin.setEnabled(true);
            defaultVchPlugin.setType(0);

            this.commonPlugin = defaultVchPlugin;
        }

    }

    public static MainEntityType getMainEntityType(String entityId) {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    /**
     * Returns the id of the first bizapp row whose number matches, or null when none matches.
     */
    private String getBizappByNum(String num){
        QFilter bizappidQfilter=new QFilter("number", "=", num);
        DynamicObjectCollection bizappObj = QueryServiceHelper.query(
               "bos_devportal_bizapp", "id", new QFilter[] {bizappidQfilter});
        if(bizappObj == null || bizappObj.size() == 0) {
            return null;
        }
        return bizappObj.get(0).getString("id");
    }

    /**
     * 装载源单信息
     */
    public SourceBillInfo LoadSourceBillInfor(SelectedSourceBill selectedBill) {
        SourceBillInfo sourceBill = new SourceBillInfo();
        sourceBill.setEntityNumber(selectedBill.getEntityNumber());
        sourceBill.setEventClassID(selectedBill.getEventClassID());
        MainEntityType mainEntityType = getMainEntityType(selectedBill.getEntityNumber());
        sourceBill.setBillName(mainEntityType.getDisplayName());
        LoadPluginDefines(sourceBill);
        sourceBill.setBillIds(selectedBill.getBillIds());
        sourceBill.setCyType(SourceBillCyType.UnKnown);
        sourceBill.setIgnoreBillNetControl(false);
        sourceBill.setHsCalculate(false);
        // The entity metadata's app id is matched against bizapp numbers; a null result makes
        // getBizAppName fall back to the entity object record.
        sourceBill.setBizAppId(getBizappByNum(mainEntityType.getAppId()));
        //业务应用名称
        sourceBill.setBizAppName(getBizAppName(sourceBill.getBizAppId(), sourceBill.getEntityNumber()));

        sourceBill.setUnionType(selectedBill.getUnionType());
        sourceBill.setUnionFields(selectedBill.getUnionFields());
        // For the generic event entity, configuration is looked up by event class id, because the
        // entity number alone does not identify which configuration applies.
        if("ai_event".equals(selectedBill.getEntityNumber())){
            sourceBill.setConfig(DapCache.getDapConfigCache("ai_eventclass", sourceBill.getEventClassID()));
        }else{
            sourceBill.setConfig(DapCache.getDapConfigCache(selectedBill.getEntityNumber()));
        }
        sourceBill.setMultiDap(selectedBill.isMultiDap());
        sourceBill.setIgnoreTemplateUnique(selectedBill.isIgnoreTemplateUnique());
        sourceBill.setMergeCode(selectedBill.getMergeCode());
        return sourceBill;
    }

    private String getBizAppName(String bizAppId, String entityNumber) {
        String appName ;
        if (bizAppId == null){
            // Without a bizapp id, the entity number is used as the primary key of
            // bos_entityobject and only the name of its bizappid reference is read.
            DynamicObject entityInfo = BusinessDataServiceHelper.loadSingle(entityNumber, "bos_entityobject", "bizappid.id,bizappid.name");
            appName = entityInfo.getString("bizappid.name");
        }else {
            DynamicObject bizapp = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp");
            appName = bizapp.getString("name");
        }
        return appName;
    }

    private void LoadPluginDefines(SourceBillInfo sourceBill) {
        List<Plugin> plugins = new ArrayList<>();
        // Order is fixed: BillBVPlugin first, then the registered plugins in query order.
        plugins.add(billBVPlugin);
        sourceBill.setVchExtPluginDefine(commonPlugin);
        if (this.pluginDefines.containsKey(sourceBill.getEntityNumber())) {
            plugins.addAll(pluginDefines.get(sourceBill.getEntityNumber()));
        } else {
            QFilter qFilter = new QFilter("FSourceBill.id", "=", sourceBill.getEntityNumber());
            QFilter[] filters = new QFilter[]{qFilter};
            List<Plugin> list = new ArrayList<>(2);
            // The try-with-resources block closes the DataSet even if reading a row fails. The
            // list is cached only after the loop finishes, so a failed read leaves no cache entry
            // and the query is tried again next time.
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), EntityId_PlugIn, "id,fplugin,fenabled", filters, null)) {
                for (Row r : ds) {
                    Plugin plugin = new Plugin();
                    plugin.setClassName(r.getString("fplugin"));
                    plugin.setEnabled(r.getBoolean("fenabled"));
                    list.add(plugin);
                }
            }
            pluginDefines.put(sourceBill.getEntityNumber(), list);
            plugins.addAll(list);
        }
        // The plugins are appended to the bill info's existing list rather than replacing it.
        sourceBill.getPluginDefines().addAll(plugins);
    }

}
