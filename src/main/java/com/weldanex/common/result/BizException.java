/*
 * Unchecked business exception carrying an ErrorCode beside its message, so callers can branch on
 * getErrorCode; the three-argument constructor also keeps the underlying cause.
 */
package com.weldanex.common.result;

/**
 * 业务异常（非受检），携带错误码供调用方读取
 */
public class BizException extends RuntimeException {

    private final ErrorCode errorCode;

    public BizException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public BizException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
