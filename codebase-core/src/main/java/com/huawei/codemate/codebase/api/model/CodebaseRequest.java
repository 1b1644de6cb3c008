/*
 * Gson request body that names a domain, a user and a repository branch under snake_case JSON
 * keys.
 */
package com.huawei.codemate.codebase.api.model;

import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
public class CodebaseRequest {
    @SerializedName("domain_id")
    private String domainId;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("repo_type")
    private String repoType;

    @SerializedName("repo_url")
    private String repoUrl;

    @SerializedName("repo_name")
    private String repoName;

    @SerializedName("branch_name")
    private String branchName;

    /**
     * The all-arguments constructor sets this field from its last parameter, so the true
     * initializer gives way to the caller's value. Lombok names the accessors isGit and setGit.
     */
    @SerializedName("is_git")
    private boolean isGit = true;
}
