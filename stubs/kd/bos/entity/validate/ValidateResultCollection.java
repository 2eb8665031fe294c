// Stand-in for the host platform: the validation results of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> results = new ArrayList<>();

    public void addValidateError(String operationKey, ValidateResult result) {
        results.add(result);
    }

    public List<ValidationErrorInfo> getAllErrorInfo() {
        List<ValidationErrorInfo> all = new ArrayList<>();
        results.forEach(r -> all.addAll(r.getAllErrorInfo()));
        return all;
    }
}
