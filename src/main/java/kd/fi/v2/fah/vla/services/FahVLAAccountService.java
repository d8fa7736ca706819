/*
 * Declares the account-ledger operations. They cover registering an external system and
 * registering a ledger under a source system key with table fields and data filters. They also
 * cover changing the ledger's base info, filters or fields, switching it on or off, running an
 * initial sync and other management operations. After registration each call names the ledger by
 * its account key, and each returns a FahVLAServiceResult.
 */
package kd.fi.v2.fah.vla.services;

import java.util.List;

import kd.bos.ext.fi.ai.v2.fah.vla.services.enums.FahVLAOperateTypeEnum;
import kd.bos.ext.fi.ai.v2.fah.vla.services.models.FahVLAExternalSystemInfo;
import kd.bos.ext.fi.ai.v2.fah.vla.services.models.FahVLAServiceResult;
import kd.bos.ext.fi.ai.v2.fah.vla.services.models.FahVlaBaseInfo;
import kd.bos.orm.query.QFilter;

/**
 * 分户账服务：注册外部系统和分户账，修改、启用、同步和管理分户账
 */
public interface FahVLAAccountService {

    FahVLAServiceResult registerVlaExternalSystem(FahVLAExternalSystemInfo externalSystemInfo);

    FahVLAServiceResult registerVlaAccount(String sourceSysKey, FahVlaBaseInfo vlaInfo, List<String> tableFields, QFilter[] qFilters);

    FahVLAServiceResult modifyVlaAccountBaseInfo(String vlaAcctKey, FahVlaBaseInfo vlaInfo);

    /**
     * appendMode chooses whether the given filters are added to the stored ones or replace them.
     */
    FahVLAServiceResult modifyVlaDataFilter(String vlaAcctKey, QFilter[] qFilters, boolean appendMode);

    FahVLAServiceResult modifyVlaTableFields(String vlaAcctKey, List<String> tableFields, int tableFieldsModifyType);

    FahVLAServiceResult updateVlaAccountStatus(String vlaAcctKey, boolean activeAccount);

    FahVLAServiceResult doVlaInitialSync(String vlaAcctKey);

    FahVLAServiceResult manageVlaAccount(String vlaAcctKey, FahVLAOperateTypeEnum operateCode);
}
