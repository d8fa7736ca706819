/*
 * Pairs a validation result with payload data; success and message are read from the validation
 * result on each call, not stored.
 */
package kd.fi.v2.fah.extdata.impr.common.dto;

/**
 * 登记结果：校验通过即成功，失败时消息为全部校验错误
 */
public class RegistrationResultDTO<T> {

    private final ValidationResultDTO validationResult;
    private final T resultData;

    public RegistrationResultDTO(ValidationResultDTO validationResult, T resultData) {
        this.validationResult = validationResult;
        this.resultData = resultData;
    }

    public boolean isSuccess() {
        return !validationResult.hasErrors();
    }

    public String getMessage() {
        // With no errors this is an empty string, because the messages are joined with newlines.
        return validationResult.getAllErrorMessages();
    }

    public T getResultData() {
        return resultData;
    }

    public ValidationResultDTO getValidationResult() {
        return validationResult;
    }
}
