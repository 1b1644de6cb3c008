/*
 * Saves and loads a single MerkleTreeSnapshot under projectRoot/hiddenDir/.codebase, as Jackson
 * JSON or as a Java-serialized binary. The format is fixed at construction, and save and load both
 * dispatch on it. An instance therefore never reads a snapshot written in the other format, while
 * delete removes both files and exists checks either. Failures are logged and reported as false or
 * an empty Optional, not thrown.
 */
package com.huawei.codemate.codebase.storage;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MerkleTreePersistence {
    private static final Logger log = LoggerFactory.getLogger(MerkleTreePersistence.class);

    private static final String SNAPSHOT_FILE_NAME = "merkle_snapshot.json";

    private static final String SNAPSHOT_BINARY_NAME = "merkle_snapshot.dat";

    private final Path snapshotDir;

    private static final String CODEBASE_DIR = ".codebase";

    /**
     * The only classes a binary snapshot holds; any other class in the file is refused.
     */
    private static final ObjectInputFilter SNAPSHOT_FILTER = ObjectInputFilter.Config.createFilter(
            MerkleTreeSnapshot.class.getName() + ";java.util.HashMap;java.util.Map$Entry;java.lang.String;!*");

    /**
     * INDENT_OUTPUT makes the JSON snapshot pretty-printed.
     */
    private final ObjectMapper objectMapper;

    private final PersistenceFormat format;

    public enum PersistenceFormat {
        JSON,
        BINARY
    }

    /**
     * The directory layout matches LocalStorage's storage path for the same project and hidden
     * dir. The directory is created eagerly; a failure there is only logged, and later saves then
     * return false.
     */
    public MerkleTreePersistence(Path projectRoot, PersistenceFormat format, String hiddenDir) {
        this.snapshotDir = projectRoot.resolve(hiddenDir + File.separator + CODEBASE_DIR);
        this.format = format;
        this.objectMapper = new ObjectMapper();
        this.objectMapper.enable(SerializationFeature.INDENT_OUTPUT);

        ensureSnapshotDirExists();
    }

    private void ensureSnapshotDirExists() {
        try {
            if (!Files.exists(snapshotDir)) {
                Files.createDirectories(snapshotDir);
                log.info("Created snapshot directory: {}", snapshotDir);
            }
        } catch (IOException e) {
            log.error("Failed to create snapshot directory: {}", snapshotDir, e);
        }
    }

    /**
     * Any format other than JSON goes to the binary path.
     */
    public boolean save(MerkleTreeSnapshot snapshot) {
        if (snapshot == null) {
            log.warn("Cannot save null snapshot");
            return false;
        }

        return format == PersistenceFormat.JSON
                ? saveAsJson(snapshot)
                : saveAsBinary(snapshot);
    }

    private boolean saveAsJson(MerkleTreeSnapshot snapshot) {
        Path snapshotFile = snapshotDir.resolve(SNAPSHOT_FILE_NAME);

        try {
            // writeValue replaces the whole file on each save.
            objectMapper.writeValue(snapshotFile.toFile(), snapshot);
            log.info("Saved merkle snapshot to: {} ({} files)",
                    snapshotFile,
                    snapshot.getFileHashes().size());
            return true;
        } catch (IOException e) {
            log.error("Failed to save snapshot as JSON: {}", snapshotFile, e);
            return false;
        }
    }

    /**
     * Files.newOutputStream truncates an existing file. The buffer is flushed on close; an
     * IOException from that close is also caught, so the method then returns false despite the
     * pending true.
     */
    private boolean saveAsBinary(MerkleTreeSnapshot snapshot) {
        Path snapshotFile = snapshotDir.resolve(SNAPSHOT_BINARY_NAME);

        try (ObjectOutputStream oos = new ObjectOutputStream(
                new BufferedOutputStream(Files.newOutputStream(snapshotFile)))) {
            oos.writeObject(snapshot);
            log.info("Saved merkle snapshot (binary) to: {} ({} files)",
                    snapshotFile,
                    snapshot.getFileHashes().size());
            return true;
        } catch (IOException e) {
            log.error("Failed to save snapshot as binary: {}", snapshotFile, e);
            return false;
        }
    }

    public Optional<MerkleTreeSnapshot> load() {
        return format == PersistenceFormat.JSON
                ? loadFromJson()
                : loadFromBinary();
    }

    private Optional<MerkleTreeSnapshot> loadFromJson() {
        Path snapshotFile = snapshotDir.resolve(SNAPSHOT_FILE_NAME);

        if (!Files.exists(snapshotFile)) {
            log.info("No snapshot file found at: {}", snapshotFile);
            return Optional.empty();
        }

        try {
            MerkleTreeSnapshot snapshot = objectMapper.readValue(
                    snapshotFile.toFile(),
                    MerkleTreeSnapshot.class
            );

            // The logged age is the current time minus the snapshot's timestamp, e.g. a timestamp
            // 1500 lower than now logs 1500ms.
            log.info("Loaded merkle snapshot from: {} ({} files, age: {}ms)",
                    snapshotFile,
                    snapshot.getFileHashes().size(),
                    System.currentTimeMillis() - snapshot.getTimestamp());

            return Optional.of(snapshot);
        } catch (IOException e) {
            log.error("Failed to load snapshot from JSON: {}", snapshotFile, e);
            return Optional.empty();
        }
    }

    private Optional<MerkleTreeSnapshot> loadFromBinary() {
        Path snapshotFile = snapshotDir.resolve(SNAPSHOT_BINARY_NAME);

        if (!Files.exists(snapshotFile)) {
            log.info("No binary snapshot file found at: {}", snapshotFile);
            return Optional.empty();
        }

        // Only the snapshot's own classes are deserialized. Another class, or a changed class
        // definition, surfaces as InvalidClassException, which is handled as an IOException and
        // yields an empty result.
        try (ObjectInputStream ois = new ObjectInputStream(
                new BufferedInputStream(Files.newInputStream(snapshotFile)))) {
            ois.setObjectInputFilter(SNAPSHOT_FILTER);
            MerkleTreeSnapshot snapshot = (MerkleTreeSnapshot) ois.readObject();

            log.info("Loaded merkle snapshot (binary) from: {} ({} files)",
                    snapshotFile,
                    snapshot.getFileHashes().size());

            return Optional.of(snapshot);
        } catch (IOException | ClassNotFoundException e) {
            log.error("Failed to load snapshot from binary: {}", snapshotFile, e);
            return Optional.empty();
        }
    }

    /**
     * Returns true if at least one of the two files existed and was deleted. An IOException on the
     * JSON file skips the binary file.
     */
    public boolean delete() {
        Path jsonFile = snapshotDir.resolve(SNAPSHOT_FILE_NAME);
        Path binaryFile = snapshotDir.resolve(SNAPSHOT_BINARY_NAME);

        boolean deleted = false;

        try {
            if (Files.deleteIfExists(jsonFile)) {
                log.info("Deleted JSON snapshot: {}", jsonFile);
                deleted = true;
            }

            if (Files.deleteIfExists(binaryFile)) {
                log.info("Deleted binary snapshot: {}", binaryFile);
                deleted = true;
            }
        } catch (IOException e) {
            log.error("Failed to delete snapshot files", e);
        }

        return deleted;
    }

    /**
     * Static, so the check creates no directory. It is true if either format's file exists,
     * whichever format a caller will load with.
     */
    public static boolean exists(Path projectRoot, String hiddenDir) {
        Path dir = projectRoot.resolve(hiddenDir + File.separator + CODEBASE_DIR);
        return Files.exists(dir.resolve(SNAPSHOT_FILE_NAME)) ||
                Files.exists(dir.resolve(SNAPSHOT_BINARY_NAME));
    }

    public Path getSnapshotDir() {
        return snapshotDir;
    }
}
