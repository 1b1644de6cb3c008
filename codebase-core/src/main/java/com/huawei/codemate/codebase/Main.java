/*
 * Builds a client for the server URL read from configuration, wired to ApiFunctions for both JSON
 * requests and file uploads, then pushes one fixed source file, resolved under the working
 * directory, into a fixed codebase id.
 */
package com.huawei.codemate.codebase;

import com.huawei.codemate.codebase.api.ApiFunctions;
import com.huawei.codemate.codebase.api.BranchTreeApiClient;
import com.huawei.codemate.codebase.utils.ConfigReader;

/**
 * Manual entry point that uploads this client's own source file to the index.
 */
public class Main {
    public static void main(String[] args) throws InterruptedException {
        BranchTreeApiClient branchTreeApiClient=new BranchTreeApiClient(ConfigReader.getString("codebase.server.url"),ApiFunctions::request,ApiFunctions::upload);
        String projectPath= System.getProperty("user.dir");
        System.out.println(projectPath);
        String fileRepoPath="/codebase-core/src/main/java/com/huawei/codemate/codebase/api/BranchTreeApiClient.java";
        // With retries 2, any failure other than a missing codebase id throws RetryException out
        // of main instead of returning, because uploadFileToIndex only gives up quietly once
        // retries is 1 or less.
        branchTreeApiClient.uploadFileToIndex("f90fe77b330146fbad667c5a234227b0",projectPath+fileRepoPath,fileRepoPath,2);
        System.out.println("done");
    }
}
