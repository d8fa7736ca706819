/*
 * Runs the shared migration export and import flow with FahBizDimGrpMigrateHelper, which is
 * assigned in the constructor.
 */
package kd.fi.v2.fah.mservice.migrate;

import kd.fi.v2.fah.mservice.migrate.helper.FahBizDimGrpMigrateHelper;

/**
 *  维度数据筛选导出Moption
 *
 */
public class FahBizDimGrpMIServiceImpl extends FahAbstractMIServiceImpl{

    public FahBizDimGrpMIServiceImpl() {
        this.migrateHelper = new FahBizDimGrpMigrateHelper();
    }
}
