package com.huawei.codemate.codebase.api.model;

/**
 * Unchecked failure of an index step; RetryException extends it for failures worth retrying.
 */
public class IndexException extends RuntimeException {
    public IndexException(String message) {
        super(message);
    }

    public IndexException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message becomes the cause's toString(), or null when the cause is null.
     */
    public IndexException(Throwable cause) {
        super(cause);
    }
}
