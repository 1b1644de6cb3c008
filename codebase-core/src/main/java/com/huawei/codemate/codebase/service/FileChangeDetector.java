/*
 * Reports which project files were added, modified or deleted since the last check by comparing
 * path-to-hash maps. The baseline map is loaded from a persisted snapshot when one exists.
 * Otherwise it is built by a full Merkle tree scan of the given paths. It is saved again whenever
 * a check finds changes. One reentrant lock serializes initialize, detectChanges and forceRebuild,
 * and lets the latter two call initialize from inside it.
 */
package com.huawei.codemate.codebase.service;

import com.huawei.codemate.codebase.api.model.ChangeResult;
import com.huawei.codemate.codebase.datastructures.MerkleTree;
import com.huawei.codemate.codebase.storage.MerkleTreePersistence;
import com.huawei.codemate.codebase.storage.MerkleTreeSnapshot;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileChangeDetector {

    private static final Logger log = LoggerFactory.getLogger(FileChangeDetector.class);

    public static final String ADD_FILES = "addFiles";

    public static final String MODIFY_FILES = "modifyFiles";

    public static final String DELETE_FILES = "deleteFiles";

    private final MerkleTree currentTree;

    private final MerkleTreePersistence persistence;

    private final Path projectRoot;

    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Baseline that the next detectChanges compares against; volatile so readers outside the lock,
     * such as saveSnapshotSafely, see the latest map.
     */
    private volatile Map<String, String> previousHashes = new HashMap<>();

    private volatile boolean initialized = false;

    public FileChangeDetector(Path projectRoot,
        MerkleTreePersistence.PersistenceFormat format, String hiddenDir) {
        this.projectRoot = projectRoot;
        this.currentTree = new MerkleTree();
        this.persistence = new MerkleTreePersistence(projectRoot, format, hiddenDir);
    }

    /**
     * Returns true when the baseline came from a snapshot, leaving the tree unbuilt until the
     * first detectChanges. Returns false when it came from a scan of currentFiles, which is saved
     * at once.
     */
    public boolean initialize(final List<String> currentFiles) {
        lock.lock();
        try {
            Optional<MerkleTreeSnapshot> snapshot = loadSnapshotSafely();

            if (snapshot.isPresent()) {
                this.previousHashes = new HashMap<>(snapshot.get().getFileHashes());
                this.initialized = true;
                log.info("Initialized from persisted snapshot with {} files", previousHashes.size());
                return true;
            } else {
                buildTreeSafely(currentFiles);
                this.previousHashes = currentTree.getFileHashes();
                saveSnapshotSafely();
                this.initialized = true;
                log.info("Initialized with full scan, {} files indexed", previousHashes.size());
                return false;
            }
        } finally {
            lock.unlock();
        }
    }

    private Optional<MerkleTreeSnapshot> loadSnapshotSafely() {
        try {
            return persistence.load();
        } catch (Exception e) {
            log.error("Failed to load snapshot, will rebuild", e);
            return Optional.empty();
        }
    }

    /**
     * On a build error the baseline itself is replaced with placeholder hashes for the unfiltered
     * list; currentTree is not reset here.
     */
    private void buildTreeSafely(final List<String> files) {
        try {
            List<String> validFiles = filterValidFiles(files);
            currentTree.build(projectRoot, validFiles);
        } catch (Exception e) {
            log.error("Failed to build merkle tree", e);
            buildFallbackHashes(files);
        }
    }

    private List<String> filterValidFiles(final List<String> files) {
        if (files == null) {
            return Collections.emptyList();
        }

        List<String> valid = new ArrayList<>();
        for (String file : files) {
            if (isValidFilePath(file)) {
                valid.add(normalizeFilePath(file));
            }
        }
        return valid;
    }

    /**
     * Rejects null or empty paths, anything containing .., paths starting with /, and paths
     * holding two backslashes in a row; a single backslash passes and becomes / in
     * normalizeFilePath.
     */
    private boolean isValidFilePath(final String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }

        if (path.contains("..") || path.startsWith("/") || path.contains("\\\\")) {
            log.warn("Invalid file path filtered: {}", path);
            return false;
        }

        return true;
    }

    /**
     * Example: src\main//A.java becomes src/main/A.java, because backslashes turn into slashes and
     * then each run of slashes collapses to one.
     */
    private String normalizeFilePath(final String path) {
        return path.replace('\\', '/').replaceAll("/+", "/");
    }

    private void buildFallbackHashes(final List<String> files) {
        Map<String, String> fallback = new HashMap<>();
        for (String file : files) {
            if (file != null && !file.isEmpty()) {
                fallback.put(file, "fallback_" + file.hashCode() + "_" + System.currentTimeMillis());
            }
        }
        this.previousHashes = fallback;
    }

    /**
     * Builds fresh hashes and diffs them against the baseline. Only when something differs does
     * the baseline move to a copy of them and get saved, so each change is reported once.
     */
    public ChangeResult detectChanges(final List<String> currentFiles) {
        lock.lock();
        try {
            if (!initialized) {
                log.warn("Detector not initialized, initializing now");
                initialize(currentFiles);
            }

            buildTreeSafely(currentFiles);

            Map<String, String> currentHashes = currentTree.getFileHashes();

            ChangeResult result = compareHashes(previousHashes, currentHashes);

            if (result.hasChanges()) {
                this.previousHashes = new HashMap<>(currentHashes);
                saveSnapshotSafely();
            }

            log.info("Detected changes - added: {}, modified: {}, deleted: {}", result.getAddedFiles().size(),
                result.getModifiedFiles().size(), result.getDeletedFiles().size());

            return result;

        } finally {
            lock.unlock();
        }
    }

    /**
     * Example: old {a=1, b=2} and new {b=3, c=4} give added [c], modified [b], deleted [a]. Result
     * order follows map iteration, not the input file order.
     */
    private ChangeResult compareHashes(final Map<String, String> oldHashes, final Map<String, String> newHashes) {
        List<String> added = new ArrayList<>();
        List<String> modified = new ArrayList<>();
        List<String> deleted = new ArrayList<>();

        for (Map.Entry<String, String> entry : newHashes.entrySet()) {
            String path = entry.getKey();
            String newHash = entry.getValue();
            String oldHash = oldHashes.get(path);

            if (oldHash == null) {
                added.add(path);
            } else if (!oldHash.equals(newHash)) {
                modified.add(path);
            }
        }

        for (String path : oldHashes.keySet()) {
            if (!newHashes.containsKey(path)) {
                deleted.add(path);
            }
        }

        return new ChangeResult(added, modified, deleted);
    }

    /**
     * Saves previousHashes with the tree's root hash, or an empty string before any tree root
     * exists. Failures are only logged, so the stored snapshot can lag behind the in-memory
     * baseline.
     */
    public void saveSnapshotSafely() {
        try {
            MerkleTreeSnapshot snapshot = new MerkleTreeSnapshot(projectRoot.toString(),
                currentTree.getRoot() != null ? currentTree.getRoot().getHash() : "", previousHashes);
            persistence.save(snapshot);
        } catch (Exception e) {
            log.error("Failed to save snapshot", e);
        }
    }

    /**
     * Clears the stored and in-memory baselines before reinitializing; with the snapshot gone,
     * initialize normally rebuilds by full scan and saves the result.
     */
    public void forceRebuild(final List<String> currentFiles) {
        lock.lock();
        try {
            persistence.delete();
            previousHashes.clear();
            this.initialized = false;
            initialize(currentFiles);
            log.info("Force rebuild completed with {} files", previousHashes.size());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Also advances the saved baseline through detectChanges, so a repeat call reports only newer
     * changes.
     */
    public Map<String, List<String>> getChangedFiles(final List<String> currentFiles) {
        Map<String, List<String>> changedFiles = new HashMap<>();
        ChangeResult result = detectChanges(currentFiles);

        changedFiles.put(ADD_FILES, result.getAddedFiles());
        changedFiles.put(MODIFY_FILES, result.getModifiedFiles());
        changedFiles.put(DELETE_FILES, result.getDeletedFiles());
        return changedFiles;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public MerkleTreePersistence getPersistence() {
        return persistence;
    }
}
