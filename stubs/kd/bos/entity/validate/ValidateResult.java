/*
 * Stand-in for the platform's validation result: one message.
 */
package kd.bos.entity.validate;

public class ValidateResult {

    private final String message;

    public ValidateResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
