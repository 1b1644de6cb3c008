/*
 * Keeps per-project indexing state in a directory built from the project path, the hidden dir and
 * ".codebase". It holds three files: a JSON array of index records, a JSON array of baseline info,
 * and a plain-text list of indexed file paths, one per line. The synchronized JSON methods each do
 * a full read-modify-write: load the whole list, replace or filter the entries of one local
 * branch, and write the whole list back, so other branches' records pass through unchanged. The
 * text-file methods instead take a static read-write lock, and an OS file lock while writing. IO
 * failures are mostly logged and turned into empty or null results; clearFailedResult throws
 * IndexException instead.
 */
package com.huawei.codemate.codebase.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.huawei.codemate.codebase.api.model.BaselineInfo;
import com.huawei.codemate.codebase.api.model.IndexException;
import com.huawei.codemate.codebase.api.model.IndexRecord;
import com.intellij.openapi.util.text.StringUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalStorage {
    private static final Logger log = LoggerFactory.getLogger(LocalStorage.class);

    private static final String INDEX_RECORDS_FILE = "index_records.json";
    private static final String BASELINE_INFO_FILE = "baseline_info.json";
    private static final String INDEXED_FILE = "embeddable_files.txt";

    private static final long EXPIRY_DURATION_MS = 7 * 24 * 60 * 60 * 1000L;

    private final String projectPath;
    /**
     * Static, so it is shared by every LocalStorage in the JVM; each method touching the
     * indexed-files text file takes its write lock, even the read-only loadIndexedFiles, so no two
     * of them run at once.
     */
    private static final ReentrantReadWriteLock indexFileLock = new ReentrantReadWriteLock();
    /**
     * Static and shared like indexFileLock, but taken only around the file write in
     * saveBaselineInfo, not around loading.
     */
    private static final ReentrantReadWriteLock baselineFileLock = new ReentrantReadWriteLock();


    private final Path storagePath;
    private final Gson gson;

    /**
     * For projectPath "/p" and hiddenDir ".x" on a Unix separator, storagePath becomes
     * "/p/.x/.codebase"; nothing is created until initialize runs.
     */
    public LocalStorage(String hiddenDir, String projectPath) {
        this.projectPath = projectPath;
        this.storagePath = Paths.get(projectPath, hiddenDir + File.separator + ".codebase");
        this.gson = new GsonBuilder().setPrettyPrinting().create();
    }

    /**
     * createDirectories is a no-op when the directory exists, and each JSON file is seeded with
     * "[]" only when absent, so repeat calls keep existing content. A failure is only logged; the
     * loaders still treat a missing file as an empty list.
     */
    public synchronized void initialize() {
        try {
            Files.createDirectories(storagePath);

            Path indexRecordsPath = storagePath.resolve(INDEX_RECORDS_FILE);
            if (!Files.exists(indexRecordsPath)) {
                Files.write(indexRecordsPath, "[]".getBytes(Charset.forName("utf-8")));
            }

            Path baselineInfoPath = storagePath.resolve(BASELINE_INFO_FILE);
            if (!Files.exists(baselineInfoPath)) {
                Files.write(baselineInfoPath, "[]".getBytes(Charset.forName("utf-8")));
            }
        } catch (IOException e) {
            log.error("init store failed:{}", e);
        }
    }

    /**
     * StringUtils.equals is null-safe, so a null localBranch removes exactly the records whose
     * branch is also null.
     */
    public synchronized void clearTables(String localBranch) {
        try {
            // 仅过滤对应分支索引记录，保留其他分支索引记录
            List<IndexRecord> allRecords = loadAllIndexRecords();
            List<IndexRecord> filteredRecords = allRecords.stream()
                    .filter(record -> !StringUtils.equals(record.getLocalBranch(), localBranch))
                    .collect(Collectors.toList());

            saveIndexRecords(filteredRecords);
            // 注：不删除baselineInfo, 仅覆盖新结果时候覆盖
        } catch (IOException e) {
            log.error("clear tables failed:{}", e);
        }
    }

    /**
     * A null baseline is ignored without touching the file.
     */
    public synchronized void saveBaseline(BaselineInfo baseline) {
        if (Objects.isNull(baseline)) {
            return;
        }
        try {
            List<BaselineInfo> baselineList = loadBaselineInfo();

            // 删除可能存在的同名分支记录，新增保存/更新
            baselineList.removeIf(entity ->
                    Objects.isNull(entity) || StringUtils.equals(baseline.getLocalBranch(), entity.getLocalBranch()));
            // Because any entry with the same branch was removed first, the file holds at most one
            // baseline per branch after a save, and null entries are dropped on the way.
            baselineList.add(baseline);

            saveBaselineInfo(baselineList);
        } catch (IOException e) {
            log.error("save baseline failed:{}", e);
        }
    }

    /**
     * Only successful records of the branch are returned; deleted records are not excluded here.
     * An IO error yields an empty list, which callers cannot tell apart from a branch with no
     * records.
     */
    public synchronized List<IndexRecord> getAllIndexRecords(String localBranch) {
        try {
            List<IndexRecord> allRecords = loadAllIndexRecords();
            return allRecords.stream()
                    .filter(record -> StringUtils.equals(record.getLocalBranch(), localBranch)
                            && record.isIndexSuccess())
                    .collect(Collectors.toList());
        } catch (IOException e) {
            log.error("get all index records failed:{}", e);
            return new ArrayList<>();
        }
    }

    /**
     * Narrower than getAllIndexRecords: a record must be deleted, belong to the branch and be
     * marked successful.
     */
    public synchronized List<IndexRecord> getDeletedIndexRecords(String localBranch) {
        try {
            List<IndexRecord> allRecords = loadAllIndexRecords();
            return allRecords.stream()
                    .filter(record -> record.isDeleted()
                            && StringUtils.equals(record.getLocalBranch(), localBranch)
                            && record.isIndexSuccess()
                    )
                    .collect(Collectors.toList());
        } catch (IOException e) {
            log.error("get deleted index records failed:{}", e);
            return new ArrayList<>();
        }
    }

    /**
     * The passed list is modified in place: every record whose path does not end in ".java" is
     * removed, so the caller sees it shortened.
     */
    public synchronized void batchUpdateIndexRecords(List<IndexRecord> records, String localBranch, boolean isIndexSuccess) {
        try {
            records.removeIf(record -> !record.getFilePath().endsWith(".java"));
            // Duplicates collapse only as far as IndexRecord's equals and hashCode define them.
            HashSet<IndexRecord> indexRecordSet = new HashSet<>(records);
            Set<String> pathStrs = indexRecordSet.stream()
                    .map(indexRecord -> indexRecord.getFilePath())
                    .collect(Collectors.toSet());

            List<IndexRecord> indexRecords = loadAllIndexRecords();
            // Existing branch records for the same paths are replaced only when isIndexSuccess is
            // true. Otherwise the new records are added beside the old ones, so A.java can hold
            // both a successful and a failed record until refreshIndexRecords or clearFailedResult
            // settles it.
            if (isIndexSuccess) {
                indexRecords.removeIf(index ->
                        StringUtils.equals(index.getLocalBranch(), localBranch)
                        && pathStrs.contains(index.getFilePath()));
            }
            indexRecords.addAll(indexRecordSet);

            saveIndexRecords(indexRecords);
        } catch (IOException e) {
            log.error("batch update index records failed:{}", e);
        }
    }

    /**
     * A missing or blank file gives an empty list; null elements in the JSON array are filtered
     * out so callers can dereference every record.
     */
    private List<IndexRecord> loadAllIndexRecords() throws IOException {
        Path path = storagePath.resolve(INDEX_RECORDS_FILE);
        if (!Files.exists(path)) {
            return new ArrayList<>();
        }

        // The bytes are decoded as UTF-8, the charset every save writes.
        String content = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        if (content.trim().isEmpty()) {
            return new ArrayList<>();
        }

        Type listType = new TypeToken<List<IndexRecord>>() {
        }.getType();
        List<IndexRecord> indexRecords = gson.fromJson(content, listType);
        return indexRecords.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Files.write with no options creates or truncates the file, so the whole list replaces the
     * previous content.
     */
    private void saveIndexRecords(List<IndexRecord> records) throws IOException {
        Path path = storagePath.resolve(INDEX_RECORDS_FILE);
        String json = gson.toJson(records);
        Files.write(path, json.getBytes(Charset.forName("utf-8")));
    }

    /**
     * Unlike loadAllIndexRecords, null entries are kept; saveBaseline and
     * getLastestBaselineForLocalBranch each drop them themselves.
     */
    private List<BaselineInfo> loadBaselineInfo() throws IOException {
        Path path = storagePath.resolve(BASELINE_INFO_FILE);
        if (!Files.exists(path)) {
            return new ArrayList<>();
        }

        String content = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        if (content.trim().isEmpty()) {
            return new ArrayList<>();
        }

        Type listType = new TypeToken<List<BaselineInfo>>() {
        }.getType();
        return gson.fromJson(content, listType);
    }

    /**
     * The JSON is built before the lock is taken, so the lock covers only the disk write.
     */
    private void saveBaselineInfo(List<BaselineInfo> baselineList) throws IOException {
        Path path = storagePath.resolve(BASELINE_INFO_FILE);
        String json = gson.toJson(baselineList);

        try {
            baselineFileLock.writeLock().lock();
            Files.write(path, json.getBytes(StandardCharsets.UTF_8));
        } finally {
            baselineFileLock.writeLock().unlock();
        }
    }

    /**
     * Returns the branch's entry with the greatest checkTime, e.g. checkTimes 100 and 250 give the
     * 250 one. saveBaseline normally leaves one entry per branch, but several are tolerated. Null
     * means no entry or a read error.
     */
    public synchronized BaselineInfo getLastestBaselineForLocalBranch(String branchName) {
        try {
            List<BaselineInfo> baselineList = loadBaselineInfo();
            if (baselineList.isEmpty()) {
                return null;
            }

            return baselineList.stream()
                    .filter(baselineInfo -> !Objects.isNull(baselineInfo))
                    .filter(baselineInfo -> branchName.equals(baselineInfo.getLocalBranch()))
                    .max(Comparator.comparingLong(BaselineInfo::getCheckTime))
                    .orElse(null);
        } catch (IOException e) {
            log.error("get last baseline failed:{}", e);
            return null;
        }
    }

    public synchronized void refreshIndexRecords(String localBranch) {
        try {
            List<IndexRecord> indexRecords = loadAllIndexRecords();

            List<IndexRecord> outdatedIndexRecords = indexRecords.stream()
                    .filter(record -> StringUtil.equals(record.getLocalBranch(), localBranch))
                    .collect(Collectors.toList());
            // With no records for the branch the file is left unwritten.
            if (outdatedIndexRecords.isEmpty()) {
                return;
            }

            // Paths that have at least one failed record in this branch.
            Set<String> pathStrs = outdatedIndexRecords.stream()
                    .filter(indexRecord -> !indexRecord.isIndexSuccess())
                    .map(indexRecord -> indexRecord.getFilePath())
                    .collect(Collectors.toSet());
            // Where a path has both records, the older successful one is dropped and the failed
            // one survives. Example: A.java successful plus A.java failed leaves only the failed
            // record, which the loop below then marks successful.
            outdatedIndexRecords.removeIf(indexRecord ->
                    pathStrs.contains(indexRecord.getFilePath()) && indexRecord.isIndexSuccess());

            // Every remaining branch record, failed or not, ends up marked successful.
            for (IndexRecord record : outdatedIndexRecords) {
                record.setIndexSuccess(true);
            }

            // The branch's records are removed and re-added, so they move to the end of the file.
            indexRecords.removeIf(record -> StringUtils.equals(record.getLocalBranch(), localBranch));
            indexRecords.addAll(outdatedIndexRecords);

            saveIndexRecords(indexRecords);
        } catch (IOException e) {
            log.error("refreshIndexRecords failed:{}", e);
        }
    }

    /**
     * Unlike batchUpdateIndexRecords, every existing record of the branch is discarded, not just
     * matching paths; the branch ends up with exactly the given ".java" records. The caller's list
     * is filtered in place.
     */
    public synchronized void batchUpdateDeleteIndexRecords(List<IndexRecord> records, String localBranch) {
        try {
            records.removeIf(record -> !record.getFilePath().endsWith(".java"));
            HashSet<IndexRecord> indexRecordSet = new HashSet<>(records);

            List<IndexRecord> indexRecords = loadAllIndexRecords();
            indexRecords.removeIf(index -> StringUtils.equals(index.getLocalBranch(), localBranch));
            indexRecords.addAll(indexRecordSet);

            saveIndexRecords(indexRecords);
        } catch (IOException e) {
            log.error("batch update index records failed:{}", e);
        }
    }

    /**
     * Keeps only the branch's successful records, so for A.java with a successful and a failed
     * record the older successful one survives. An IOException is rethrown as IndexException
     * rather than logged.
     */
    public synchronized void clearFailedResult(String localBranch) {
        try {
            List<IndexRecord> indexRecords = loadAllIndexRecords();
            List<IndexRecord> indexSuccessRecords = indexRecords.stream()
                    .filter(record -> StringUtils.equals(record.getLocalBranch(), localBranch))
                    .collect(Collectors.toList());
            indexSuccessRecords.removeIf(indexRecord -> !indexRecord.isIndexSuccess());
            indexRecords.removeIf(record -> StringUtils.equals(record.getLocalBranch(), localBranch));
            indexRecords.addAll(indexSuccessRecords);
            saveIndexRecords(indexRecords);
        } catch (IOException e) {
            throw new IndexException(e);
        }
    }

    /**
     * The result is the union of existing lines and the new paths, rewritten as a whole. Line
     * order follows HashSet iteration, not insertion. The read uses readAllLines' default UTF-8,
     * the same charset writeFile writes.
     */
    public void appendIndexedFiles(List<String> indexedFiles) {
        indexFileLock.writeLock().lock();
        try {
            Path path = storagePath.resolve(INDEXED_FILE);
            Set<String> files = new HashSet<>();
            if (Files.exists(path)) {
                files = new HashSet<>(Files.readAllLines(path));
            }
            files.addAll(indexedFiles);
            // The OS-level lock from channel.lock is held only while writing and is released when
            // the channel closes.
            try (FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING);
                 FileLock lock = channel.lock()) {
                writeFile(channel, files);
            }
        } catch (IOException e) {
            log.error("append indexed files failed", e);
        } finally {
            indexFileLock.writeLock().unlock();
        }
    }

    /**
     * Null or empty input returns before any lock is taken; a missing file or a file with no lines
     * is left untouched.
     */
    public void deletePartsIndexedFiles(List<String> deleteFiles) {
        if (CollectionUtils.isEmpty(deleteFiles)) {
            return;
        }
        indexFileLock.writeLock().lock();
        try {
            Path path = storagePath.resolve(INDEXED_FILE);
            if (!Files.exists(path)) {
                return;
            }
            Set<String> files = new HashSet<>(Files.readAllLines(path));
            if (files.isEmpty()) {
                return;
            }
            // Only exact line matches are removed; a path differing by whitespace stays.
            deleteFiles.forEach(files::remove);

            try  (FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING);
                  FileLock lock = channel.lock()) {
                writeFile(channel, files);
            }
        } catch (IOException e) {
            log.error("delete indexed files failed", e);
        } finally {
            indexFileLock.writeLock().unlock();
        }
    }

    /**
     * Each entry is followed by the platform line separator. An empty set leaves the truncated
     * file empty.
     */
    private void writeFile(FileChannel channel, Set<String> dataSet) throws IOException{
        for (String line : dataSet) {
            String formattedLine = line + System.lineSeparator();
            byte[] bytes = formattedLine.getBytes(StandardCharsets.UTF_8);
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            // A single channel write may take only part of the buffer, hence the loop.
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
        }
        // force(true) pushes content and metadata to the storage device before returning.
        channel.force(true);
        log.info("local storage write index file success, data size: {}", dataSet.size());
    }

    /**
     * An empty file is created when absent so the returned path exists. On failure the same path
     * is still returned, though the file may not exist. The write lock is needed because the
     * method may create the file.
     */
    public String getIndexFilePath() {
        indexFileLock.writeLock().lock();
        try {
            Path path = storagePath.resolve(INDEXED_FILE);
            if (Files.exists(path)){
                return path.toAbsolutePath().toString();
            }
            Files.createFile(path);
            return path.toAbsolutePath().toString();
        } catch (IOException e) {
            log.error("load indexed files failed", e);
            return storagePath.resolve(INDEXED_FILE).toAbsolutePath().toString();
        } finally {
            indexFileLock.writeLock().unlock();
        }
    }

    /**
     * Blank or whitespace-only lines are skipped; strip is used only for that test, so kept
     * entries retain their original whitespace.
     */
    public Set<String> loadIndexedFiles() {
        indexFileLock.writeLock().lock();
        try {
            Path path = storagePath.resolve(INDEXED_FILE);
            if (!Files.exists(path)) {
                return new HashSet<>();
            }
            List<String> allFiles = Files.readAllLines(path);
            return allFiles.stream()
                    .filter(file -> StringUtils.isNotEmpty(file.strip()))
                    .collect(Collectors.toSet());
        } catch (IOException e) {
            log.error("load indexed files failed", e);
            return new HashSet<>();
        } finally {
            indexFileLock.writeLock().unlock();
        }
    }

    public void deleteIndexedFiles() {
        indexFileLock.writeLock().lock();
        try {
            Path path = storagePath.resolve(INDEXED_FILE);
            Files.deleteIfExists(path);
        } catch (IOException e) {
            log.error("delete indexed files failed", e);
        } finally {
            indexFileLock.writeLock().unlock();
        }
    }

}
