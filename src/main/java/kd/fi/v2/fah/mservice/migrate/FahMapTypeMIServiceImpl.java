/*
 * Runs the shared migration export and import flow with FahMapTypeMigrateHelper, which the
 * constructor assigns.
 */
package kd.fi.v2.fah.mservice.migrate;

import kd.fi.v2.fah.mservice.migrate.helper.FahMapTypeMigrateHelper;

/**
 * 映射类型Moption实现类
 */
public class FahMapTypeMIServiceImpl extends FahAbstractMIServiceImpl{

    public FahMapTypeMIServiceImpl() {
        this.migrateHelper = new FahMapTypeMigrateHelper();
    }
}
