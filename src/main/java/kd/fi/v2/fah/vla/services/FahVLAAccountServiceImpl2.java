/*
 * Extends FahVLAAccountServiceImpl so every inherited account operation stays available, and adds
 * the two FahVLAAccountService2 entry points. registerVlaAccount2 takes a source system key, base
 * info, table fields and query filters. modifyVlaTableFields2 takes an account key, table fields
 * and a modify-type code.
 */
package kd.fi.v2.fah.vla.services;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.ext.fi.ai.v2.fah.vla.services.models.FahVLAServiceResult;
import kd.bos.ext.fi.ai.v2.fah.vla.services.models.FahVlaBaseInfo;
import kd.bos.ext.fi.ai.v2.fah.vla.services.models.FahVlaTableField;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public class FahVLAAccountServiceImpl2 extends FahVLAAccountServiceImpl implements FahVLAAccountService2 {
    private static final Log logger = LogFactory.getLog(FahVLAAccountServiceImpl2.class);

    @Override
    public FahVLAServiceResult registerVlaAccount2(String sourceSysKey, FahVlaBaseInfo vlaInfo, List<FahVlaTableField> tableFields, QFilter[] qFilters) {
        return registerVlaAccount(sourceSysKey, vlaInfo, toFieldKeys(tableFields), qFilters);
    }

    @Override
    public FahVLAServiceResult modifyVlaTableFields2(String vlaAcctKey, List<FahVlaTableField> tableFields, int tableFieldsModifyType) {
        return modifyVlaTableFields(vlaAcctKey, toFieldKeys(tableFields), tableFieldsModifyType);
    }

    private static List<String> toFieldKeys(List<FahVlaTableField> tableFields) {
        return tableFields == null ? Collections.emptyList() : tableFields.stream().map(field -> field.fieldKey).collect(Collectors.toList());
    }
}
