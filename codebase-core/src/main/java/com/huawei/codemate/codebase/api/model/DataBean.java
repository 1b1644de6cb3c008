/*
 * Pairs a codebase id with a numeric progress value.
 */
package com.huawei.codemate.codebase.api.model;

import lombok.Data;

@Data
public class DataBean {
    private String codebaseId;
    private double progress;
}
