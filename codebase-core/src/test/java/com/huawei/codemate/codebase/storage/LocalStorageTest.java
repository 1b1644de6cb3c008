package com.huawei.codemate.codebase.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.codemate.codebase.api.model.ChangeType;
import com.huawei.codemate.codebase.api.model.IndexRecord;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalStorageTest {
    @TempDir
    Path root;

    @Test
    void updatesFromTwoThreadsKeepEveryRecordAndIndexedFile() {
        LocalStorage storage = new LocalStorage(".codemate", root.toString());
        storage.initialize();
        CompletableFuture<Void> adding = CompletableFuture.runAsync(() -> {
            for (int i = 0; i < 200; i++) {
                IndexRecord record = new IndexRecord();
                record.setFilePath("src/F" + i + ".java");
                record.setLocalBranch("main");
                record.setChangeType(ChangeType.ADDED);
                record.setIndexSuccess(true);
                storage.batchUpdateIndexRecords(new ArrayList<>(List.of(record)), "main", true);
                storage.appendIndexedFiles(List.of("src/F" + i + ".java"));
            }
        });
        while (!adding.isDone()) {
            storage.refreshIndexRecords("main");
            storage.clearFailedResult("main");
            storage.deletePartsIndexedFiles(List.of("src/Gone.java"));
        }
        adding.join();

        assertEquals(200, storage.getAllIndexRecords("main").size());
        assertEquals(200, storage.loadIndexedFiles().size());
    }
}
