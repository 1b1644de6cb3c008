/*
 * Holds the baseline record of one git project branch in a workspace: project and branch names,
 * the local branch, the latest commit, a parse flag, query, check and index times stored as Long
 * values, and the codebase id. Lombok supplies the accessors and a no-argument constructor.
 * Equality and hashing are written by hand so that two records count as the same baseline by
 * branch name and commit id alone.
 */
package com.huawei.codemate.codebase.api.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Workspace基线信息
 */
@Data
@NoArgsConstructor
public class BaselineInfo {
    /**
     * git项目id
     */
    private Long projectId;
    /**
     * git项目名
     */
    private String projectName;
    /**
     * 是否解析完成
     */
    private boolean parse;
    /**
     * git分支名
     */
    private String branchName;
    /**
     * 本地分支名
     */
    private String localBranch;
    /**
     * 分支最近一次提交id
     */
    private String commitId;
    /**
     * 最后一次查询时间
     */
    private Long lastQueryTime;
    /**
     * 检查时间
     */
    private Long checkTime;
    /**
     * 分支最近一次上报索引时间
     */
    private Long indexedTime;
    /**
     * 代码库id
     */
    private String codebaseId;

    /**
     * Takes every field in declaration order, so callers must keep the order of the three Long
     * time values straight.
     */
    public BaselineInfo(Long projectId, String projectName, boolean parse, String branchName,
        String localBranch, String commitId, Long lastQueryTime, Long checkTime,
        Long indexedTime, String codebaseId) {
        this.projectId = projectId;
        this.projectName = projectName;
        this.parse = parse;
        this.branchName = branchName;
        this.localBranch = localBranch;
        this.commitId = commitId;
        this.lastQueryTime = lastQueryTime;
        this.checkTime = checkTime;
        this.indexedTime = indexedTime;
        this.codebaseId = codebaseId;
    }

    /**
     * Ignores the project, parse flag, times and codebase id, so records from different projects
     * with the same branch and commit compare equal. Two null branch names, or two null commit
     * ids, match each other.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BaselineInfo)) {
            return false;
        }
        BaselineInfo that = (BaselineInfo) o;
        if (this.getBranchName() != null ? !this.getBranchName().equals(that.getBranchName()) :
            that.getBranchName() != null) {
            return false;
        }
        return this.getCommitId() != null ? this.getCommitId().equals(that.getCommitId()) :
            that.getCommitId() == null;
    }

    @Override
    public int hashCode() {
        int result = this.getBranchName() != null ? this.getBranchName().hashCode() : 0;
        // Mixes the same two fields as equals with the usual multiplier of 31 and counts null as
        // 0, so records that are equal always hash alike.
        result = 31 * result + (this.getCommitId() != null ? this.getCommitId().hashCode() : 0);
        return result;
    }
}
