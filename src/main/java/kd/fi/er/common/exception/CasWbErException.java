package kd.fi.er.common.exception;

import kd.bos.exception.ErrorCode;

/**
 * 出纳反写异常; unchecked, so that it can leave a write-back and roll its transaction back.
 */
public class CasWbErException extends RuntimeException {

    public CasWbErException(ErrorCode errorCode, Object... args) {
        super(String.format(errorCode.getMessage(), args));
    }
}
