/*
 * Holds string error code constants, such as the code for network failures.
 */
package com.huawei.codemate.codebase.api.model;

public class ErrorCodes {
    public static final String ERR_NETWORK_ERROR = "ERR_NETWORK_ERROR";
}
