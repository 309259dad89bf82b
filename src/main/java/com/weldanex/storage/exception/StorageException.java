/*
 * Storage-layer subtype of BizException: both constructors hand the error code, message and
 * optional cause straight to the parent, adding no state.
 */
package com.weldanex.storage.exception;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;

/**
 * 存储异常
 */
public class StorageException extends BizException {

    public StorageException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public StorageException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
