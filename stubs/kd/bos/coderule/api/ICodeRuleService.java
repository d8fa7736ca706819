// Stand-in of the host platform: the code-rule service (registered in services.properties).
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId);

    String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count);
}
