package com.huawei.codemate.codebase.api.model;

/**
 * 重试异常
 *
 */
public class RetryException extends IndexException {
    private int retryCount;

    /**
     * Each constructor keeps the retry count and passes the message and cause on to
     * IndexException.
     */
    public RetryException(int retryCount, Throwable cause) {
        super(cause);
        this.retryCount = retryCount;
    }

    public RetryException(int retryCount, String message) {
        super(message);
        this.retryCount = retryCount;
    }

    public RetryException(int retryCount, String message, Throwable cause) {
        super(message, cause);
        this.retryCount = retryCount;
    }
}
