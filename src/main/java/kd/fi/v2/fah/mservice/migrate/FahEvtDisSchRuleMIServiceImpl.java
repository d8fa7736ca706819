/*
 * Runs the shared migration export and import flow with FahEvtDisScheRuleMigrateHelper, which is
 * assigned when the object is constructed.
 */
package kd.fi.v2.fah.mservice.migrate;

import kd.fi.v2.fah.mservice.migrate.helper.FahEvtDisScheRuleMigrateHelper;

/**
 * 事件生成方案 Moption实现类
 *
 */
public class FahEvtDisSchRuleMIServiceImpl extends FahAbstractMIServiceImpl{

    public FahEvtDisSchRuleMIServiceImpl() {
        this.migrateHelper = new FahEvtDisScheRuleMigrateHelper();
    }
}
