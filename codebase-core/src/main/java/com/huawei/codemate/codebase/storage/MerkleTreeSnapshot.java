package com.huawei.codemate.codebase.storage;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The file hashes of a project at one moment, saved by MerkleTreePersistence as JSON or as a
 * serialized object.
 */
@Data
@NoArgsConstructor
public class MerkleTreeSnapshot implements Serializable {
    /**
     * Binary snapshots carry this value, so changing it makes existing .dat files fail to load,
     * and load then returns empty.
     */
    private static final long serialVersionUID = 1L;

    private String projectPath;

    private String rootHash;

    private Map<String, String> fileHashes = new HashMap<>();

    /**
     * When the snapshot was made, in milliseconds.
     */
    private long timestamp;

    public MerkleTreeSnapshot(String projectPath, String rootHash, Map<String, String> fileHashes) {
        this.projectPath = projectPath;
        this.rootHash = rootHash;
        // The map passed in is stored as given, not copied.
        this.fileHashes = fileHashes;
        this.timestamp = System.currentTimeMillis();
    }
}
