/*
 * Runs the shared migration export and import flow with FahConditionSettingMigrateHelper, which is
 * assigned when the object is constructed.
 */
package kd.fi.v2.fah.mservice.migrate;

import kd.fi.v2.fah.mservice.migrate.helper.FahConditionSettingMigrateHelper;

/**
 * 结构关系条件设置 Moption实现类
 *
 */
public class FahConditionSettingMIServiceImpl extends FahAbstractMIServiceImpl{

    public FahConditionSettingMIServiceImpl() {
        this.migrateHelper = new FahConditionSettingMigrateHelper();
    }
}
