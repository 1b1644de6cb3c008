package com.huawei.codemate.codebase.api.model;

import lombok.Data;

/**
 * The server's reply envelope; the payload is under "data".
 */
@Data
public class CodebaseResponse<T> {
    private T data;
}
