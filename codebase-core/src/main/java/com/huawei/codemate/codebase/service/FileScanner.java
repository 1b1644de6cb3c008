package com.huawei.codemate.codebase.service;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the files of a project as project-relative paths with "/", leaving out the .git folder,
 * the hidden folder and whatever the .gitignore and .codebaseignore rules ignore.
 */
public class FileScanner {
    private static final Logger log = LoggerFactory.getLogger(FileScanner.class);

    private final Path projectRoot;

    private final Path hiddenPath;

    private final GitIgnoreFilter ignoreFilter;

    public FileScanner(Path projectRoot, String hiddenDir) {
        this.projectRoot = projectRoot;
        this.hiddenPath = projectRoot.resolve(hiddenDir);
        this.ignoreFilter = new GitIgnoreFilter(projectRoot, hiddenDir);
    }

    public List<String> scanAllFiles() {
        return ignoreFilter.filter(walkFiles());
    }

    public List<String> filterFiles(List<String> files) {
        return ignoreFilter.filter(files);
    }

    public List<String> getIgnoreFiles() {
        // This returns exactly the walked paths that scanAllFiles leaves out.
        return walkFiles().stream().filter(ignoreFilter::shouldIgnore).collect(Collectors.toList());
    }

    private List<String> walkFiles() {
        List<String> files = new ArrayList<>();
        try {
            Files.walkFileTree(projectRoot, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // Only these two folders directly under the root are pruned. A nested ".git"
                    // deeper in the tree is still walked and left to the ignore rules.
                    if (dir.equals(projectRoot.resolve(".git")) || dir.equals(hiddenPath)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (attrs.isRegularFile()) {
                        // Paths are made relative and use "/", which is the form the ignore
                        // patterns expect. On Windows, relativize yields "\" separators.
                        files.add(projectRoot.relativize(file).toString().replace('\\', '/'));
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException e) {
                    log.warn("skip unreadable path: {}", file);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // When the walk aborts, the files gathered so far are still sorted and returned.
            log.error("scan files failed: {}", projectRoot, e);
        }
        // A null comparator sorts by natural String order, so the result does not depend on walk
        // order.
        files.sort(null);
        return files;
    }
}
