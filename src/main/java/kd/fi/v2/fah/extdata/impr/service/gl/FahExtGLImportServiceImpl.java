/*
 * Records and reads the import status of external data rows in t_fah_extdata_importlog on the AI
 * route. Both public methods validate the parameter first; on errors they return those errors with
 * a FALSE or empty payload and do not touch the database. Registration replaces any earlier log
 * row for the same entity number and data id with a fresh imported row. The status query groups
 * the stored data ids by status.
 */
package kd.fi.v2.fah.extdata.impr.service.gl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.ai.v2.fah.dto.FahExtDataImportMServiceParam;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.extdata.impr.common.dto.RegistrationResultDTO;
import kd.fi.v2.fah.extdata.impr.common.dto.ValidationResultDTO;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 外部总账数据引入：登记引入日志（t_fah_extdata_importlog），按数据Id查询引入状态
 */
public class FahExtGLImportServiceImpl {

    /** 已引入 */
    public static final String STATUS_IMPORTED = "imported";

    private static final String TABLE = "t_fah_extdata_importlog";

    public RegistrationResultDTO<Boolean> regExtDataImportLog(FahExtDataImportMServiceParam param) {
        ValidationResultDTO validationResult = validateParam(param);
        if (validationResult.hasErrors()) {
            return new RegistrationResultDTO<>(validationResult, Boolean.FALSE);
        }
        // The LinkedHashSet drops repeated ids but keeps first-seen order, so [7, 7, 9] becomes
        // [7, 9] and needs two generated ids; ids and dataIds must stay aligned by index.
        List<Long> dataIds = new ArrayList<>(new LinkedHashSet<>(param.dataIds));
        long[] ids = DB.genLongIds(TABLE, dataIds.size());
        Date now = new Date();
        List<Object[]> deleteParams = new ArrayList<>(ids.length);
        List<Object[]> insertParams = new ArrayList<>(ids.length);
        for (int i = 0; i < ids.length; i++) {
            deleteParams.add(new Object[]{param.entityNumber, dataIds.get(i)});
            // All rows written in one call share the same import time.
            insertParams.add(new Object[]{ids[i], param.entityNumber, dataIds.get(i), STATUS_IMPORTED, now});
        }
        // 重复登记的数据以最后一次为准
        try (TXHandle tx = TX.required()) {
            // The delete runs before the insert in the same transaction, so a failed insert cannot
            // leave data ids with their old row removed; any RuntimeException marks rollback and
            // is rethrown.
            try {
                DB.executeBatch(FAHCommonConstant.AI, "delete from " + TABLE + " where fentitynumber = ? and fdataid = ?", deleteParams);
                DB.executeBatch(FAHCommonConstant.AI, "insert into " + TABLE
                        + " (fid, fentitynumber, fdataid, fstatus, fimporttime) values (?, ?, ?, ?, ?)", insertParams);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return new RegistrationResultDTO<>(validationResult, Boolean.TRUE);
    }

    public RegistrationResultDTO<Map<String, List<Long>>> queryExtDataImportStatus(FahExtDataImportMServiceParam param) {
        ValidationResultDTO validationResult = validateParam(param);
        if (validationResult.hasErrors()) {
            return new RegistrationResultDTO<>(validationResult, Collections.emptyMap());
        }
        // Parameter order must match the SQL: the entity number for the first placeholder, then
        // one placeholder per data id, duplicates included.
        List<Object> sqlParams = new ArrayList<>(param.dataIds);
        sqlParams.add(0, param.entityNumber);
        String sql = "select fdataid, fstatus from " + TABLE + " where fentitynumber = ? and fdataid in ("
                + String.join(",", Collections.nCopies(param.dataIds.size(), "?")) + ") order by fdataid";
        Map<String, List<Long>> statusDataIds = new HashMap<>();
        try (DataSet dataSet = DB.queryDataSet(getClass().getName(), FAHCommonConstant.AI, sql, sqlParams.toArray())) {
            for (Row row : dataSet) {
                // Rows come ordered by fdataid, so each list is ascending: ids [5, 3], both
                // imported, give {imported=[3, 5]}. Ids with no log row appear in no list.
                statusDataIds.computeIfAbsent(row.getString("fstatus"), k -> new ArrayList<>()).add(row.getLong("fdataid"));
            }
        }
        return new RegistrationResultDTO<>(validationResult, statusDataIds);
    }

    private ValidationResultDTO validateParam(FahExtDataImportMServiceParam param) {
        ValidationResultDTO validationResult = new ValidationResultDTO();
        // A null parameter returns at once with one error; otherwise a blank entity number and
        // missing ids are both reported.
        if (param == null) {
            validationResult.addError(ResManager.loadKDString("引入参数为空。", "FahExtGLImportServiceImpl_1", "fi-ai-mservice"));
            return validationResult;
        }
        if (StringUtils.isBlank(param.entityNumber)) {
            validationResult.addError(ResManager.loadKDString("引入数据的业务单据类型为空。", "FahExtGLImportServiceImpl_2", "fi-ai-mservice"));
        }
        if (param.dataIds == null || param.dataIds.isEmpty()) {
            validationResult.addError(ResManager.loadKDString("引入数据的数据Id为空。", "FahExtGLImportServiceImpl_3", "fi-ai-mservice"));
        }
        return validationResult;
    }
}
