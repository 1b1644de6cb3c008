package com.huawei.codemate.codebase.service;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.huawei.codemate.codebase.api.BranchTreeApiClient;
import com.huawei.codemate.codebase.storage.LocalStorage;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileIndexTaskTest {
    @TempDir
    Path root;

    @Test
    void progressHasNoStatusWhenTheServerSendsNoIndexInfo() {
        BranchTreeApiClient client = new BranchTreeApiClient("http://127.0.0.1/codebase",
                map -> Map.of("success", true, "data", "{\"success\":true}"), map -> Map.of());
        FileIndexTask task = new FileIndexTask("cb", new LocalStorage(".codemate", root.toString()), root.toString(),
                client, progress -> null, "c1", new FileScanner(root, ".codemate"));

        assertNull(task.getIndexProgress("cb").getStatus());
    }
}
