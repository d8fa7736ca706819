/*
 * Binds the shared zip migration handler to the fah_acctrule entity and AcctRuleCfg records, with
 * fixed head and entryentity field lists.
 */
package kd.fi.v2.fah.migration.acctrule;

import kd.fi.v2.fah.migration.zip.BaseDataZipMigrationHandler;
import kd.fi.v2.fah.models.event.acctrule.AcctRuleCfg;

/**
 * 会计规则迁移处理器
 */
public class AcctRuleZipMigrationHandler extends BaseDataZipMigrationHandler<AcctRuleCfg> {

    public AcctRuleZipMigrationHandler() {
        super("fah_acctrule", AcctRuleCfg.class, "name,status,description", "entryentity", "dc,accountfield,amountfield");
    }
}
