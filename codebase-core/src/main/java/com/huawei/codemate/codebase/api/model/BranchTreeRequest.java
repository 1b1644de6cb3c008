/*
 * Request naming a git URL and, optionally, a branch.
 */
package com.huawei.codemate.codebase.api.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Getter
@Setter
@Data
public class BranchTreeRequest {
    private String gitUrl;

    private String branchName;

    /**
     * Leaves branchName null when a request uses the URL alone.
     */
    public BranchTreeRequest(String gitUrl) {
        this.gitUrl = gitUrl;
    }
}
