package com.huawei.codemate.codebase.datastructures;

import com.huawei.codemate.codebase.storage.MerkleTreeSnapshot;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merkle Tree implementation for file system change detection.
 *
 * <p>This class builds a Merkle Tree from a list of file paths, computing SHA-256
 * hashes for each file and combining them upward to detect any changes in the
 * file system structure.</p>
 *
 * <p>The implementation supports:
 * <ul>
 *   <li>Building a tree from file paths</li>
 *   <li>Computing hashes for files and directories</li>
 *   <li>Creating and restoring snapshots</li>
 * </ul>
 *
 *
 * @see MerkleTreeNode
 * @see MerkleTreeSnapshot
 */
public class MerkleTree {
    private static final Logger log = LoggerFactory.getLogger(MerkleTree.class);

    // 100MB limit for full file hash
    private static final int MAX_FILE_SIZE_FOR_HASH = 100 * 1024 * 1024;

    /**
     * The root node of the Merkle Tree.
     */
    private MerkleTreeNode root;

    /**
     * Map from relative file path to hash for quick lookups.
     */
    private final Map<String, String> fileHashes = new HashMap<>();

    /**
     * Builds the Merkle Tree from a list of file paths.
     *
     * @param rootPath  the root path for computing file hashes
     * @param files     list of relative file paths to include in the tree
     */
    public void build(Path rootPath, List<String> files) {
        // Hashes from an earlier build or restored snapshot are dropped first, so the map reflects
        // only this file list.
        this.fileHashes.clear();

        if (files == null || files.isEmpty()) {
            log.info("No files to build merkle tree");
            // An empty or null list still yields a root directory node, with a null hash, so
            // getRoot never returns null after build.
            this.root = new MerkleTreeNode("", true);
            return;
        }

        // 1. Compute file hashes
        Map<String, String> computedHashes = computeAllFileHashes(rootPath, files);
        this.fileHashes.putAll(computedHashes);

        // 2. Batch build directory structure
        Map<String, MerkleTreeNode> nodeMap = buildDirectoryStructure(files, computedHashes);

        // 3. Compute directory hashes from bottom up
        computeDirectoryHashes(nodeMap);

        // 4. Get root node
        this.root = nodeMap.get("");
        log.info("Built Merkle tree with {} files", fileHashes.size());
    }

    /**
     * Compute hashes for all files.
     *
     * @param rootPath root path for file resolution
     * @param files    list of relative file paths
     * @return map from relative path to file hash
     */
    private Map<String, String> computeAllFileHashes(Path rootPath, List<String> files) {
        Map<String, String> hashes = new HashMap<>();
        for(String relativePath : files) {
            if (relativePath == null || relativePath.isEmpty()) {
                continue;
            }

            try {
                Path fullPath = rootPath.resolve(relativePath);
                if (Files.isRegularFile(fullPath)) {
                    String hash = computeFileHash(fullPath);
                    // Only regular files get an entry; directories and missing paths are skipped,
                    // and later the file-node loop skips them as well.
                    hashes.put(relativePath, hash);
                } else {
                    log.debug("Skipping non-file path: {}", relativePath);
                }
            } catch (Exception e) {
                log.warn("Failed to hash file: {}, using fallback", relativePath, e);
                // Any failure still records an entry, a fallback derived from the path, so the same
                // unreadable file hashes alike on every build.
                hashes.put(relativePath, generateFallbackHash(relativePath));
            }
        }
        return hashes;
    }

    /**
     * Build directory structure and associate file nodes.
     *
     * @param files        list of file paths
     * @param fileHashes   map from path to file hash
     * @return map from path to node
     */
    private Map<String, MerkleTreeNode> buildDirectoryStructure(List<String> files, Map<String, String> fileHashes) {
        Map<String, MerkleTreeNode> nodeMap = new HashMap<>();
        MerkleTreeNode rootNode = new MerkleTreeNode("", true);
        // The root is keyed by the empty string, matching what getParentPath returns for top-level
        // entries, so they link to it.
        nodeMap.put("", rootNode);

        // Collect all parent directories of the files
        Set<String> allDirs = new TreeSet<>();
        for (String filePath : files) {
            if (filePath == null || filePath.isEmpty()) {
                continue;
            }
            collectParentDirs(filePath, allDirs);
        }


        // Create directory nodes in order (shallow first)
        List<String> sortedDirs = new ArrayList<>(allDirs);
        // Parents must exist before children are linked: "a" (depth 1) is created before "a/b"
        // (depth 2), otherwise the parent lookup would miss.
        sortedDirs.sort(Comparator.comparingInt(this::getPathDepth));

        for (String dirPath : sortedDirs) {
            if (!nodeMap.containsKey(dirPath)) {
                MerkleTreeNode dirNode = new MerkleTreeNode(dirPath, true);
                nodeMap.put(dirPath, dirNode);

                // Link to parent
                String parentPath = getParentPath(dirPath);
                MerkleTreeNode parent = nodeMap.get(parentPath);
                if (parent != null) {
                    String dirName = getFileName(dirPath);
                    parent.addChild(dirName, dirNode);
                }
            }
        }

        // Create file nodes
        for (String filePath : files) {
            // Paths absent from the hash map were not regular files, so they get no node; their
            // parent directories were still created above.
            if (filePath == null || filePath.isEmpty() || !fileHashes.containsKey(filePath)) {
                continue;
            }

            MerkleTreeNode fileNode = new MerkleTreeNode(filePath, false);
            fileNode.setHash(fileHashes.get(filePath));
            nodeMap.put(filePath, fileNode);

            // Link to parent
            String parentPath = getParentPath(filePath);
            MerkleTreeNode parent = nodeMap.get(parentPath);
            if (parent != null) {
                String fileName = getFileName(filePath);
                // Children are keyed by last segment only, so a duplicate path in the list
                // replaces the earlier node under the same name.
                parent.addChild(fileName, fileNode);
            }
        }

        return nodeMap;
    }

    /**
     * Collect parent directory paths.
     *
     * @param filePath file path
     * @param dirs     directory set (output)
     */
    private void collectParentDirs(String filePath, Set<String> dirs) {
        String current = getParentPath(filePath);
        // Stops at the empty root: for "a/b/c.txt" this adds "b"'s path "a/b" and then "a".
        while (!current.isEmpty()) {
            dirs.add(current);
            current = getParentPath(current);
        }
    }

    /**
     * Compute directory hashes from bottom up.
     *
     * @param nodeMap all nodes
     */
    private void computeDirectoryHashes(Map<String, MerkleTreeNode> nodeMap) {
        // Get directory nodes sorted by depth descending
        List<MerkleTreeNode> dirNodes = new ArrayList<>();
        for (MerkleTreeNode node : nodeMap.values()) {
            if (node.isDirectory()) {
                dirNodes.add(node);
            }
        }
        // Deepest directories first, so every child directory already has its hash when its parent
        // is combined; the root (depth 0) is last.
        dirNodes.sort((a, b) -> getPathDepth(b.getPath()) - getPathDepth(a.getPath()));

        for (MerkleTreeNode dirNode : dirNodes) {
            List<String> childHashes = new ArrayList<>();
            for (MerkleTreeNode child : dirNode.getChildren().values()) {
                // Skips children without a hash so a null never reaches the digest.
                if (child.getHash() != null) {
                    childHashes.add(getFileName(child.getPath()) + ":" + child.getHash());
                }
            }
            String dirHash = computeCombinedHash(childHashes);
            dirNode.setHash(dirHash);
        }
    }


    /**
     * Compute SHA-256 hash of a file with size limit.
     *
     * @param file file path
     * @return SHA-256 hash string
     */
    private String computeFileHash(Path file) {
        try {
            long fileSize = Files.size(file);

            // Files over 100 MiB (104857600 bytes) are sampled instead of read fully, so a change
            // in their middle can go undetected.
            if (fileSize > MAX_FILE_SIZE_FOR_HASH) {
                log.warn("File too large for full hash ({}MB), using partial hash: {}",
                        fileSize / (1024 * 1024), file);
                return computePartialFileHash(file, fileSize);
            }

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (InputStream is = Files.newInputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    md.update(buffer, 0, read);
                }
            }

            return bytesToHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            log.error("SHA-256 not available", e);
            return generateFallbackHash(file.toString());
        } catch (IOException e) {
            log.warn("IO error reading file: {}", file, e);
            return generateFallbackHash(file.toString());
        }
    }

    /**
     * Compute partial hash with head and tail sampling.
     *
     * @param file file path
     * @param fileSize file size
     * @return partial hash string
     */
    private String computePartialFileHash(Path file, long fileSize) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            int sampleSize = 8192;
            byte[] buffer = new byte[sampleSize];

            // Read first sample
            try (InputStream is = Files.newInputStream(file)) {
                int read = is.read(buffer);
                if (read > 0) {
                    md.update(buffer, 0, read);
                }
            }

            // Include size in hash for detection
            md.update(String.valueOf(fileSize).getBytes());

            // Read last sample (without skipping - use seekable channel)
            try (SeekableByteChannel channel = Files.newByteChannel(file)) {
                // For files shorter than one sample this clamps to 0, but this path is only taken
                // for files over 100 MiB.
                long tailPos = Math.max(0, fileSize - sampleSize);
                channel.position(tailPos);
                ByteBuffer bb = ByteBuffer.wrap(buffer);
                int read = channel.read(bb);
                if (read > 0) {
                    md.update(buffer, 0, read);
                }
            }

            return bytesToHex(md.digest());
        } catch (Exception e) {
            log.warn("Failed to compute partial hash: {}", file, e);
            return generateFallbackHash(file.toString() + fileSize);
        }
    }

    /**
     * Compute combined hash from child hashes.
     *
     * @param hashes list of child hashes
     * @return combined hash
     */
    private String computeCombinedHash(List<String> hashes) {
        if (hashes.isEmpty()) {
            // A directory without hashed children gets a fixed value, so its hash, and every
            // ancestor's, stays the same from build to build.
            return "empty_dir";
        }

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Sorting makes the result independent of child order; each entry carries the child's
            // name, so renaming a file changes the directory hash.
            Collections.sort(hashes);
            for (String hash : hashes) {
                md.update(hash.getBytes());
            }
            return bytesToHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            log.error("SHA-256 not available", e);
            return generateFallbackHash(String.join(",", hashes));
        }
    }

    /**
     * Generate fallback hash for error cases.
     */
    private String generateFallbackHash(String input) {
        // Math.abs of Integer.MIN_VALUE stays negative, so the number part can carry a minus sign.
        return "fallback_" + Math.abs(input.hashCode());
    }

    /**
     * Convert bytes to hex string.
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Get parent path.
     */
    private String getParentPath(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        int idx = path.lastIndexOf('/');
        // A leading slash (index 0) is treated like no slash, so "/x" has the root as parent.
        return idx > 0 ? path.substring(0, idx) : "";
    }

    /**
     * Get file name from path.
     */
    private String getFileName(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        int idx = path.lastIndexOf('/');
        return idx >= 0 ? path.substring(idx + 1) : path;
    }

    /**
     * Get path depth for sorting.
     */
    private int getPathDepth(String path) {
        // Root is depth 0 and each slash adds one: "a" is 1, "a/b/c" is 3.
        if (path == null || path.isEmpty()) {
            return 0;
        }
        int depth = 1;
        for (char c : path.toCharArray()) {
            if (c == '/') {
                depth++;
            }
        }
        return depth;
    }

    /**
     * Restores the file hashes from a snapshot.
     *
     * @param snapshot the MerkleTreeSnapshot containing the saved file hashes
     */
    public void restoreFromSnapshot(MerkleTreeSnapshot snapshot) {
        if (snapshot == null) {
            log.warn("Cannot restore from null snapshot");
            return;
        }
        // Restore file hashes
        this.fileHashes.clear();
        // The root takes the snapshot's root hash, so a later createSnapshot reports it with the
        // restored file hashes.
        this.fileHashes.putAll(snapshot.getFileHashes());
        this.root = new MerkleTreeNode("", true);
        this.root.setHash(snapshot.getRootHash());
        log.info("Restored MerkleTree from snapshot with {} files", fileHashes.size());
    }

    /**
     * Creates a MerkleTreeSnapshot from the current tree state.
     *
     * @param projectPath the project path for the snapshot
     * @return MerkleTreeSnapshot containing the root hash and file hashes
     */
    public MerkleTreeSnapshot createSnapshot(String projectPath) {
        String rootHash = (root != null) ? root.getHash() : "";
        // The live map is passed, not a copy, unlike getFileHashes.
        return new MerkleTreeSnapshot(projectPath, rootHash, this.fileHashes);
    }

    /**
     * Gets all file hashes.
     *
     * @return copy of the map from relative file path to hash
     */
    public Map<String, String> getFileHashes() {
        return new HashMap<>(this.fileHashes);
    }

    /**
     * Gets the root node of the tree.
     *
     * @return the root MerkleTreeNode
     */
    public MerkleTreeNode getRoot() {
        return root;
    }
}
