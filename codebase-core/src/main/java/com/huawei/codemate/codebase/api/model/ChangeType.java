package com.huawei.codemate.codebase.api.model;

/**
 * 文件变更类型
 */
public enum ChangeType {
    /**
     * Values are matched by name, so renaming one breaks text that holds the old name.
     */
    ADDED,      // 新增
    MODIFIED,   // 修改
    DELETED     // 删除
}
