/*
 * Runs the shared migration export and import flow with FahMergeRuleMigrateHelper, which is
 * assigned in the constructor.
 */
package kd.fi.v2.fah.mservice.migrate;

import kd.fi.v2.fah.mservice.migrate.helper.FahMergeRuleMigrateHelper;

/**
 * 合并规则Moption实现类
 */
public class FahMergeRuleMIServiceImpl extends FahAbstractMIServiceImpl{


    public FahMergeRuleMIServiceImpl() {
        this.migrateHelper = new FahMergeRuleMigrateHelper();
    }
}
