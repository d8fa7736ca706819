/*
 * Runs the shared migration export and import flow with FahMapStructMigrateHelper, which is
 * assigned after the super constructor.
 */
package kd.fi.v2.fah.mservice.migrate;

import kd.fi.v2.fah.mservice.migrate.helper.FahMapStructMigrateHelper;

/**
 * 映射结构服务实现类
 */
public class FahMapStructMIServiceImpl extends FahAbstractMIServiceImpl {

    public FahMapStructMIServiceImpl() {
        super();
        super.migrateHelper = new FahMapStructMigrateHelper();
    }

}
