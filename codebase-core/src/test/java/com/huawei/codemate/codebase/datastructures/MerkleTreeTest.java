package com.huawei.codemate.codebase.datastructures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MerkleTreeTest {
    @TempDir
    Path root;

    private String rootHash(List<String> files) {
        MerkleTree tree = new MerkleTree();
        tree.build(root, files);
        return tree.getRoot().getHash();
    }

    @Test
    void theRootHashStaysForAnUnchangedTreeAndChangesWithARename() throws IOException {
        Files.createDirectories(root.resolve("src"));
        Files.writeString(root.resolve("src/A.java"), "class A {}");
        List<String> files = List.of("src/A.java", "gone/B.java");
        String before = rootHash(files);
        assertEquals(before, rootHash(files));

        Files.move(root.resolve("src/A.java"), root.resolve("src/C.java"));
        assertNotEquals(before, rootHash(List.of("src/C.java", "gone/B.java")));
    }
}
