/*
 * Declares the import log service: register data ids as imported, and query their import status
 * grouped by status, each wrapped in a base service result.
 */
package kd.fi.v2.fah.extdata.impr.service.gl;

import java.util.List;
import java.util.Map;

import kd.bos.ext.fi.ai.v2.fah.dto.FahExtDataImportMServiceParam;
import kd.bos.ext.fi.ai.v2.fah.service.common.FahBaseServiceResult;

/**
 * 外部业务数据引入日志服务
 */
public interface IFahExtDataImportSyncService {

    FahBaseServiceResult<Boolean> regExtDataImportLog(FahExtDataImportMServiceParam param);

    FahBaseServiceResult<Map<String, List<Long>>> queryExtDataImportStatus(FahExtDataImportMServiceParam param);
}
