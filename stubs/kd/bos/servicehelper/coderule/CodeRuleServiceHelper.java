// Stand-in of the host platform: code rules live in entity bos_coderule (bizobject = the entity
// numbered, prefix, serial = last sequence used); a number is the rule's prefix + the next sequence.
package kd.bos.servicehelper.coderule;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class CodeRuleServiceHelper {
    private static final DBRoute ROUTE = DBRoute.of("sys");

    /** The rule of the entity, or null when it has none. */
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        try (DataSet ds = DB.queryDataSet("coderule", ROUTE, "select fid, fprefix from t_bos_coderule where fbizobject = ?",
                new Object[]{entityNumber})) {
            for (Row row : ds) {
                return new CodeRuleInfo(row.getLong("fid"), row.getString("fprefix"));
            }
        }
        return null;
    }

    /** The next number of the rule; null without a rule. */
    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        if (codeRule == null) {
            return null;
        }
        try (TXHandle tx = TX.requiresNew()) {
            DB.execute(ROUTE, "update t_bos_coderule set fserial = fserial + 1 where fid = ?", new Object[]{codeRule.getId()});
            try (DataSet ds = DB.queryDataSet("coderule", ROUTE, "select fserial from t_bos_coderule where fid = ?",
                    new Object[]{codeRule.getId()})) {
                for (Row row : ds) {
                    return codeRule.getPrefix() + row.getLong("fserial");
                }
            }
        }
        return null;
    }
}
