/*
 * Checked exception that carries only a message, for failures while setting up git.
 */
package com.huawei.codemate.codebase.api.model;

public class GitInitException extends Exception {
    public GitInitException(String message) {
        super(message);
    }
}
