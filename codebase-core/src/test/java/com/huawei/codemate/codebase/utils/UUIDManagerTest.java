package com.huawei.codemate.codebase.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UUIDManagerTest {
    @TempDir
    Path root;

    @Test
    void keepsOneCodebaseIdPerBranch() throws IOException {
        UUIDManager.setProjectPath(root.toString());
        assertNull(UUIDManager.getCodebaseId("main"));

        assertTrue(UUIDManager.saveUUIDToFile("id-main", "main"));
        assertTrue(UUIDManager.saveUUIDToFile("id-dev", "dev"));

        assertEquals("id-main", UUIDManager.getCodebaseId("main"));
        assertEquals("id-dev", UUIDManager.getCodebaseId("dev"));
        assertNull(UUIDManager.getCodebaseId("other"));
    }
}
