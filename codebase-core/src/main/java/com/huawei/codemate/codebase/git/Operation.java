/*
 * Common contract for change detection and file reads, implemented over a Git repository by
 * GitOperation and over plain files by NoGitOperation.
 */
package com.huawei.codemate.codebase.git;

import com.huawei.codemate.codebase.CodeIndexManager;

import java.io.IOException;
import java.util.List;

public interface Operation {
    List<String> getChangedFiles(String commitId, List<String> commitFiles) throws Exception;
    String getBranch() throws IOException;
    String getCurrentCommitId();
    /**
     * Implementations may ignore baseCommitId, as NoGitOperation does.
     */
    List<CodeIndexManager.FileChange> getDiffFiles(String baseCommitId);
    String getLatestPushedCommitId();
    String getFileContentByCommit(String repoPath, String commitId, String filePath);
    List<String> getFileListByCommit(String commitId);
    List<CodeIndexManager.FileChange> getLocalChanges();
}
