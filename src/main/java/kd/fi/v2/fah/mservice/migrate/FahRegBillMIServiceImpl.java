/*
 * Runs the shared migration export and import flow with FahRegBillMigrateHelper, which is assigned
 * in the constructor.
 */
package kd.fi.v2.fah.mservice.migrate;

import kd.fi.v2.fah.mservice.migrate.helper.FahRegBillMigrateHelper;

/**
 * 规则表单基础数据迁移 Moption实现类
 *
 */
public class FahRegBillMIServiceImpl extends FahAbstractMIServiceImpl{

    public FahRegBillMIServiceImpl(){
        this.migrateHelper = new FahRegBillMigrateHelper();
    }
}
