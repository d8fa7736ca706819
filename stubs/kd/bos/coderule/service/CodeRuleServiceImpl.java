// Stand-in of the host platform: the code-rule service over CodeRuleServiceHelper (prefix + sequence).
package kd.bos.coderule.service;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class CodeRuleServiceImpl implements ICodeRuleService {
    @Override
    public CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        return CodeRuleServiceHelper.getCodeRule(entityNumber, dataEntity, orgId);
    }

    @Override
    public String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count) {
        CodeRuleInfo rule = getCodeRule(entityNumber, dataEntity, orgId);
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = CodeRuleServiceHelper.getNumber(rule, dataEntity);
        }
        return numbers;
    }
}
