/*
 * Provides the shared export and import flow for migrating base data through a packet map. Each
 * subclass sets migrateHelper in its constructor, and the helper does the actual data work.
 * exportPacket collects the selected rows' primary keys, has the helper export them, writes a
 * background task log, and returns code 0 with export_url. importPacket passes import_url to the
 * helper and maps the returned status to code 0 or 1. In both methods exceptions are caught,
 * logged, and returned as code 1 with msg.
 */
package kd.fi.v2.fah.mservice.migrate;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.ai.service.migrate.IFahMIService;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.dao.log.BgTaskLogDao;
import kd.fi.v2.fah.log.LogLevelEnum;
import kd.fi.v2.fah.mservice.migrate.helper.IFahMigrateHelper;
import kd.fi.v2.fah.task.status.TaskStatusEnum;
import kd.fi.v2.fah.utils.FahMigrateUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 可下沉基础数据迁移抽象类
 *
 * 子类在构造方法中设置对应的migrateHelper，由其实现具体的导出和导入逻辑
 */
public class FahAbstractMIServiceImpl implements IFahMIService {

    private static final Log logger = LogFactory.getLog(FahAbstractMIServiceImpl.class);

    /**
     * Both methods and their catch blocks call this helper, so a subclass must assign it before
     * either method runs.
     */
    protected IFahMigrateHelper migrateHelper;

    @Override
    public Map<String, Object> exportPacket(Map<String, Object> map) {
        // The cast is outside the try block, so a value of another type throws ClassCastException
        // to the caller.
        List<ListSelectedRow> listSelectedRowList = (List<ListSelectedRow>) map.get("listSelectedRowList");
        Map<String, Object> returnMap = new HashMap<>();
        List<Long> baseDataIds;
        // A missing or empty selection still exports, using an empty ID list.
        if (CollectionUtils.isEmpty(listSelectedRowList)) {
            baseDataIds = Collections.emptyList();
        } else {
            baseDataIds = listSelectedRowList.stream().map(row -> {
                // Each row's primary key must be a Long, otherwise the cast throws
                // ClassCastException.
                return (Long)row.getPrimaryKeyValue();
            }).collect(Collectors.toList());
        }

        try {
            String tempFileUrl = this.migrateHelper.exportData(baseDataIds);
            returnMap.put("code", 0);
            returnMap.put("export_url", tempFileUrl);
            // The helper's success template is filled with the selected row numbers joined by ",
            // "; for example, rows A01 and A02 give "A01, A02".
            String msg = String.format(FahMigrateUtils.getExportSuccessMsg(this.migrateHelper.getBataDataType()), StringUtils.join(listSelectedRowList == null ? new Object[0] : listSelectedRowList.stream().map(ListSelectedRow::getNumber).toArray(), ", "));
            BgTaskLogDao.saveTaskLog(this.migrateHelper.getExportTaskType(), TaskStatusEnum.COMPLETED, Collections.singletonList(new Object[]{LogLevelEnum.Info, TaskStatusEnum.COMPLETED, msg}));
        } catch (Exception e) {
            // KDBizException messages are used as they are; other exceptions are wrapped in the
            // helper's export-exception template.
            String errorMsg = e instanceof KDBizException ? e.getMessage() : String.format(FahMigrateUtils.getExportExceptionMsgPrefix(this.migrateHelper.getBataDataType()), e.getMessage());
            BgTaskLogDao.saveTaskLog(this.migrateHelper.getExportTaskType(), TaskStatusEnum.FAILURE, Collections.singletonList(new Object[]{LogLevelEnum.Error, TaskStatusEnum.FAILURE, errorMsg}));
            // On failure the map holds code 1 and msg, and export_url is absent.
            returnMap.put("code", 1);
            returnMap.put("msg", errorMsg);
            logger.error(errorMsg, e);
        }

        return returnMap;
    }

    @Override
    public Map<String, Object> importPacket(Map<String, Object> map) {
        Map<String, Object> returnMap = new HashMap<>();
        String importUrl = (String) map.get("import_url");
        try {
            PairTuple<TaskStatusEnum, String> importResult = this.migrateHelper.importData(importUrl);
            // Only FAILURE or CANCELLED count as failure and return the helper's message; any
            // other status returns code 0 without msg.
            if (importResult.getKey() == TaskStatusEnum.FAILURE || importResult.getKey() == TaskStatusEnum.CANCELLED) {
                returnMap.put("code", 1);
                returnMap.put("msg", importResult.getValue());
            } else {
                returnMap.put("code", 0);
            }
        } catch (Exception e) {
            // Import uses the same message rule as export but writes no background task log.
            String errorMsg = e instanceof KDBizException ? e.getMessage() : String.format(FahMigrateUtils.getImportExceptionMsgPrefix(this.migrateHelper.getBataDataType()), e.getMessage());
            returnMap.put("code", 1);
            returnMap.put("msg", errorMsg);
            logger.error(errorMsg, e);
        }

        return returnMap;
    }
}
