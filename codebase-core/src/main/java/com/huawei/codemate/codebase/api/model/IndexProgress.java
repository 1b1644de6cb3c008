package com.huawei.codemate.codebase.api.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 索引构建进度
 *
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IndexProgress {
    /**
     * 仓库ID
     */
    private String codebaseId;

    /**
     * 总文件数
     */
    private int totalFileCount;

    /**
     * 已索引文件数
     */
    private int indexedFileCount;

    /**
     * 失败文件数
     */
    private int failedFileCount;

    /**
     * 索引进度
     */
    private float progress;

    /**
     * 已索引的文件
     */
    private String indexedFile;

    /**
     * 状态
     */
    private String status;

    /**
     * 错误信息
     */
    private String error;
}
