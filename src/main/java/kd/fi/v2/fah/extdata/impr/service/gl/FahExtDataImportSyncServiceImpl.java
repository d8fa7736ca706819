/*
 * Wraps the general-ledger import implementation so callers get a FahBaseServiceResult instead of
 * an exception. Each method creates a result tagged with its operation name and hands the call to
 * a new FahExtGLImportServiceImpl. It then copies that call's data and message and marks the
 * result Success or Failed from its success flag. Any exception becomes a Failed result whose
 * message is the exception's message.
 */
package kd.fi.v2.fah.extdata.impr.service.gl;

import java.util.List;
import java.util.Map;

import kd.bos.ext.fi.ai.v2.fah.dto.FahExtDataImportMServiceParam;
import kd.bos.ext.fi.ai.v2.fah.service.common.FahBaseServiceResult;
import kd.bos.ext.fi.ai.v2.fah.service.enums.FahServiceResultStatusEnum;
import kd.fi.v2.fah.extdata.impr.common.dto.RegistrationResultDTO;

/**
 * 登记外部业务单据日志
 */
public class FahExtDataImportSyncServiceImpl implements IFahExtDataImportSyncService {

    /**
     * 登记外部业务单据日志
     * @param param 服务参数
     * @return 分布式处理结果
     */
    @Override
    public FahBaseServiceResult<Boolean> regExtDataImportLog(FahExtDataImportMServiceParam param) {
        FahBaseServiceResult<Boolean> result = new FahBaseServiceResult<>("regExtDataImportLog");
        try {
            // A new implementation instance is created for each call, so no state carries over
            // between calls.
            RegistrationResultDTO<Boolean> registrationResult = new FahExtGLImportServiceImpl().regExtDataImportLog(param);
            // The result data is only the success flag, so a Failed result also carries false.
            result.setResultData(registrationResult.isSuccess());
            result.setMsg(registrationResult.getMessage());
            result.completed(registrationResult.isSuccess() ? FahServiceResultStatusEnum.Success :
                    FahServiceResultStatusEnum.Failed);
        } catch (Exception e) {
            result.setMsg(e.getMessage());
            result.completed(FahServiceResultStatusEnum.Failed);
        }
        return result;
    }

    /**
     * 查询外部业务单据引入状态
     * @param param 服务参数
     * @return 引入状态及对应的数据Id
     */
    @Override
    public FahBaseServiceResult<Map<String, List<Long>>> queryExtDataImportStatus(
            FahExtDataImportMServiceParam param) {
        FahBaseServiceResult<Map<String, List<Long>>> result =
                new FahBaseServiceResult<>("queryExtDataImportStatus");
        try {
            RegistrationResultDTO<Map<String, List<Long>>> registrationResult =
                    new FahExtGLImportServiceImpl().queryExtDataImportStatus(param);
            // The data is copied before success is checked, so whatever the delegate returned
            // reaches the caller even when the status is Failed.
            result.setResultData(registrationResult.getResultData());
            // On success the message is an empty string; on failure it is the text from
            // getAllErrorMessages of the validation result.
            result.setMsg(registrationResult.isSuccess() ? "" :
                    registrationResult.getValidationResult().getAllErrorMessages());
            result.completed(registrationResult.isSuccess() ? FahServiceResultStatusEnum.Success :
                    FahServiceResultStatusEnum.Failed);
        } catch (Exception e) {
            // Exceptions without a message leave the result message null.
            result.setMsg(e.getMessage());
            result.completed(FahServiceResultStatusEnum.Failed);
        }
        return result;
    }
}
