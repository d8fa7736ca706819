/*
 * Runs the shared migration export and import flow with FahDvfRefExprMigrateHelper, which is
 * assigned in the constructor.
 */
package kd.fi.v2.fah.mservice.migrate;

import kd.fi.v2.fah.mservice.migrate.helper.FahDvfRefExprMigrateHelper;

/**
 * 内嵌Moption实现类
 *
 */
public class FahDvfRefExprMIServiceImpl extends FahAbstractMIServiceImpl{

    public FahDvfRefExprMIServiceImpl() {
        this.migrateHelper = new FahDvfRefExprMigrateHelper();
    }
}
