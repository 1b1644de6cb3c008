package com.huawei.codemate.codebase.api.model;

/**
 * 重试异常
 *
 */
public class RetryException extends IndexException {
    private int retryCount;

    /**
     * Each constructor passes only the message and cause on to IndexException.
     */
    public RetryException(int retryCount, Throwable cause) {
        super(cause);
    }

    public RetryException(int retryCount, String message) {
        super(message);
    }

    public RetryException(int retryCount, String message, Throwable cause) {
        super(message, cause);
    }
}
