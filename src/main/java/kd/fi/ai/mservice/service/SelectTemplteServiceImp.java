/*
 * Works out which voucher templates a source bill can use and whether the user must pick one.
 * getNewSelectVchtemplate reads the ai_dapconfig switch for the entity and passes it to
 * getSelectTemplate. That method loads the templates and groups their ids by book type in
 * addTempId. checkTempId then prunes templates that are alone in their book type and decides
 * whether any choice is left. The result is one map whose keys "useTemp", "moreType", "selectId"
 * and "AllTempIDS" carry the candidate ids. Callers read those keys to drive the selection.
 */
package kd.fi.ai.mservice.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.mservice.service.helper.SelectTemplateUtil;
import kd.fi.ai.mservice.service.helper.VchTemplateMainData;
import kd.fi.ai.service.SelectTemplteService;
import kd.fi.v2.fah.dao.biz.ExtDataModelHelper;

/**
 * 选择模板服务实现类
 *
 */
public class SelectTemplteServiceImp implements SelectTemplteService {
    @Override
    public List<Object> getSelectSource(String entityname) {
        return new ArrayList<>();
    }

    @Override
    public Map<Object, List<Object>> getSelectSource(String entityname, Collection<Object> ids) {
        return getNewSelectVchtemplate(entityname,ids, true);
    }

    /**
     * Templates with no book type go to booktypeEmptyTmpids; every other template is appended to
     * the list of each of its book types in typeAndTempId.
     */
    private void addTempId(Map<Long, List<Object>> typeAndTempId, Map<Object, List<Object>> selectInfo, VCHTemplate vchTemplate, List<Object> booktypeEmptyTmpids) {
        // 获取账簿类型id
        List<Long> bookTypeIds = vchTemplate.getBookTypeIds();
        // An empty book type list is kept apart so checkTempId can add the template back into
        // "useTemp" after pruning.
        if (bookTypeIds.isEmpty()) {
            booktypeEmptyTmpids.add(vchTemplate.getId());
        } else {
            // 遍历booktypeId
            for (Long bookTypeId : bookTypeIds) {
                if (typeAndTempId.get(bookTypeId) != null) {
                    typeAndTempId.get(bookTypeId).add(vchTemplate.getId());
                } else {
                    typeAndTempId.put(bookTypeId, new ArrayList<>(Collections.singletonList(vchTemplate.getId())));
                }
            }
            // Added once per template, however many book types it has; "useTemp" must already be
            // in the map, which getSelectTemplate puts in before this loop.
            selectInfo.get("useTemp").add(vchTemplate.getId());
        }
    }

    /**
     * 检查模版id。若可选模板个数大于1时，将账簿类型下唯一的模板存到moreType属性中
     *
     * @param typeAndTempId
     * @param selectInfo
     */
    private void checkTempId(Map<Long, List<Object>> typeAndTempId, Map<Object, List<Object>> selectInfo, List<Object> booktypeEmptyTmpids) {
        List<Object> tempIds = new ArrayList<>();
        for (Map.Entry<Long, List<Object>> entry : typeAndTempId.entrySet()) {
            // While any template without a book type exists, every entry is skipped and nothing is
            // pruned. Example: book 1 has [A, B] and book 2 has [C], none without a book type, so
            // tempIds becomes [C] and "useTemp" shrinks from [A, B, C] to [A, B].
            if (entry.getValue().size() > 1 || !booktypeEmptyTmpids.isEmpty()) {
                continue;
            } else {
                // 模板个数为1就取出来记录
                tempIds.addAll(entry.getValue());
            }
        }

        // 去掉账簿类型下唯一的模板，再补入适用所有账簿类型的模板
        selectInfo.get("useTemp").removeAll(tempIds);
        // Checking contains keeps the add idempotent, so a template without a book type appears
        // only once in "useTemp".
        for (Object id : booktypeEmptyTmpids) {
            if (!selectInfo.get("useTemp").contains(id)) {
                selectInfo.get("useTemp").add(id);
            }
        }
        // 选择模板个数偏多
        if (selectInfo.get("useTemp").size() > 1) {
            // "moreType" records the pruned single-per-book-type ids only when a real choice
            // remains; in the example above it becomes [C].
            selectInfo.put("moreType", tempIds);
        }

        // With zero or one candidate there is nothing to choose, so all selection keys are
        // dropped.
        if (selectInfo.get("useTemp").size() == 1 || selectInfo.get("useTemp").isEmpty()) {
            // 只有一个或者为空，不需要选择
            clearSelectInfo(selectInfo);
        }
    }

    /**
     * 清除选择信息
     *
     * @param selectInfo
     */
    public void clearSelectInfo(Map<Object, List<Object>> selectInfo) {
        // Only the selection keys are removed; "AllTempIDS" stays, so callers still see every
        // template found.
        selectInfo.remove("useTemp");
        selectInfo.remove("moreType");
        selectInfo.remove("selectId");
    }

    @Override
    public Set<Object> getAllValidTemplateIds(String entityname, Collection<Object> ids) {
        List<VCHTemplate> vchTemplateList = SelectTemplateUtil.getTemplateToList(entityname, ids);
        // Returns null rather than an empty set when no template matches, so callers must check
        // for null.
        if (vchTemplateList == null || vchTemplateList.isEmpty()) {
            return null;
        }
        return vchTemplateList.stream().map(d -> d.getId()).collect(Collectors.toSet());
    }


    @Override
    public Map<Object, List<Object>> getSelectSource(String entityname, Collection<Object> ids, Boolean ispreview) {
        // The ispreview flag is passed as the selection switch, not read from configuration, and
        // bills are always validated.
        return getSelectTemplate(entityname, ids, ispreview, true);
    }


    /**
     * 获取源单可用的凭证模板，并整理出需要选择的模板信息
     *
     * @param entityname
     * @param ids
     * @return
     */
    private Map<Object, List<Object>> getSelectTemplate(String entityname, Collection<Object> ids, Boolean isselecttemp, Boolean isValidBills) {
        // 根据源单得到凭证模板。
        List<VCHTemplate> vchTemplateList = SelectTemplateUtil.getNewTemplateToList(entityname, ids, isValidBills);

        // "useTemp" holds the candidates, "selectId" holds the bill ids, and "AllTempIDS" holds
        // every template id found, in load order.
        Map<Object, List<Object>> selectInfo = new HashMap<>();
        selectInfo.put("useTemp", new ArrayList<>());
        // A copy, so clearing or changing the map never touches the caller's collection.
        selectInfo.put("selectId", new ArrayList<>(ids));
        // 模板id
        List<Object> allids = new ArrayList<>(vchTemplateList.size());
        selectInfo.put("AllTempIDS", allids);
        // KEY 账簿类型 VALUE 模板id集合
        Map<Long, List<Object>> typeAndTempId = new HashMap<>();
        // 存放适用所有账簿类型模板id集合
        List<Object> booktypeEmptyTmpids = new ArrayList<>(vchTemplateList.size());

        for (VCHTemplate vchTemplate : vchTemplateList) {
            allids.add(vchTemplate.getId());
            addTempId(typeAndTempId, selectInfo, vchTemplate, booktypeEmptyTmpids);
        }
        checkTempId(typeAndTempId, selectInfo, booktypeEmptyTmpids);
        // 不需要选择模板时，清掉选中的模板信息，但是保留AllTempIDS数据
        if (!isselecttemp) {
            // Runs after checkTempId, so pruning still happens, but a disabled selection always
            // ends without "useTemp", "moreType" or "selectId".
            clearSelectInfo(selectInfo);
        }
        return selectInfo;
    }

    @Override
    public Boolean getIsSineleTem(Collection<Object> ids) {
        return isCotainOneToOneTemp(new ArrayList<>(ids));
    }

    private boolean isCotainOneToOneTemp(List<Object> list) {
        // Loads each template's serialized body (fxml) and its localized variants (fxmllang) so
        // the union type can be read after deserializing.
        DynamicObject[] templates = BusinessDataServiceHelper.load("ai_vchtemplate", "name,fxml,fxmllang", new QFilter("id", "in", list).toArray());
        for (DynamicObject vchTemplateinfo : templates) {
            String json = vchTemplateinfo.getString("fxml");
            ILocaleValue<String> langJsons = (ILocaleValue<String>) vchTemplateinfo.get("fxmllang");
            // 反序列化模板
            VCHTemplate vchTemplate = VCHTemplate.deserializeFromString(json, langJsons);
            // 判断当前模板是不是1:1
            if (vchTemplate.getUnionType() == GLVoucherUnionType.Single) {
                // Stops at the first template whose union type is Single; an empty id list or no
                // Single template returns false.
                return true;
            }
        }

        return false;
    }

    @Override
    public Boolean getIsSingleTem(Collection<Object> ids) {
        // Delegates to getIsSineleTem, so both names give the same answer.
        return getIsSineleTem(ids);
    }

    @Override
    public Map<Object, List<Object>> getNewSelectVchtemplate(String entityname, Collection<Object> ids, Boolean isValidBills) {
        List<QFilter> qFilters = new ArrayList<>(2);
        // 业务事件特殊处理：按模型查询配置
        if ("ai_event".equals(entityname)) {
            // Only the first bill id decides the model and bill type for the whole batch, so ids
            // must not be empty.
            ExtDataModelHelper.ModelIdAndBillType modelIdAndBillType = ExtDataModelHelper.queryModelIdAndBillType(ids.iterator().next());
            // A model-based event is configured under ai_eventclass together with its event class
            // id; any other bill type is configured under its own entity.
            if ("ai_event".equals(modelIdAndBillType.getBillType())) {
                //如果是模型的,查eventclass+ai_eventclass单据类型
                qFilters.add(new QFilter("eventclass.id", "=", modelIdAndBillType.getModelId()));
                qFilters.add(new QFilter("billentity", "=", "ai_eventclass"));
            } else {
                //除了模型外的,会返回单据类型查询配置,替换一次
                qFilters.add(new QFilter("billentity", "=", modelIdAndBillType.getBillType()));
                //后续根据这个实体编码进行处理
                entityname = modelIdAndBillType.getBillType();
            }

        } else {
            qFilters.add(new QFilter("billentity", "=", entityname));
        }
        // 查询是一单多模板还是一单一模板
        DynamicObject config = QueryServiceHelper.queryOne("ai_dapconfig", "isselecttemp",
                qFilters.toArray(new QFilter[]{}));
        //默认不配置是一单一模板
        boolean isselecttemp = false;
        // With no config row, selection stays off and the result never carries selection keys.
        if(config != null) {
            isselecttemp = config.getBoolean("isselecttemp");
        }
        return getSelectTemplate(entityname, ids, isselecttemp, isValidBills);
    }

    @Override
    public Map<Object, List<Object>> getNewSelectVchTemplate(String entityName, Collection<Object> billIds, Boolean isValidBills) {
        return getNewSelectVchtemplate(entityName, billIds, isValidBills);
    }

    @Override
    public Map<Object, List<Object>> matchVchTemplateAndBillId(String entityName, Collection<Object> billIds) {
        // Ids are converted through their string form, so each must be a decimal number text;
        // duplicates collapse in the set.
        Set<Long> billIdSet = billIds.stream().map(m -> Long.valueOf(m + "")).collect(Collectors.toSet());
        // Passes null for the bill-validation flag, unlike the selection paths, which pass true or
        // the caller's value.
        List<VCHTemplate> templates = SelectTemplateUtil.getNewTemplateToList(entityName, billIds, null);
        List<VchTemplateMainData> result = templates.stream().map(m -> new VchTemplateMainData(m, billIdSet, entityName)).collect(Collectors.toList());
        result = SelectTemplateUtil.matchTemplate(result, entityName, billIdSet);
        // Maps each template id to its matched source bill ids; Collectors.toMap throws if two
        // matched entries share a template id.
        return result.stream().collect(Collectors.toMap(VchTemplateMainData::getTemId, m -> new ArrayList<>(m.getMatchSourcebillid())));
    }
}
