package com.huawei.codemate.codebase.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileScannerTest {
    @TempDir
    Path root;

    private void write(String path, String text) throws IOException {
        Files.createDirectories(root.resolve(path).getParent());
        Files.writeString(root.resolve(path), text);
    }

    @Test
    void appliesGitignoreAndCodebaseignoreRules() throws IOException {
        write(".gitignore", "*.log\n!keep.log\nbuild/\n/Root.java\n");
        write(".codemate/.codebaseignore", "gen/**\n");
        for (String file : List.of("a.log", "keep.log", "build/Out.java", "src/build/In.java", "Root.java",
                "src/Root.java", "gen/G.java", "src/Main.java", ".git/config")) {
            write(file, "x");
        }
        FileScanner scanner = new FileScanner(root, ".codemate");

        assertEquals(Set.of(".gitignore", "keep.log", "src/Root.java", "src/Main.java"),
                Set.copyOf(scanner.scanAllFiles()));
        assertEquals(Set.of("a.log", "build/Out.java", "src/build/In.java", "Root.java", "gen/G.java"),
                Set.copyOf(scanner.getIgnoreFiles()));
        assertEquals(List.of("src/Main.java"), scanner.filterFiles(List.of("gen/G.java", "src/Main.java")));
    }
}
