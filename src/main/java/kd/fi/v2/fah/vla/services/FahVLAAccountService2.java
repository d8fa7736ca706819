/*
 * Extends FahVLAAccountService with registration and table-field changes that take
 * FahVlaTableField objects instead of plain field-name strings; the other parameters match the
 * string-based methods.
 */
package kd.fi.v2.fah.vla.services;

import java.util.List;

import kd.bos.ext.fi.ai.v2.fah.vla.services.models.FahVLAServiceResult;
import kd.bos.ext.fi.ai.v2.fah.vla.services.models.FahVlaBaseInfo;
import kd.bos.ext.fi.ai.v2.fah.vla.services.models.FahVlaTableField;
import kd.bos.orm.query.QFilter;

/**
 * 分户账服务（表字段以 FahVlaTableField 传入）
 */
public interface FahVLAAccountService2 extends FahVLAAccountService {

    FahVLAServiceResult registerVlaAccount2(String sourceSysKey, FahVlaBaseInfo vlaInfo, List<FahVlaTableField> tableFields, QFilter[] qFilters);

    FahVLAServiceResult modifyVlaTableFields2(String vlaAcctKey, List<FahVlaTableField> tableFields, int tableFieldsModifyType);
}
