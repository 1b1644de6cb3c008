package com.huawei.codemate.codebase.api.model;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * Index information entity
 */
@Data
public class IndexInfo {
    /**
     * Codebase ID
     */
    @SerializedName("codebase_id")
    private String codebaseId;
    
    /**
     * Base Codebase ID
     */
    @SerializedName("base_codebase_id")
    private String baseCodebaseId;
    
    /**
     * Codebase type
     */
    @SerializedName("codebase_type")
    private String codebaseType;
    
    /**
     * Repository ID
     */
    @SerializedName("repo_id")
    private Long repoId;
    
    /**
     * Repository type
     */
    @SerializedName("repo_type")
    private String repoType;
    
    /**
     * Domain ID
     */
    @SerializedName("domain_id")
    private String domainId;
    
    /**
     * User ID
     */
    @SerializedName("user_id")
    private String userId;
    
    /**
     * Index status
     */
    private String status;
    
    /**
     * Branch name
     */
    @SerializedName("branch_name")
    private String branchName;
    
    /**
     * Index Key
     */
    @SerializedName("index_key")
    private String indexKey;
    
    /**
     * Latest indexed commit ID
     */
    @SerializedName("latest_indexed_commit_id")
    private String latestIndexedCommitId;
    
    /**
     * Baseline commit ID
     */
    @SerializedName("baseline_commit_id")
    private String baselineCommitId;
    
    /**
     * Last indexed time
     */
    @SerializedName("indexed_time")
    private Long indexedTime;
    
    /**
     * Last access time
     */
    @SerializedName("last_accessed_time")
    private String lastAccessedTime;
    
    /**
     * Total number of code chunks
     */
    @SerializedName("total_chunks")
    private int totalChunks;
    
    /**
     * Total number of files
     */
    @SerializedName("total_files")
    private int totalFiles;
    
    /**
     * Total size in bytes
     */
    @SerializedName("total_size_bytes")
    private long totalSizeBytes;
    
    /**
     * Index progress
     */
    @SerializedName("progress")
    private int progress;
}
