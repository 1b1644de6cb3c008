/*
 * Runs code indexing for one local project against a remote codebase service. It asks the server
 * for a pair of index records: a shared full (baseline) index and a per-user diff index. It drives
 * the full index either by uploading one zip of Java files or file by file through FileIndexTask.
 * Once the full index is INDEXED, it indexes only the files that differ from that baseline. The
 * Operation in gitOps, localBranch and the lazily replaced fileIndexTask are shared by most
 * methods. Search hits are post-processed: baseline hits for locally indexed files and personal
 * hits for deleted files are dropped, and hit text is filled from the working tree.
 */
package com.huawei.codemate.codebase;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.huawei.codemate.codebase.api.BranchTreeApiClient;
import com.huawei.codemate.codebase.api.model.BaselineInfo;
import com.huawei.codemate.codebase.api.model.ChangeType;
import com.huawei.codemate.codebase.api.model.CodebaseData;
import com.huawei.codemate.codebase.api.model.CodebaseRequest;
import com.huawei.codemate.codebase.api.model.CodebaseResponse;
import com.huawei.codemate.codebase.api.model.GitInitException;
import com.huawei.codemate.codebase.api.model.IndexException;
import com.huawei.codemate.codebase.api.model.IndexInfo;
import com.huawei.codemate.codebase.api.model.IndexProgress;
import com.huawei.codemate.codebase.api.model.IndexRecord;
import com.huawei.codemate.codebase.git.GitOperation;
import com.huawei.codemate.codebase.git.NoGitOperation;
import com.huawei.codemate.codebase.git.Operation;
import com.huawei.codemate.codebase.service.FileComparisonService;
import com.huawei.codemate.codebase.service.FileComparisonService.FileUploadRequest;
import com.huawei.codemate.codebase.service.FileIndexTask;
import com.huawei.codemate.codebase.service.FileScanner;
import com.huawei.codemate.codebase.service.IndexService;
import com.huawei.codemate.codebase.storage.LocalStorage;
import com.huawei.codemate.codebase.utils.FileUtil;
import com.huawei.codemate.codebase.utils.UUIDManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every server call goes through apiClient, every local record goes through localStorage, and
 * every git query goes through gitOps. Index runs are executed on the static bizExecutor rather
 * than on the caller's thread.
 */
public class CodeIndexManager implements CodeBaseInterface {
    private final static Logger log = LoggerFactory.getLogger(CodeIndexManager.class);
    private final BranchTreeApiClient apiClient;
    private final LocalStorage localStorage;
    private final IndexService indexService;
    private final FileComparisonService comparisonService;
    /**
     * Worker bound to one codebase id at a time. Several methods build a new one when its
     * getCurrentCodebaseId differs from the id they need, and deleteIndexing sets it back to null
     * so the next use starts fresh.
     */
    private FileIndexTask fileIndexTask;

    private FileScanner fileScanner;
    /**
     * Threshold on the number of code files: 50000 is still within the limit, and 50001 makes
     * isProjectOverLimit return true. Only automatic runs are refused over the limit; manual runs
     * still proceed.
     */
    public static final int PROJECT_FILE_LIMIT = 50000;
    /**
     * Used when the server sends no positive per-upload limit. executeFullIndex compares the
     * code-file count against uploadFilesLimit to choose between a single zip upload and indexing
     * file by file.
     */
    public static final int DEFAULT_FILE_SINGLE_UPLOAD_LIMIT = 10000;
    /**
     * Filled once by the first isProjectOverLimit call, which the constructor makes, and not
     * recounted afterwards. executeFullIndex does not use it and counts files again itself.
     */
    private Integer projectFileCount;
    private Function<IndexProgress, Void> progressCallback;
    private final String projectPath;
    private static final String BRANCH_SUFFIX = "_BASEc9b59d1d-9e4a-490c-b8fc-99f2de61ecf9";
    private final String gitUrl;
    private String localBranch;
    private final String domainId;
    private final String userId;
    private final String repoType;
    private final String repoName;
    /**
     * True only when GitOperation could be built. It is sent to the server in every
     * CodebaseRequest.
     */
    private boolean isGit;
    /**
     * Either GitOperation or, for a folder that is not a git repository, NoGitOperation. Commit
     * ids, branch, diffs and file contents all come from here.
     */
    private Operation gitOps;
    private final long repoId;
    /**
     * Overwritten by updateFileLimit on every getOrCreateCodebasePair call, so the most recent
     * server answer decides the full-index strategy.
     */
    private int uploadFilesLimit = DEFAULT_FILE_SINGLE_UPLOAD_LIMIT;

    private static final Set<String> RUNNING_STATUS = Set.of("INDEXING");
    private static final Set<String> NOT_RUN_STATUS = Set.of("INIT", "INDEXED", "FAILED", "EXPIRED", "PAUSE");
    /**
     * Static, so its 20 threads are shared by every instance. Index runs beyond 20 at once, across
     * all projects, wait in the pool's queue.
     */
    private static final ExecutorService bizExecutor = Executors.newFixedThreadPool(20);

    /**
     * Outcome that executeIndexManagement completes its future with. success is false for an
     * over-limit auto run, an IndexException (its message is passed on) or any other exception
     * ("Execution failed: " plus the cause).
     */
    public static class IndexResult {
        private final boolean success;
        private final String message;

        public IndexResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Produced by comparisonService and read by indexService and waitDiffIndexExecuteComplete.
     * filesToUpload is split by change type into added and modified files, and filesToDelete
     * becomes the delete set of the diff run.
     */
    public static class FileComparisonResult {
        private final List<FileUploadRequest> filesToUpload;
        private final List<String> filesToDelete;
        private final List<IndexRecord> updatedRecords;

        public FileComparisonResult(List<FileUploadRequest> filesToUpload,
                                    List<String> filesToDelete,
                                    List<IndexRecord> updatedRecords) {
            this.filesToUpload = filesToUpload;
            this.filesToDelete = filesToDelete;
            this.updatedRecords = updatedRecords;
        }

        public List<FileUploadRequest> getFilesToUpload() {
            return filesToUpload;
        }

        public List<String> getFilesToDelete() {
            return filesToDelete;
        }

        public List<IndexRecord> getUpdatedRecords() {
            return updatedRecords;
        }
    }

    /**
     * One changed file as reported by gitOps. Identity rests on the path alone.
     */
    public static class FileChange {
        private final String filePath;
        private final ChangeType changeType;
        private final String contentHash;

        public FileChange(String filePath, ChangeType changeType, String contentHash) {
            this.filePath = filePath;
            this.changeType = changeType;
            this.contentHash = contentHash;
        }

        public String getFilePath() {
            return filePath;
        }

        public ChangeType getChangeType() {
            return changeType;
        }

        public String getContentHash() {
            return contentHash;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof FileChange))
                return false;
            FileChange that = (FileChange) o;
            // changeType and contentHash take no part. For example, an ADDED and a MODIFIED entry
            // for src/A.java compare equal, so a HashSet keeps only the first one added.
            return getFilePath() != null ? getFilePath().equals(that.getFilePath()) : that.getFilePath() == null;
        }

        @Override
        public int hashCode() {
            return getFilePath() != null ? getFilePath().hashCode() : 0;
        }
    }

    /**
     * Constructor
     *
     * @param projectPath Local project path
     * @param repoId Codehub repo ID
     * @param gitUrl Codehub repo URL
     * @param codebaseGroupUrl Codebase service group URL
     * @param domainId User domain ID
     * @param userId User ID
     * @param repoType Repo type, codehub, github, gitee, etc.
     * @param repoName Repo name
     * @param hiddenDir Hidden dir storing plugin data, like .codebase
     * @param apiFunction API function to access server
     * @param apiUploadFunction API function to upload file
     * @param progressCallback Progress callback to show the progress
     */
    public CodeIndexManager(String projectPath, long repoId, String gitUrl,
                            String codebaseGroupUrl, String domainId, String userId, String repoType, String repoName,
                            String hiddenDir, Function<Map<String, Object>, Map<String, Object>> apiFunction,
                            Function<Map<String, Object>, Map<String, Object>> apiUploadFunction,
                            Function<IndexProgress, Void> progressCallback) {
        this.domainId = domainId;
        this.userId = userId;
        this.repoType = repoType;
        this.repoName = repoName;
        this.projectPath = projectPath;
        this.repoId = repoId;
        this.gitUrl = gitUrl;

        // The two caller-supplied functions perform the actual requests and uploads; this client
        // only builds and reads their maps.
        this.apiClient = new BranchTreeApiClient(codebaseGroupUrl, apiFunction, apiUploadFunction);
        this.localStorage = new LocalStorage(hiddenDir, projectPath);
        this.indexService = new IndexService(localStorage, projectPath);
        // Static call made before any codebase id is saved or read by branch in UUIDManager.
        UUIDManager.setProjectPath(projectPath);
        this.fileIndexTask = null;
        this.fileScanner = new FileScanner(Path.of(projectPath), hiddenDir);
        this.progressCallback = progressCallback;
        // Must run before comparisonService is built, because it sets localBranch, which
        // FileComparisonService receives. If reading the branch fails, null is passed on.
        initGitOperation(projectPath, hiddenDir);
        this.comparisonService = new FileComparisonService(localBranch, localStorage, projectPath);

        localStorage.initialize();
        // Called for its side effect of caching projectFileCount; the boolean is ignored. This
        // means construction scans the whole project once.
        isProjectOverLimit();
    }

    /**
     * GitInitException selects the non-git fallback. The branch is then read from whichever
     * Operation was chosen.
     */
    private void initGitOperation(String projectPath, String hiddenDir) {
        try {
            gitOps = new GitOperation(projectPath);
            isGit = true;
        } catch (GitInitException e) {
            // not git repo, init noGitOperation
            gitOps = new NoGitOperation(projectPath, hiddenDir);
            isGit = false;
        }

        try {
            localBranch = gitOps.getBranch();
        } catch (IOException e) {
            log.error("init index manage error", e);
        }
    }

    public boolean removeCodebaseData(String userId) throws IOException {
        // getOrCreateCodebasePair stores the diff index id under localBranch, so this normally
        // deletes the personal (diff) parse task for the given user.
        String codebaseId = UUIDManager.getCodebaseId(localBranch);
        log.info("delete codebaseData,codebaseId:{}", codebaseId);
        return apiClient.deleteParseTask(codebaseId, userId);
    }

    @Override
    public List<Long> getLastIndexStartTime(String userId) {
        List<IndexInfo> list = new ArrayList<>();
        Pair<IndexInfo, IndexInfo> pair = getOrCreateCodebasePair();
        list.add(pair.getLeft());
        list.add(pair.getRight());
        log.info("getLastIndexStartTime:{}", pair);
        return list.stream().map(IndexInfo::getIndexedTime).collect(Collectors.toList());
    }

    /**
     * Builds the request from the fields set in the constructor and throws IndexException when the
     * server returns no data. As a side effect it refreshes uploadFilesLimit. With exactly one
     * full index that one is used; any other count, including zero, lets indexService pick the
     * nearest full index from git history. The diff index is then tied to the chosen full index:
     * its base codebase id and baseline commit are set to the full index's id and latest indexed
     * commit. Failing to persist the diff id is only logged.
     */
    private Pair<IndexInfo, IndexInfo> getOrCreateCodebasePair() {
        IndexInfo fullIndex = null;
        IndexInfo diffIndex = null;
        CodebaseRequest codebaseRequest = new CodebaseRequest(domainId, userId, repoType, gitUrl, repoName,
                localBranch, isGit);
        CodebaseResponse<CodebaseData> codebaseResponse = apiClient.getCodebaseId(codebaseRequest);
        CodebaseData data = codebaseResponse.getData();
        if (Objects.isNull(data)) {
            throw new IndexException("query codebase failed");
        }
        updateFileLimit(data.getUploadFileLimit());
        diffIndex = data.getDiffIndexInfo();
        List<IndexInfo> fullIndexInfos = data.getFullIndexList();
        if (fullIndexInfos.size() == 1) {
            fullIndex = data.getFullIndexList().get(0);
        } else {
            fullIndex = indexService.findNearestFullIndex(fullIndexInfos, gitOps);
        }
        diffIndex.setBaseCodebaseId(fullIndex.getCodebaseId());
        diffIndex.setBaselineCommitId(fullIndex.getLatestIndexedCommitId());
        try {
            UUIDManager.saveUUIDToFile(diffIndex.getCodebaseId(), localBranch);
        } catch (IOException e) {
            log.error("save codebaseId failed", e);
        }
        log.info("get diffIndex:{}, fullIndex:{}", diffIndex.getCodebaseId(), fullIndex.getCodebaseId());
        return Pair.of(fullIndex, diffIndex);
    }

    /**
     * Example: null or 0 gives 10000, -5 gives 10000, and 2000 stays 2000.
     */
    private void updateFileLimit(Integer uploadFilesLimit) {
        log.info("updateFileLimit: {}", uploadFilesLimit);
        if (Objects.isNull(uploadFilesLimit) || uploadFilesLimit <= 0) {
            this.uploadFilesLimit = DEFAULT_FILE_SINGLE_UPLOAD_LIMIT;
        } else {
            this.uploadFilesLimit = uploadFilesLimit;
        }
    }

    @Override
    public List<String> getOrCreateCodebaseId(String userId) {
        List<String> ids = new ArrayList<>();
        Pair<IndexInfo, IndexInfo> pair = getOrCreateCodebasePair();
        ids.add(pair.getLeft().getCodebaseId());
        ids.add(pair.getRight().getCodebaseId());
        log.info("getOrCreateCodebaseId:{}", ids);
        return ids;
    }

    /**
     * The count is taken at most once per instance; later calls reuse the cached value even if
     * files were added since.
     */
    public boolean isProjectOverLimit() {
        if (projectFileCount == null) {
            projectFileCount = getProjectFileCount();
        }
        log.info("project file count {}", projectFileCount);
        if (projectFileCount > CodeIndexManager.PROJECT_FILE_LIMIT) {
            log.error("project file count {} over limit {}", projectFileCount,
                    CodeIndexManager.PROJECT_FILE_LIMIT);
            return true;
        }
        return false;
    }

    @Override
    public int getProjectFileCount() {
        // count files with specified extensions
        return (int) fileScanner.scanAllFiles().stream().filter(FileUtil::isCodeFile).count();
    }

    /**
     * destroy the code index manager and resources relative
     */
    public void destroy() {
        // The task and the git repository hold the resources to release.
        if (!Objects.isNull(fileIndexTask)) {
            fileIndexTask.destroy();
        }
        // Only the git-backed implementation is closed here.
        if (gitOps instanceof GitOperation) {
            ((GitOperation) gitOps).close();
        }
    }

    /**
     * Execute the index management process
     */
    @Override
    public CompletableFuture<IndexResult> executeIndexManagement(boolean isAuto) {
        // auto runs are skipped when the project has too many files
        if (isProjectOverLimit() && isAuto) {
            IndexProgress progress = IndexProgress.builder().build();
            progress.setStatus("OVER_LIMIT");
            progress.setTotalFileCount(projectFileCount);
            progress.setError("project over limit, current file count: " + projectFileCount);
            progressCallback.apply(progress);
            return CompletableFuture.supplyAsync(() -> new IndexResult(false, "project over limit"));
        }
        // Steps: fetch the full/diff pair, settle the full index, then run the diff index. A diff
        // run only happens once the full index status is INDEXED or unrecognised.
        return CompletableFuture.supplyAsync(() -> {
            IndexResult result;
            try {
                log.info("start execute index management, isAuto: {}, pid:{}", isAuto, ProcessHandle.current().pid());
                // 1. Query or create codebase
                Pair<IndexInfo, IndexInfo> pair = getOrCreateCodebasePair();

                IndexInfo fullIndexInfo = pair.getLeft();
                IndexInfo diffIndexInfo = pair.getRight();
                if (Objects.isNull(fullIndexInfo)) {
                    log.error("error, full idnex not found");
                    return new IndexResult(false, "last full index task not found");
                }

                // 2. Handle baseline codebase full index if necessary
                switch (fullIndexInfo.getStatus()) {
                    case "INIT":
                    case "EXPIRED":
                    case "INDEXING":
                        executeFullIndex(fullIndexInfo);
                        return new IndexResult(true, "last full index task not found");
                    case "FAILED":
                        log.error("full index status failed: {}, status:{}", fullIndexInfo.getCodebaseId(),
                                fullIndexInfo.getStatus());
                        progressCallback.apply(IndexService.fromIndexInfo(fullIndexInfo));
                        return new IndexResult(true, "last full index task not found");
                    case "PAUSE":
                        log.info("full index status pause: {}", fullIndexInfo);
                        if (isAuto) {
                            progressCallback.apply(IndexService.fromIndexInfo(fullIndexInfo));
                            return new IndexResult(true, "last full index task not found");
                        }
                        executeFullIndex(fullIndexInfo);
                        return new IndexResult(true, "last full index task not found");
                    case "INDEXED":
                    default:
                        break;
                }

                // 3.set fileIndexTask, and handle diff index
                if (!Objects.isNull(fileIndexTask)
                        && StringUtils.equals(diffIndexInfo.getCodebaseId(), fileIndexTask.getCurrentCodebaseId())) {
                    log.info("this.fileIndexTask is already created.");
                } else {
                    this.fileIndexTask = new FileIndexTask(diffIndexInfo.getCodebaseId(), localStorage, projectPath,
                            apiClient, this.progressCallback, gitOps.getCurrentCommitId(), fileScanner);
                    this.fileIndexTask.setCurrentBaselineCodebaseId(diffIndexInfo.getBaseCodebaseId());
                }

                log.info("start handle diff index: {}", diffIndexInfo);
                // A paused diff index resumes only on a manual run; an auto run just reports its
                // progress.
                if (diffIndexInfo.getStatus().equals("PAUSE") && isAuto) {
                    log.info("diff index status pause: {}", diffIndexInfo);
                    progressCallback.apply(IndexService.fromIndexInfo(diffIndexInfo));
                    return new IndexResult(true, "last full index task not found");
                }

                executeDiffIndex(fullIndexInfo, diffIndexInfo);

                result = new IndexResult(true, "Execution done. ");
            } catch (IndexException e) {
                return new IndexResult(false, e.getMessage());
            } catch (Exception e) {
                log.error("Failed to execute index management", e);
                return new IndexResult(false, "Execution failed: " + e.getMessage());
            } finally {
                // Runs on every exit, including the early returns inside the switch.
                log.info("end execute index management, isAuto: {}", isAuto);
            }
            return result;
        }, bizExecutor);
    }

    /**
     * Example with a limit of 10000: with 12000 code files, an INIT index is zipped and uploaded,
     * while an EXPIRED, INDEXING or PAUSE index only has its progress reported. Either way,
     * progress polling is scheduled for the full id. With 3000 files the full index is built file
     * by file, and this thread blocks until that finishes.
     */
    private void executeFullIndex(IndexInfo fullIndexInfo) {
        if (getProjectFileCount() > uploadFilesLimit) {
            if ("INIT".equalsIgnoreCase(fullIndexInfo.getStatus())) {
                fullIndex(fullIndexInfo.getCodebaseId());
            } else {
                progressCallback.apply(IndexService.fromIndexInfo(fullIndexInfo));
                log.info("codebase full index: {}, status:{}",
                        fullIndexInfo.getCodebaseId(), fullIndexInfo.getStatus());
            }
            // An existing task is reused whatever codebase id it tracks; scheduleProgress receives
            // the full id explicitly.
            if (this.fileIndexTask == null) {
                this.fileIndexTask = new FileIndexTask(fullIndexInfo.getCodebaseId(), localStorage,
                        projectPath, apiClient, progressCallback, gitOps.getCurrentCommitId(), fileScanner);
            }
            this.fileIndexTask.scheduleProgress(fullIndexInfo.getCodebaseId());
        } else {
            fullIndexFilesOneByOne(fullIndexInfo.getCodebaseId());
        }
    }

    private void executeDiffIndex(IndexInfo fullIndexInfo, IndexInfo diffIndexInfo) throws IOException {
        // The remote baseline is derived from the chosen full index for this branch. Failing to
        // derive it aborts the run with IndexException.
        BaselineInfo remoteBaseline = indexService.toBaselineInfo(fullIndexInfo, localBranch);
        if (Objects.isNull(remoteBaseline)) {
            throw new IndexException("fullIndexInfo to baselineBranch failed");
        }
        log.info("get baselineBranch:{},baseline commitId:{},gitUrl:{},baseBranch:{},localBranch:{},"
                        + "projectPath:{},repoId:{}",
                remoteBaseline.getBranchName(), remoteBaseline.getCommitId(), gitUrl,
                remoteBaseline.getBranchName(), localBranch, projectPath, repoId);
        remoteBaseline.setCheckTime(System.currentTimeMillis());
        // A missing local baseline is only logged. shouldCompareWithBaseline then answers true, so
        // the first run on a branch does the full comparison.
        BaselineInfo localBaseline = localStorage.getLastestBaselineForLocalBranch(localBranch);
        if (Objects.isNull(localBaseline)) {
            log.error("load localBranch:{} lastBaseline failed", localBranch);
        }
        if (this.checkIsBaselineChange(remoteBaseline, localBaseline)) {
        }
        FileComparisonResult result = null;
        // Chooses between diffing against the baseline commit plus local changes, and local
        // changes alone.
        if (shouldCompareWithBaseline(localBaseline, remoteBaseline)) {
            log.info("Baseline changed, starting baseline file comparison.");
            result = processFullComparison(fullIndexInfo.getCodebaseId(),
                    remoteBaseline.getCodebaseId(), gitOps.getCurrentCommitId(), remoteBaseline);
        } else {
            log.info("Baseline unchanged, skipping baseline file comparison.");
            result = processLocalChangesOnly(fullIndexInfo.getCodebaseId(),
                    remoteBaseline.getCodebaseId(), gitOps.getCurrentCommitId());
        }
        // 4. clean local index data if necessary
        this.synchronizeIndex(userId, diffIndexInfo.getCodebaseId());
        // 5. Execute diff index for changed files and wait for it to finish
        this.waitDiffIndexExecuteComplete(result, diffIndexInfo.getCodebaseId());
        // Runs after the diff pass has finished or its failure has been logged, since
        // waitDiffIndexExecuteComplete does not rethrow.
        indexService.updateIndexRecords(result, true, localBranch);
        // 6. Update baseline information
        localStorage.saveBaseline(remoteBaseline);
    }

    /**
     * The delete result is only logged; a false return does not stop the diff run.
     */
    private void synchronizeIndex(String userId, String codebaseId) throws IOException {
        // step1: if only full index, delete personal index
        if (checkIsLocalRecordIsEmpty()) {
            boolean b = apiClient.deleteParseTask(codebaseId, userId);
            log.info("delete personal index result :{}", b);
        }
    }

    /**
     * True when localStorage holds no index record for localBranch.
     */
    private boolean checkIsLocalRecordIsEmpty() {
        List<IndexRecord> allIndexRecords = localStorage.getAllIndexRecords(localBranch);
        if (allIndexRecords.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds, uploads and then deletes one temporary archive for the full index. A failure
     * anywhere, including the upload or the pipeline call, surfaces as IndexException("create zip
     * file failed"), which executeIndexManagement returns as the failure message.
     */
    private void fullIndex(String codebaseId) {
        SecureRandom secureRandom = new SecureRandom();

        // nextInt(Integer.MAX_VALUE) gives a value from 0 to Integer.MAX_VALUE - 1, such as
        // 123456789, making the name "123456789.zip" in java.io.tmpdir. That bare name is what the
        // pipeline is given later.
        int randomInRange = secureRandom.nextInt(Integer.MAX_VALUE);
        String zipName = randomInRange + ".zip";
        File tempZipFile = new File(System.getProperty("java.io.tmpdir"), zipName);
        try (FileOutputStream fos = new FileOutputStream(tempZipFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            // Files of the latest pushed commit and the ones changed since then.
            String latestPushedCommitId = gitOps.getLatestPushedCommitId();
            List<String> fileList = gitOps.getFileListByCommit(latestPushedCommitId);
            // Computed against the pushed commit and its file list. Each path's membership in this
            // list decides where that file's content is read from below.
            List<String> changedFiles = gitOps.getChangedFiles(latestPushedCommitId, fileList);
            int fileNum = 0;
            // Only Java files go into the archive.
            for (String filePath : fileList) {
                if (!filePath.endsWith(".java")) {
                    continue;
                }
                // Counted before the add, so a file whose add fails and is logged still counts
                // toward fileNum.
                fileNum++;
                try {
                    // for unchanged file, directly read contents
                    if (!changedFiles.contains(filePath)) {
                        FileUtil.addFileToZip(zos, filePath, projectPath);
                        continue;
                    }

                    // for changed file, read content int latestPushedCommitId
                    String fileContent = gitOps.getFileContentByCommit(projectPath, latestPushedCommitId, filePath);
                    FileUtil.addContentToZip(zos, filePath, projectPath, fileContent);
                } catch (Exception e) {
                    log.error("add file to zip failed,filePath:{},zipPath:{},exception:{}",
                            filePath, tempZipFile, e);
                }
            }
            // With no Java file, nothing is uploaded and the server status is left unchanged. The
            // finally block still removes the empty archive.
            if (fileNum == 0) {
                log.info("no java file in project");
                return;
            }
            log.info("zip file contain {} file", fileNum);
            log.info("zip file create success,zipPath:{},fileNum:{}", tempZipFile, fileNum);
            // The archive is closed first, so its central directory is written before the upload.
            // Upload must finish before the pipeline is started, since the pipeline reads the
            // archive by its file name. The status is then set to INDEXING at the pushed commit.
            zos.close();
            apiClient.uploadToServer(tempZipFile, codebaseId);
            apiClient.executePipline(codebaseId, codebaseId, latestPushedCommitId, tempZipFile.getName());
            apiClient.updateIndexProgress(codebaseId, "INDEXING", 0, 0, 1.0f, null, latestPushedCommitId);
        } catch (Exception e) {
            log.error("create zip file failed:{}", e);
            throw new IndexException("create zip file failed");
        } finally {
            // Runs on success, on the empty case and on failure alike; the result of delete is not
            // checked.
            if (tempZipFile.exists()) {
                tempZipFile.delete();
            }
        }
    }

    /**
     * Pause indexing
     *
     * @param codebaseId Codebase ID
     */
    @Override
    public void pauseIndexing(String codebaseId) {
        // An existing task is reused even if it tracks another id, because the pause receives the
        // id explicitly.
        if (this.fileIndexTask == null) {
            this.fileIndexTask = new FileIndexTask(codebaseId, localStorage, projectPath, apiClient,
                    progressCallback, gitOps.getCurrentCommitId(), fileScanner);
        }
        this.fileIndexTask.pauseIndexing(codebaseId);
    }

    /**
     * Continue indexing
     *
     * @param codebaseId Codebase ID
     */
    @Override
    public void continueIndexing(String codebaseId) {
        // The id only seeds a new task. The manual run that follows resumes a paused full or diff
        // index. Its future is dropped, so this returns at once.
        if (this.fileIndexTask == null) {
            this.fileIndexTask = new FileIndexTask(codebaseId, localStorage, projectPath, apiClient,
                    progressCallback, gitOps.getCurrentCommitId(), fileScanner);
        }

        executeIndexManagement(false);
    }

    /**
     * Cancel the running index
     *
     * @param codebaseId Codebase ID
     */
    @Override
    public void deleteIndexing(String codebaseId) {
        // Pausing first stops the running work before the index is deleted. Clearing the field
        // afterwards makes the next run build a fresh task.
        log.info("delete index codebaseId: " + codebaseId);
        pauseIndexing(codebaseId);

        if (this.fileIndexTask == null) {
            this.fileIndexTask = new FileIndexTask(codebaseId, localStorage, projectPath, apiClient,
                    progressCallback, gitOps.getCurrentCommitId(), fileScanner);
        }
        this.fileIndexTask.deleteIndexing(codebaseId);

        this.fileIndexTask = null;
    }

    @Override
    public String getIndexingFile() {
        return this.localStorage.getIndexFilePath();
    }

    /**
    * return status for last full index and last diff index
    */
    @Override
    public IndexProgress getIndexingStatus() {
        Pair<IndexInfo, IndexInfo> pair = getOrCreateCodebasePair();
        if (!Objects.isNull(this.fileIndexTask)) {
            log.info("getIndexingStatus from fileIndexTask, codebaseId:{}, fileIndexTask isIndexing:{}",
                    this.fileIndexTask.getCurrentCodebaseId(), this.fileIndexTask.getIsIndexing().get());
            return this.fileIndexTask.getIndexProgress(this.fileIndexTask.getCurrentCodebaseId());
        }
        return IndexService.fromIndexInfo(pair.getLeft());
    }

    /**
     * Builds a task for this id unless the current one already tracks it, then blocks until
     * startIndexing's future completes. Interruption or failure is only logged, so the calling run
     * still reports success.
     */
    private void fullIndexFilesOneByOne(String codebaseId) {
        if (Objects.isNull(this.fileIndexTask) || !StringUtils.equals(codebaseId, this.fileIndexTask.getCurrentCodebaseId())) {
            this.fileIndexTask = new FileIndexTask(codebaseId, localStorage, projectPath, apiClient,
                    progressCallback, gitOps.getCurrentCommitId(), fileScanner);
        }
        Future<?> future = this.fileIndexTask.startIndexing(codebaseId);
        try {
            future.get();
            log.info("fullIndexFilesOneByOne execute done, codebaseId:{}", codebaseId);
        } catch (InterruptedException | ExecutionException e) {
            log.error("fullIndexFilesOneByOne wait done error: ", e);
        }
    }

    /**
     * Check if baseline has changed
     */
    private boolean checkIsBaselineChange(BaselineInfo currentBaseline, BaselineInfo lastBaseline) {
        // Returns false when there is no earlier baseline or when BaselineInfo.equals matches; any
        // other difference returns true.
        if (lastBaseline == null) {
            return false;
        }
        if (currentBaseline.equals(lastBaseline)) {
            return false;
        }
        return true;
    }

    /**
     * Get the set of files that need to be excluded from baseline index results,
     * i.e. the files that have a local index record on the current branch
     */
    private Set<String> getDiffFiles() {
        // Paths are collected as stored, and duplicates collapse. They are matched exactly against
        // each search hit's "path" string.
        List<IndexRecord> allIndexRecords = localStorage.getAllIndexRecords(localBranch);
        HashSet<String> set = new HashSet<>();
        for (IndexRecord allIndexRecord : allIndexRecords) {
            set.add(allIndexRecord.getFilePath());
        }
        return set;
    }

    @Override
    public List<JsonObject> fillChains(List<Object> objectList) {
        log.info("filterSearchResult,objects size:{}", objectList.size());
        JsonArray jsonArray = new Gson().toJsonTree(objectList).getAsJsonArray();
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement jsonElement : jsonArray) {
            list.add(jsonElement.getAsJsonObject());
        }

        // 填充text字段
        for (JsonObject jsonObject : list) {
            handleChainObj(jsonObject);
        }
        return list;
    }

    /**
     * Reads lines start_line to end_line of the file at "path", under projectPath, into "text",
     * then recurses through "sub_nodes" to any depth. An object missing one of the three keys
     * makes get return null and the call throw.
     */
    private void handleChainObj(JsonObject jsonObject) {
        String text = FileUtil.readLines(projectPath, jsonObject.get("path").getAsString(),
                jsonObject.get("start_line").getAsInt(), jsonObject.get("end_line").getAsInt());
        jsonObject.addProperty("text", text);
        if (!jsonObject.has("sub_nodes")) {
            return;
        }
        JsonArray jsonArray = jsonObject.get("sub_nodes").getAsJsonArray();
        if (jsonArray.isEmpty()) {
            return;
        }
        for (JsonElement jsonElement : jsonArray) {
            JsonObject object = jsonElement.getAsJsonObject();
            handleChainObj(object);
        }
        return;
    }

    /**
     * 过滤查询结果，基线和个人
     *
     * @param baseline 基线查询结果
     * @param personal 个人查询结果
     * @return 过滤后的基线结果和个人结果
     */
    @Override
    public List<List<JsonObject>> filterSearchResult(List<Object> baseline, List<Object> personal) {
        log.info("filterSearchResult,baseline size:{},personal size:{}", baseline.size(), personal.size());
        List<List<JsonObject>> result = new ArrayList<>();

        //1.处理基线查询结果
        JsonArray jsonArray = new Gson().toJsonTree(baseline).getAsJsonArray();
        List<JsonObject> baselineList = new ArrayList<>();
        for (JsonElement jsonElement : jsonArray) {
            baselineList.add(jsonElement.getAsJsonObject());
        }

        //2.处理个人查询结果
        JsonArray personalArray = new Gson().toJsonTree(personal).getAsJsonArray();
        List<JsonObject> personalList = new ArrayList<>();
        for (JsonElement jsonElement : personalArray) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            personalList.add(jsonObject);
        }

        // 如果是非git仓, 直接返回结果
        if (StringUtils.isBlank(localBranch) || gitOps == null) {
            log.error("not a normal git repo");

            result.add(baselineList);
            result.add(personalList);
            return result;
        }

        // 3.处理基线检索结果结果，如果个人结果不为空,过滤掉本地diff的文件
        if (!personalList.isEmpty()) {
            try {
                Set<String> diffFiles = getDiffFiles();
                log.info("diffFiles size:{}", diffFiles.size());
                baselineList.removeIf(entity -> diffFiles.contains(entity.get("path").getAsString()));
            } catch (Exception e) {
                log.error("filter baseline failed:{}", e);
            }
        }

        // 4.基线文件填充text内容
        try {
            for (JsonObject jsonObject : baselineList) {
                FileUtil.addText(jsonObject, projectPath);
            }
        } catch (Exception e) {
            log.error("add text for baseline failed:{}", e);
        }

        // 5.过滤个人diff索引中已经删除的文件
        Set<String> pathSet = personalList.stream().map(entity -> entity.get("path").getAsString())
                .collect(Collectors.toSet());
        Set<String> deleteFiles = pathSet.stream().filter(path -> !new File(projectPath, path).exists())
                .collect(Collectors.toSet());
        log.info("personal delete files size:{}", deleteFiles.size());
        personalList.removeIf(entity -> deleteFiles.contains(entity.get("path").getAsString()));

        // 6. 个人文件填充text内容
        for (JsonObject jsonObject : personalList) {
            FileUtil.addText(jsonObject, projectPath);
        }

        log.info("filterSearchResult finished,baselineList size:{}", baselineList.size());
        log.info("filterPersonalSearchResult finished,personalList size:{}", personalList.size());

        result.add(baselineList);
        result.add(personalList);
        return result;
    }

    /**
     * 过滤搜索结果，去掉本地有diff索引的文件
     *
     * @param objects 查询结果
     * @return 过滤后的结果
     */
    @Override
    public List<JsonObject> filterSearchResult(List<Object> objects) {
        log.info("filterSearchResult,objects size:{}", objects.size());
        JsonArray jsonArray = new Gson().toJsonTree(objects).getAsJsonArray();
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement jsonElement : jsonArray) {
            list.add(jsonElement.getAsJsonObject());
        }

        // 如果是非git仓, 直接返回结果
        if (StringUtils.isBlank(localBranch) || gitOps == null) {
            log.error("not a normal git repo");
            return list;
        }

        Set<String> diffFiles;
        try {
            // 过滤掉本地diff的baseline文件
            diffFiles = getDiffFiles();
            log.info("diffFiles size:{}", diffFiles.size());
            list.removeIf(entity -> diffFiles.contains(entity.get("path").getAsString()));

            // 填充text内容
            for (JsonObject jsonObject : list) {
                FileUtil.addText(jsonObject, projectPath);
            }
        } catch (Exception e) {
            log.error("filter search result failed:{}", e);
            return list;
        }
        log.info("filterSearchResult finished,objects size:{}", objects.size());
        return list;
    }

    /**
     * 过滤个人diff文件搜索结果：去掉本地已删除的文件
     *
     * @param objects 个人查询结果
     * @return 过滤后的结果
     */
    @Override
    public List<JsonObject> filterPersonalSearchResult(List<Object> objects) {
        log.info("filterPersonalSearchResult,objects size:{}", objects.size());
        JsonArray jsonArray = new Gson().toJsonTree(objects).getAsJsonArray();
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement jsonElement : jsonArray) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            list.add(jsonObject);
        }

        // 如果是非git仓, 直接返回结果
        if (StringUtils.isBlank(localBranch) || gitOps == null) {
            log.error("not a normal git repo");
            return list;
        }

        // 获取删除的文件
        Set<String> pathSet = list.stream().map(entity -> entity.get("path").getAsString()).collect(Collectors.toSet());
        Set<String> deleteFiles = pathSet.stream().filter(path -> !new File(projectPath, path).exists())
                .collect(Collectors.toSet());
        log.info("delete files size:{}", deleteFiles.size());
        list.removeIf(entity -> deleteFiles.contains(entity.get("path").getAsString()));

        // 填充text内容
        for (JsonObject jsonObject : list) {
            FileUtil.addText(jsonObject, projectPath);
        }

        log.info("filterPersonalSearchResult finished,objects size:{}", objects.size());
        return list;
    }

    /**
     * Base changes go in first and local changes second, so a local change replaces the base entry
     * for the same path. Only paths are returned. Example: base {a, b} and local {b, c} give {a,
     * b, c}.
     */
    private Set<String> mergeChanges(List<FileChange> localChanges, List<FileChange> baseChanges) {
        Map<String, FileChange> mergedChanges = new HashMap<>();
        for (FileChange change : baseChanges) {
            mergedChanges.put(change.getFilePath(), change);
        }
        for (FileChange change : localChanges) {
            mergedChanges.put(change.getFilePath(), change);
        }

        return mergedChanges.keySet();
    }

    // 基线有变化：对比基线变更和本地变更
    private FileComparisonResult processFullComparison(String codebaseId, String baseCodebaseId, String commitId,
            BaselineInfo baseline) {
        // 1. 查询baseline的changes
        List<FileChange> baseChanges = gitOps.getDiffFiles(baseline.getCommitId());

        // 2. 获取本地变更
        List<FileChange> localChanges = gitOps.getLocalChanges();

        // 3. 比较并合并基线变更和本地变更
        FileComparisonResult result = comparisonService.compareAndMerge(baseChanges, localChanges);

        indexService.processFileResult(result, localBranch);

        // When nothing needs uploading but records changed, they are written at once.
        // executeDiffIndex later calls updateIndexRecords with the same result again. Both
        // branches return the same result.
        if (result.getFilesToUpload() == null || result.getFilesToUpload().isEmpty()) {
            log.info("No new files need to be uploaded");
            if (!result.getUpdatedRecords().isEmpty()) {
                // sync local diff index mapping
                indexService.updateIndexRecords(result, true, localBranch);
            }
            return result;
        }
        return result;
    }

    /**
     * Execute diff index for the compared files and wait until it is done
     *
     * @param result File comparison result
     * @param codebaseId Codebase ID
     */
    private void waitDiffIndexExecuteComplete(FileComparisonResult result, String codebaseId) {
        if (Objects.isNull(result)) {
            log.info("FileComparisonResult is null， skip diff index");
            return;
        }
        Set<String> addFiles = new HashSet<>();
        Set<String> modifyFiles = new HashSet<>();
        if (!CollectionUtils.isEmpty(result.getFilesToUpload())) {
            addFiles = result.filesToUpload.stream()
                    .filter((file) -> ChangeType.ADDED.equals(file.getChangeType()))
                    .map(FileUploadRequest::getFilePath).collect(Collectors.toSet());

            modifyFiles = result.filesToUpload.stream()
                    .filter((file) -> ChangeType.MODIFIED.equals(file.getChangeType()))
                    .map(FileUploadRequest::getFilePath).collect(Collectors.toSet());
        }
        Set<String> deleteFiles = new HashSet<>();
        if (!CollectionUtils.isEmpty((result.filesToDelete))) {
            deleteFiles.addAll(result.filesToDelete);
        }
        // A task created here gets the diff id as its own baseline id, unlike the task built in
        // executeIndexManagement. A matching existing task keeps whatever baseline it already has.
        if (!Objects.isNull(this.fileIndexTask) && StringUtils.equals(codebaseId, this.fileIndexTask.getCurrentCodebaseId())) {
            log.info("this.fileIndexTask is already created.");
        } else {
            this.fileIndexTask = new FileIndexTask(codebaseId, localStorage, projectPath, apiClient,
                    this.progressCallback, gitOps.getCurrentCommitId(), fileScanner);
            this.fileIndexTask.setCurrentBaselineCodebaseId(codebaseId);
        }
        try {
            // Blocks this bizExecutor thread until the diff pass completes. Failures are logged
            // and not rethrown.
            this.fileIndexTask.startDiffIndexing(codebaseId, addFiles, modifyFiles, deleteFiles).get();
        } catch (InterruptedException | ExecutionException e) {
            log.error("waitDiffIndexExecuteComplete failed. ", e);
        }
    }

    // 基线没有变化：只处理本地变更
    private FileComparisonResult processLocalChangesOnly(String codebaseId, String baseCodebaseId, String commitId) {
        // 获取本地变更
        List<FileChange> localChanges = gitOps.getLocalChanges();

        FileComparisonResult result = comparisonService.processLocalChanges(localChanges);

        indexService.processFileResult(result, localBranch);

        if (result.getFilesToUpload() == null || result.getFilesToUpload().isEmpty()) {
            log.info("No new files need to be uploaded");
            if (!result.getUpdatedRecords().isEmpty()) {
                // sync local diff index mapping
                indexService.updateIndexRecords(result, true, localBranch);
            }
            return result;
        }
        return result;
    }

    /**
     * Check if baseline comparison should be performed
     *
     * @param localBaseline  Baseline info stored locally
     * @param remoteBaseline Baseline info from the server
     * @return true if comparison should be performed
     */
    private boolean shouldCompareWithBaseline(BaselineInfo localBaseline, BaselineInfo remoteBaseline) {
        if (localBaseline == null) {
            return true;
        }

        // 1. Check if baseline has changed
        if (!StringUtils.equals(localBaseline.getCommitId(), remoteBaseline.getCommitId())) {
            return true;
        }
        // 2. Check if the current commit is still the baseline commit
        if (StringUtils.equals(gitOps.getCurrentCommitId(), remoteBaseline.getCommitId())) {
            return false;
        }

        return true;
    }

    /**
     * Checks only the project root. It returns "java" for pom.xml or build.gradle, and "unknown"
     * otherwise.
     */
    private String detectLanguage() {
        Path path = Path.of(projectPath);
        if (path.resolve("pom.xml").toFile().exists()
                || path.resolve("build.gradle").toFile().exists()) {
            return "java";
        }
        return "unknown";
    }
}
