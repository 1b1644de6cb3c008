package com.huawei.codemate.codebase.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.codemate.codebase.storage.MerkleTreePersistence.PersistenceFormat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class ProjectIndexServiceTest {
    @TempDir
    Path root;

    private void write(String path, String text) throws IOException {
        Files.createDirectories(root.resolve(path).getParent());
        Files.writeString(root.resolve(path), text);
    }

    @Test
    void reportsAddedModifiedAndDeletedJavaFilesOfAFolderWithoutGit() throws IOException {
        write("src/A.java", "class A {}");
        write("src/B.java", "class B {}");
        write("notes.txt", "not code");
        ProjectIndexService service = new ProjectIndexService(root, ".codemate");
        assertEquals(Set.of("src/A.java", "src/B.java"), Set.copyOf(service.getAllFiles()));

        write("src/C.java", "class C {}");
        write("src/A.java", "class A { int x; }");
        Files.delete(root.resolve("src/B.java"));
        Map<String, List<String>> changes = service.getChangedFiles();
        assertEquals(List.of("src/C.java"), changes.get(FileChangeDetector.ADD_FILES));
        assertEquals(List.of("src/A.java"), changes.get(FileChangeDetector.MODIFY_FILES));
        assertEquals(List.of("src/B.java"), changes.get(FileChangeDetector.DELETE_FILES));
        assertTrue(service.getChangedFiles().values().stream().allMatch(List::isEmpty));
    }

    @ParameterizedTest
    @EnumSource(PersistenceFormat.class)
    void aSecondServiceStartsFromThePersistedSnapshot(PersistenceFormat format) throws IOException {
        write("src/A.java", "class A {}");
        new ProjectIndexService(root, format, ".codemate").getAllFiles();
        write("src/A.java", "class A { int x; }");

        ProjectIndexService second = new ProjectIndexService(root, format, ".codemate");
        assertEquals(List.of("src/A.java"), second.getChangedFiles().get(FileChangeDetector.MODIFY_FILES));
    }
}
