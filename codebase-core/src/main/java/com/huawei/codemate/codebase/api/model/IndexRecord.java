/*
 * Holds one file's index state: path, hash, branch, change, upload and success flags. Identity is
 * only file path plus change type, so hash sets keep one record per path and change type; hash,
 * times and status are ignored.
 */
package com.huawei.codemate.codebase.api.model;

import lombok.Data;

/**
 * 索引记录，表示一个文件的索引信息
 *
 */
@Data
public class IndexRecord {
    /**
     * 文件路径
     */
    private String filePath;

    /**
     * 文件内容哈希
     */
    private String contentHash;

    /**
     * 文件所在分支
     */
    private String localBranch;

    /**
     * 文件是否已删除
     */
    private boolean deleted;

    /**
     * 文件变化类型
     */
    private ChangeType changeType;

    /**
     * 文件修改时间
     */
    private long modifiedTime;

    /**
     * 文件是否在增量表中
     */
    private boolean inIncrementalTable;

    /**
     * 上传时间
     */
    private Long uploadTime;

    /**
     * 上传状态
     */
    private String uploadStatus;

    /**
     * 上传原因
     */
    private String uploadReason;

    /**
     * 是否索引成功
     */
    private boolean isIndexSuccess;

    /**
     * Lombok keeps these explicit equals and hashCode, so both must compare the same two fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also rejects null, so equals(null) returns false.
        if (!(o instanceof IndexRecord)) {
            return false;
        }
        IndexRecord that = (IndexRecord) o;
        // Null-safe path check: two null paths count as equal.
        if (getFilePath() != null ? 
                !getFilePath().equals(that.getFilePath()) : 
                that.getFilePath() != null) {
            return false;
        }
        return getChangeType() == that.getChangeType();
    }

    @Override
    public int hashCode() {
        int result = getFilePath() != null ? getFilePath().hashCode() : 0;
        // Null fields add 0, so a record with both fields null hashes to 0.
        result = 31 * result + (getChangeType() != null ? getChangeType().hashCode() : 0);
        return result;
    }
}
