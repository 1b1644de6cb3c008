/*
 * Turns lists of file changes into an upload plan against the index records stored for one local
 * branch. Both public methods load those records keyed by path and decide, per change, whether the
 * file must be deleted, uploaded or left alone. They return the upload requests, the paths to
 * delete and the index records updated to match. compareAndMerge folds base and local changes
 * together first, while processLocalChanges handles local changes alone. Upload decisions compare
 * stored and new content hashes and check that the file still exists under the project path.
 */
package com.huawei.codemate.codebase.service;

import com.huawei.codemate.codebase.CodeIndexManager;
import com.huawei.codemate.codebase.api.model.ChangeType;
import com.huawei.codemate.codebase.api.model.IndexRecord;
import com.huawei.codemate.codebase.storage.LocalStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileComparisonService {

    private static final Logger log = LoggerFactory.getLogger(FileComparisonService.class);

    private final LocalStorage localStorage;

    private String localBranch;

    /**
     * Folder against which stored record paths are resolved when checking that a file still
     * exists.
     */
    private final String projectPath;

    public FileComparisonService(final String localBranch, final LocalStorage localStorage, final String projectPath) {
        this.localBranch = localBranch;
        this.localStorage = localStorage;
        this.projectPath = projectPath;
    }

    /**
     * Base changes go into the map first and local changes second, so a path present in both keeps
     * the local entry. Example: base [A modified h1, B added h2] and local [A modified h3] merge
     * to A with h3 and B with h2. If uploaded, A's reason is local_change and B's is base_change.
     * Output order follows HashMap iteration.
     */
    public CodeIndexManager.FileComparisonResult compareAndMerge(
        final List<CodeIndexManager.FileChange> baseChanges, final List<CodeIndexManager.FileChange> localChanges) {
        List<IndexRecord> existingRecords = localStorage.getAllIndexRecords(this.localBranch);
        // When storage returns several records for one path, the merge function keeps the first,
        // so later duplicates are never looked up or updated.
        Map<String, IndexRecord> recordMap = existingRecords.stream()
            .collect(Collectors.toMap(IndexRecord::getFilePath, r -> r, (existing, replacement) -> existing));

        Map<String, CodeIndexManager.FileChange> mergedChanges = new HashMap<>();
        for (CodeIndexManager.FileChange change : baseChanges) {
            mergedChanges.put(change.getFilePath(), change);
        }

        for (CodeIndexManager.FileChange change : localChanges) {
            mergedChanges.put(change.getFilePath(), change);
        }

        List<FileUploadRequest> filesToUpload = new ArrayList<>();
        List<String> filesToDelete = new ArrayList<>();
        List<IndexRecord> updatedRecords = new ArrayList<>();

        for (Map.Entry<String, CodeIndexManager.FileChange> entry : mergedChanges.entrySet()) {
            String filePath = entry.getKey();
            CodeIndexManager.FileChange change = entry.getValue();
            IndexRecord existingRecord = recordMap.get(filePath);
            // Deletions are queued without consulting shouldUploadFile; the record loses its hash,
            // is marked deleted and gets upload status start.
            if (change.getChangeType() == ChangeType.DELETED) {
                filesToDelete.add(filePath);
                IndexRecord record = createOrUpdateRecord(existingRecord, filePath, null, true);
                record.setUploadStatus("start");
                record.setUploadReason(determineUploadReason(localChanges, filePath));
                record.setChangeType(ChangeType.DELETED);
                updatedRecords.add(record);
            } else {
                // A change that needs no upload adds nothing to any of the three result lists.
                boolean needUpload = shouldUploadFile(existingRecord, change);
                if (needUpload) {
                    FileUploadRequest uploadRequest = new FileUploadRequest(filePath, change.getContentHash(),
                        determineUploadReason(localChanges, filePath), change.getChangeType());
                    filesToUpload.add(uploadRequest);

                    // The record takes the new hash now, before any upload happens, together with
                    // upload status start and this service's branch.
                    IndexRecord record = createOrUpdateRecord(existingRecord, filePath, change.getContentHash(), false);
                    record.setUploadStatus("start");
                    record.setUploadReason(uploadRequest.getReason());
                    record.setLocalBranch(this.localBranch);
                    record.setChangeType(change.getChangeType());
                    updatedRecords.add(record);
                }
            }
        }
        log.info("file result: need upload {} file, need delete {} file", filesToUpload.size(), filesToDelete.size());
        return new CodeIndexManager.FileComparisonResult(filesToUpload, filesToDelete, updatedRecords);
    }

    /**
     * Makes the same decisions as compareAndMerge for local changes only, but every reason is
     * local_change and results keep the input order. A path listed twice is processed twice and,
     * with no stored record, yields two requests.
     */
    public CodeIndexManager.FileComparisonResult processLocalChanges(
        final List<CodeIndexManager.FileChange> localChanges) {
        List<IndexRecord> existingRecords = localStorage.getAllIndexRecords(this.localBranch);
        Map<String, IndexRecord> recordMap = existingRecords.stream()
            .collect(Collectors.toMap(IndexRecord::getFilePath, r -> r, (existing, replacement) -> existing));

        List<FileUploadRequest> filesToUpload = new ArrayList<>();
        List<String> filesToDelete = new ArrayList<>();
        List<IndexRecord> updatedRecords = new ArrayList<>();

        for (CodeIndexManager.FileChange change : localChanges) {
            IndexRecord existingRecord = recordMap.get(change.getFilePath());
            if (change.getChangeType() == ChangeType.DELETED) {
                filesToDelete.add(change.getFilePath());
                IndexRecord record = createOrUpdateRecord(existingRecord, change.getFilePath(), null, true);
                record.setUploadStatus("start");
                record.setUploadReason(determineUploadReason(localChanges, change.getFilePath()));
                record.setChangeType(ChangeType.DELETED);
                updatedRecords.add(record);
            } else if (shouldUploadFile(existingRecord, change)) {
                boolean needUpload = shouldUploadFile(existingRecord, change);
                if (needUpload) {
                    FileUploadRequest uploadRequest = new FileUploadRequest(change.getFilePath(),
                        change.getContentHash(), "local_change", change.getChangeType());
                    filesToUpload.add(uploadRequest);

                    IndexRecord record = createOrUpdateRecord(existingRecord, change.getFilePath(),
                        change.getContentHash(), change.getChangeType() == ChangeType.DELETED);
                    record.setUploadStatus("start");
                    record.setUploadReason("local_change");
                    record.setLocalBranch(this.localBranch);
                    record.setChangeType(change.getChangeType());
                    updatedRecords.add(record);
                }
            }
        }

        return new CodeIndexManager.FileComparisonResult(filesToUpload, filesToDelete, updatedRecords);
    }

    /**
     * Uploads when there is no record or the record is marked deleted; otherwise only when the
     * hash differs. A missing file at the stored path, resolved against the project folder,
     * suppresses the upload.
     */
    private boolean shouldUploadFile(final IndexRecord existingRecord, final CodeIndexManager.FileChange change) {
        if (existingRecord == null) {
            return true;
        }

        if (existingRecord.isDeleted()) {
            return true;
        }

        if (!Files.exists(Path.of(projectPath, existingRecord.getFilePath()))) {
            log.warn("file {} not exist", existingRecord.getFilePath());
            return false;
        }

        // Objects.equals treats two null hashes as equal, so a record and a change that both lack
        // a hash do not trigger an upload.
        return !Objects.equals(existingRecord.getContentHash(), change.getContentHash());
    }

    private String determineUploadReason(final List<CodeIndexManager.FileChange> localChanges, final String filePath) {
        // Scans the whole local list on each call, so a path present in both base and local lists
        // is credited to local_change.
        boolean inLocal = localChanges.stream().anyMatch(c -> c.getFilePath().equals(filePath));

        if (inLocal) {
            return "local_change";
        } else {
            return "base_change";
        }
    }

    private IndexRecord createOrUpdateRecord(final IndexRecord existing, final String filePath,
        final String contentHash, final boolean isDeleted) {
        // An existing record is changed in place, keeping its path, branch and incremental-table
        // flag. Only a new record gets this service's branch and inIncrementalTable set to false.
        if (existing != null) {
            existing.setContentHash(contentHash);
            existing.setDeleted(isDeleted);
            existing.setModifiedTime(System.currentTimeMillis());
            return existing;
        } else {
            IndexRecord record = new IndexRecord();
            record.setFilePath(filePath);
            record.setContentHash(contentHash);
            record.setDeleted(isDeleted);
            record.setModifiedTime(System.currentTimeMillis());
            record.setInIncrementalTable(false);
            record.setLocalBranch(this.localBranch);
            return record;
        }
    }

    /**
     * Describes one file to send, carrying the hash and the reason chosen during comparison.
     */
    public static class FileUploadRequest {
        private final String filePath;

        private final String contentHash;

        private ChangeType changeType;

        private final String reason;

        public FileUploadRequest(final String filePath, final String contentHash, final String reason,
            final ChangeType changeType) {
            this.filePath = filePath;
            this.contentHash = contentHash;
            this.reason = reason;
            this.changeType = changeType;
        }

        public String getFilePath() {
            return filePath;
        }

        public String getContentHash() {
            return contentHash;
        }

        public String getReason() {
            return reason;
        }

        public ChangeType getChangeType() {
            return changeType;
        }

        public void setChangeType(final ChangeType changeType) {
            this.changeType = changeType;
        }

        /**
         * Equality and hashCode use only the file path, so two requests for one path with
         * different hashes, reasons or change types are equal, and a HashSet would keep just one.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof FileUploadRequest)) {
                return false;
            }
            FileUploadRequest that = (FileUploadRequest) o;
            return getFilePath().equals(that.getFilePath());
        }

        @Override
        public int hashCode() {
            return getFilePath().hashCode();
        }
    }
}
