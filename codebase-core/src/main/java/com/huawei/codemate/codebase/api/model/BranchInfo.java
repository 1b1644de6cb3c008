/*
 * Describes a local branch exchanged as JSON through Gson, with its project, candidate baseline
 * commits, latest commit and dates. Lombok generates the other accessors.
 */
package com.huawei.codemate.codebase.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * 本地分支信息
 */
@Getter
@Setter
public class BranchInfo {
    /**
     * git项目id
     */
    private Long projectId;
    /**
     * git分支名
     */
    private String branchName;
    /**
     * git项目名
     */
    private String projectName;
    /**
     * 是否解析
     */
    private boolean parse;

    /**
     * 本地分支
     */
    private String localBranch;

    /**
     * 候选基线提交id
     */
    @SerializedName("baseCommitIds")
    private List<String> commitIds;

    /**
     * 最近一次提交的commit id
     */
    private String lastestCommitId;

    /**
     * 最近一次提交的时间
     */
    private Date lastUpdated;

    /**
     * 基线日期
     */
    private Date baselineDate;

    public String getLocalBranch() {
        return localBranch;
    }

    public void setLocalBranch(String localBranch) {
        this.localBranch = localBranch;
    }

    /**
     * Falls back to the last entry of commitIds when no non-blank latest commit id is set. For
     * commitIds [a, b, c] and a blank lastestCommitId it returns c, and it returns null when
     * commitIds is null or empty.
     */
    public String getLastestCommitId() {
        if (StringUtils.isNoneBlank(lastestCommitId)) {
            return lastestCommitId;
        }
        return commitIds != null && !commitIds.isEmpty() ? commitIds.get(commitIds.size() - 1) : null;
    }

    public void setLastestCommitId(String lastestCommitId) {
        this.lastestCommitId = lastestCommitId;
    }
}
