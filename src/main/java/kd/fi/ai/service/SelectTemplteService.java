/*
 * Contract for choosing templates. It lists the templates selectable for an entity, maps templates
 * to bill lists, gathers the valid template ids for a set of bills, and reports whether a set of
 * template ids is a single template. Both spellings of the single-template check and of
 * getNewSelectVchTemplate are declared side by side, so an implementation must supply each one.
 */
package kd.fi.ai.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 选择凭证模板服务：找出源单可用的凭证模板及各模板匹配的单据。
 */
public interface SelectTemplteService {

    List<Object> getSelectSource(String entityname);

    Map<Object, List<Object>> getSelectSource(String entityname, Collection<Object> ids);

    Map<Object, List<Object>> getSelectSource(String entityname, Collection<Object> ids, Boolean ispreview);

    Set<Object> getAllValidTemplateIds(String entityname, Collection<Object> ids);

    Boolean getIsSineleTem(Collection<Object> templateIds);

    Boolean getIsSingleTem(Collection<Object> templateIds);

    Map<Object, List<Object>> getNewSelectVchtemplate(String entityname, Collection<Object> ids, Boolean isValidBills);

    Map<Object, List<Object>> getNewSelectVchTemplate(String entityName, Collection<Object> billIds, Boolean isValidBills);

    Map<Object, List<Object>> matchVchTemplateAndBillId(String entityName, Collection<Object> billIds);
}
