/*
 * Serves a project that has no Git repository. Changes come from comparing the files on disk with
 * a snapshot that ProjectIndexService keeps under hiddenDir, and file content is read straight
 * from disk. Branch and commit queries return fixed values, "no-branch" and empty strings, and the
 * other list queries return empty lists.
 */
package com.huawei.codemate.codebase.git;

import com.huawei.codemate.codebase.CodeIndexManager;
import com.huawei.codemate.codebase.api.model.ChangeType;
import com.huawei.codemate.codebase.service.ProjectIndexService;
import com.huawei.codemate.codebase.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoGitOperation implements Operation {
    private static final Logger log = LoggerFactory.getLogger(NoGitOperation.class);

    private final ProjectIndexService projectIndexService;

    private final String projectPath;


    public NoGitOperation(String projectPath,String hiddenDir) {
        this.projectPath = projectPath;

        projectIndexService = new ProjectIndexService(Path.of(projectPath),hiddenDir);
        // The persisted snapshot, or else the files as they are now, is the baseline of later changes.
        projectIndexService.getAllFiles();
    }
    @Override
    public List<String> getChangedFiles(String commitId, List<String> commitFiles) throws Exception {
        return List.of();
    }

    @Override
    public String getBranch() throws IOException {
        return "no-branch";
    }

    @Override
    public String getCurrentCommitId() {
        return "";
    }

    @Override
    public List<CodeIndexManager.FileChange> getDiffFiles(String baseCommitId) {
        // baseCommitId is ignored and the changes come from ProjectIndexService. The map must hold
        // all three keys with non-null lists, since size() is called on each.
        List<CodeIndexManager.FileChange> diffFiles = new ArrayList<>();
        Map<String, List<String>> changedFiles = projectIndexService.getChangedFiles();
        List<String> addFiles = changedFiles.get("addFiles");
        List<String> modifyFiles = changedFiles.get("modifyFiles");
        List<String> deleteFiles = changedFiles.get("deleteFiles");
        log.info("addFiles: {}, modifyFiles: {}, deleteFiles: {}", addFiles.size(), modifyFiles.size(), deleteFiles.size());

        // Added and modified files are hashed as they are now on disk; deleted files get a null
        // hash.
        addFiles.forEach(
                file -> diffFiles.add(new CodeIndexManager.FileChange(file, ChangeType.ADDED, calculateFileHash(file)))
        );

        modifyFiles.forEach(
                file -> diffFiles.add(new CodeIndexManager.FileChange(file, ChangeType.MODIFIED, calculateFileHash(file)))
        );

        deleteFiles.forEach(
                file -> diffFiles.add(new CodeIndexManager.FileChange(file, ChangeType.DELETED, null))
        );
        // Entries equal by FileChange's equals and hashCode collapse, and the list order is lost.
        return new ArrayList<>(new HashSet<>(diffFiles));
    }

    @Override
    public String getLatestPushedCommitId() {
        return "";
    }

    @Override
    public String getFileContentByCommit(String repoPath, String commitId, String filePath) {
        // commitId is ignored and the file currently on disk under repoPath is read; every failure
        // gives an empty string rather than null.
        if (StringUtils.isEmpty(repoPath) || StringUtils.isEmpty(filePath)) {
            log.info("getFileContentByCommit param is invalid, repoPath: {}, commitId: {}, filePath: {}", repoPath, commitId, filePath);
            return "";
        }
        Path fullPath = Paths.get(repoPath, filePath);
        if (!Files.exists(fullPath)) {
            log.error("File does not exist: {}", filePath);
            return "";
        }

        try {
            // readString decodes UTF-8 and throws on malformed bytes, which the catch turns into
            // an empty string.
            return Files.readString(fullPath);
        } catch (IOException e) {
            log.error("Read file error: {}", filePath, e);
            return "";
        }
    }

    @Override
    public List<String> getFileListByCommit(String commitId) {
        return List.of();
    }

    @Override
    public List<CodeIndexManager.FileChange> getLocalChanges() {
        return List.of();
    }

    private String calculateFileHash(String filePath) {
        return FileUtil.calculateHash(new File(projectPath, filePath));
    }
}
