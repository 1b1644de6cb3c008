package com.huawei.codemate.codebase.api.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Files added, modified and deleted since the last snapshot, as project-relative paths.
 */
@Getter
@AllArgsConstructor
public class ChangeResult {
    private final List<String> addedFiles;

    private final List<String> modifiedFiles;

    private final List<String> deletedFiles;

    /**
     * Any list left null makes this call throw a NullPointerException, since each list is read
     * without a null check.
     */
    public boolean hasChanges() {
        return !addedFiles.isEmpty() || !modifiedFiles.isEmpty() || !deletedFiles.isEmpty();
    }
}
