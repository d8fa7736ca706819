/*
 * Runs the shared migration export and import flow with FahAcctRuleMigrateHelper, which is
 * assigned in the constructor.
 */
package kd.fi.v2.fah.mservice.migrate;

import kd.fi.v2.fah.mservice.migrate.helper.FahAcctRuleMigrateHelper;

/**
 * 会计规则基础数据迁移 Moption实现类
 *
 */
public class FahAcctRuleMIServiceImpl extends FahAbstractMIServiceImpl{

    public FahAcctRuleMIServiceImpl() {
        this.migrateHelper = new FahAcctRuleMigrateHelper();
    }
}
