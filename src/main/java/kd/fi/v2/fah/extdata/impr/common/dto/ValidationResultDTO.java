/*
 * Collects error messages in the order they are added; any message makes hasErrors true, and
 * getAllErrorMessages joins them with newlines.
 */
package kd.fi.v2.fah.extdata.impr.common.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * 参数校验结果
 */
public class ValidationResultDTO {

    private final List<String> errorMessages = new ArrayList<>();

    public void addError(String errorMessage) {
        errorMessages.add(errorMessage);
    }

    public boolean hasErrors() {
        return !errorMessages.isEmpty();
    }

    public String getAllErrorMessages() {
        return String.join("\n", errorMessages);
    }
}
