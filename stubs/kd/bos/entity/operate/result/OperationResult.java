/*
 * Stand-in for the platform's operation result: a success flag and the validation errors.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private boolean success;

    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }
}
