/*
 * Runs the shared migration export and import flow with FahEvtRuleMigrateHelper, which the
 * constructor assigns.
 */
package kd.fi.v2.fah.mservice.migrate;

import kd.fi.v2.fah.mservice.migrate.helper.FahEvtRuleMigrateHelper;

/**
 * 事件规则 Moption实现类
 *
 */
public class FahEvtRuleMIServiceImpl extends FahAbstractMIServiceImpl{

    public FahEvtRuleMIServiceImpl() {
        this.migrateHelper = new FahEvtRuleMigrateHelper();
    }
}
