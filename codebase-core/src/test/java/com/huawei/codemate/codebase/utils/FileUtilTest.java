package com.huawei.codemate.codebase.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {
    @TempDir
    Path root;

    @Test
    void readLinesTakesAnInclusiveOneBasedRangeClampedToTheFile() throws IOException {
        Files.writeString(root.resolve("A.java"), "one\ntwo\nthree\n");
        String project = root.toString();

        assertEquals("two\nthree", FileUtil.readLines(project, "A.java", 2, 3));
        assertEquals("three", FileUtil.readLines(project, "A.java", 3, 20));
        assertEquals("", FileUtil.readLines(project, "A.java", 4, 5));
        assertEquals("", FileUtil.readLines(project, "A.java", 0, 2));
        assertEquals("", FileUtil.readLines(project, "A.java", 3, 2));
        assertEquals("", FileUtil.readLines(project, "A.java", null, 2));
        assertEquals("", FileUtil.readLines(project, "Missing.java", 1, 2));
    }
}
