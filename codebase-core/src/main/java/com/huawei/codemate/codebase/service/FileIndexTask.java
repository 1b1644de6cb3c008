/*
 * Indexes a project's code files on a remote service and keeps a local record of which files are
 * done. A start call compares a fresh scan with the locally recorded indexed set and sends
 * deletions in batches of ten. startTask then hands a shared queue to several upload workers,
 * while one watcher thread writes their finished names to local storage once a second and pushes
 * status to the server and the callback. The isIndexing flag is the shared switch: start calls set
 * it, and workers and the watcher loop while it holds. The watcher, pause, destroy or the server
 * poller clear it.
 */
package com.huawei.codemate.codebase.service;

import com.huawei.codemate.codebase.api.BranchTreeApiClient;
import com.huawei.codemate.codebase.api.model.IndexException;
import com.huawei.codemate.codebase.api.model.IndexInfo;
import com.huawei.codemate.codebase.api.model.IndexProgress;
import com.huawei.codemate.codebase.api.model.RetryException;
import com.huawei.codemate.codebase.storage.LocalStorage;
import com.huawei.codemate.codebase.utils.FileUtil;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs full or diff indexing of a project's code files by uploading them through the API client
 * from a pool of worker threads, while a separate watcher thread stores finished file names
 * locally and reports progress. Only one run at a time: the start methods return a completed future
 * while isIndexing is set.
 */
public class FileIndexTask {

    private static final Logger log = LoggerFactory.getLogger(FileIndexTask.class);

    private final LocalStorage localStorage;

    private final String projectPath;

    private final FileScanner fileScanner;

    private final BranchTreeApiClient apiClient;

    /**
     * Number of upload loops each start call submits to the upload pool; the pool itself allows up
     * to 100 threads.
     */
    private static final int uploadWorkerNum = 5;

    /**
     * Upload pool. startTask or scheduleProgress creates it on first use and replaces it once it
     * has been shut down, so a run after a pause or a completion gets a fresh pool.
     */
    private ExecutorService executorService = null;

    /**
     * Runs the single watchUploadProgress loop; it is rebuilt like the upload pool once shut down.
     */
    private ExecutorService watchFileService = null;

    private static final int UPLOAD_RETRIES = 10;  // For each file of the upload retries

    /**
     * Evaluates to 1.0, so multiplying a percentage by it leaves the value unchanged; it is also
     * sent to the server with each progress update.
     */
    private static final float UPLOAD_PROGRESS_RATIO = 100.0f / 100;

    /**
     * Receives progress snapshots and its return value is ignored; several paths check it for null
     * before calling it.
     */
    private Function<IndexProgress, Void> callback;

    /**
     * Files counted as indexed for the current run, including files skipped because they were
     * already recorded locally; upload workers increment it concurrently.
     */
    private AtomicInteger indexedFileCount;

    /**
     * Denominator for progress. Each start call sets it, and getIndexProgress raises it when the
     * indexed count passes it.
     */
    private  Integer totalIndexFileCount = null;

    /**
     * Single run flag shared by the start calls, upload workers, watcher, pause, destroy and the
     * server poller in scheduleProgress.
     */
    private AtomicBoolean isIndexing = new AtomicBoolean(false);

    /**
     * Files whose upload ended without success after at least one exception. Each start replaces
     * it, and if it is non-empty at the end the final callback status becomes FAILED.
     */
    private ConcurrentLinkedQueue<String> failedIndexFiles = new ConcurrentLinkedQueue<>();
    /**
     * Names uploaded by workers but not yet written to local storage; storeIndexedFile drains it
     * in chunks, and startTask replaces it for each run.
     */
    private ConcurrentLinkedQueue<String> indexedQueue = new ConcurrentLinkedQueue<>();

    /**
     * Codebase of the latest start; the watcher and the server updates read this field rather than
     * the id passed into each call.
     */
    private String currentCodebaseId;
    private String currentCommitId;
    /**
     * Sent with each server progress update; only the setter assigns it, so it stays null until a
     * caller provides it.
     */
    private String currentBaselineCodebaseId;


    /**
     * Stores the collaborators and starts with zero counts; no thread is created until a run or a
     * poll begins.
     */
    public FileIndexTask(String codebaseId, LocalStorage localStorage,
                         String projectPath,
                         BranchTreeApiClient client,
                         Function<IndexProgress, Void> callback,
                         String commitId,
                         FileScanner fileScanner) {
        this.localStorage = localStorage;
        this.projectPath = projectPath;
        this.fileScanner = fileScanner;
        this.apiClient = client;
        this.indexedFileCount = new AtomicInteger(0);
        this.callback = callback;
        this.totalIndexFileCount = 0;
        this.currentCodebaseId = codebaseId;
        this.currentCommitId = commitId;
    }

    private static ThreadPoolExecutor newThreadPoolExecutor() {
        return newThreadPoolExecutor("file-index-upload-");
    }

    /**
     * Builds an elastic pool with no core threads and a SynchronousQueue, so each submitted task
     * gets its own thread, up to 100, and idle threads exit after 60 seconds. Threads are daemons,
     * so they do not keep the JVM alive, and each name ends with its creation time in
     * milliseconds.
     */
    private static ThreadPoolExecutor newThreadPoolExecutor(String namePrefix) {
        ThreadFactory threadFactory = r -> {
            Thread thread = new Thread(r);
            thread.setName(namePrefix + System.currentTimeMillis());
            thread.setDaemon(true);
            return thread;
        };

        return new ThreadPoolExecutor(0,
                100,
                60L,
                TimeUnit.SECONDS,
                new SynchronousQueue<>(), threadFactory);
    }

    /**
     * Full run: rejects an empty id and returns a completed future while another run is active.
     * Otherwise it reconciles a fresh scan with the recorded indexed set before uploading.
     * Example: scanned {A,B,C} and recorded {B,D}: D is deleted remotely and locally, and B is
     * skipped and counted as indexed. The run starts at 1 of 3 and uploads A and C.
     */
    public Future<?> startIndexing(String codebaseId) {
        if(StringUtils.isEmpty(codebaseId)) {
            log.error("codebaseId is empty");
            throw new IndexException("codebaseId is empty");
        }

        if(isIndexing.get()) {
            log.warn("currentCodebaseId {} indexing is running, not support start again. new codebaseId:{}", this.currentCodebaseId, codebaseId);
            return CompletableFuture.completedFuture(null);
        }

        this.currentCodebaseId = codebaseId;

        failedIndexFiles = new ConcurrentLinkedQueue<>();

        // Only files accepted by FileUtil.isCodeFile are counted or uploaded; the total is fixed
        // here before any skipping, so files already indexed still count toward it.
        Set<String> codeFiles = fileScanner.scanAllFiles().stream().filter(FileUtil::isCodeFile).collect(Collectors.toSet());
        this.totalIndexFileCount = codeFiles.size();

        // 1、之前索引的文件集，已索引文件集与当前待索引的差集都要删除
        Set<String> indexedFileSet = localStorage.loadIndexedFiles();
        Set<String> needDeleteIndexedFiles = new HashSet<>(indexedFileSet);
        needDeleteIndexedFiles.removeAll(codeFiles);
        deleteIndexedFiles(needDeleteIndexedFiles, codebaseId);
        // Drops the deleted names from the in-memory set, which now holds only files that are both
        // recorded and still present in the scan.
        indexedFileSet.removeAll(needDeleteIndexedFiles);

        // 2、剩余的索引文件则为以前已经索引完成的，直接跳过
        codeFiles.removeAll(indexedFileSet);

        // Progress starts from the files already done, so a resumed run does not begin at zero.
        this.indexedFileCount.set(indexedFileSet.size());

        // 剩余待索引的文件，排除已索引的文件集，然后再进行索引处理
        ConcurrentLinkedQueue<String> waitingQueue = new ConcurrentLinkedQueue<>(codeFiles);
        log.info("start full indexing, codebaseId:{}, total files: {}", codebaseId, this.totalIndexFileCount);
        return startTask(waitingQueue, codebaseId, this.totalIndexFileCount, uploadWorkerNum);
    }

    /**
     * Diff run: merges the caller's add, modify and delete sets with what a fresh scan shows,
     * deletes stale entries remotely and locally, then uploads the added and modified files. The
     * three argument sets are changed in place, so they must be mutable and should not be reused
     * by the caller.
     */
    public Future<?> startDiffIndexing(String codebaseId, Set<String> addFiles, Set<String> modifyFiles, Set<String> deleteFiles) {
        log.info("start diff idnexing, codebaseId:{}, addFiles:{}, modifyFiles:{}, deleteFiles:{}",
                codebaseId, addFiles, modifyFiles, deleteFiles);
        if (StringUtils.isEmpty(codebaseId)) {
            log.error("codebaseId is empty");
            throw new IndexException("codebaseId is empty");
        }

        if (isIndexing.get()) {
            log.warn("currentCodebaseId {} indexing is running, not support start again. new codebaseId:{}", this.currentCodebaseId, codebaseId);
            return CompletableFuture.completedFuture(null);
        }

        this.currentCodebaseId = codebaseId;
        this.failedIndexFiles = new ConcurrentLinkedQueue<>();

        Set<String> indexedFileSet = localStorage.loadIndexedFiles(); // 已索引文件
        Set<String> codeFiles = fileScanner.scanAllFiles().stream().filter(FileUtil::isCodeFile).collect(Collectors.toSet()); // 扫描到的代码文件

        Set<String> needDeleteFiles = new HashSet<>(indexedFileSet); // 已索引里面，扫描不到的文件也要删除
        needDeleteFiles.removeAll(codeFiles);

        // Example: recorded {A,B}, scanned {B,C}, addFiles {X}, modifyFiles {B}. needDeleteFiles
        // is {A} and newAddFiles is {C}. After the steps below, deleteFiles is {X,A,B} and
        // addFiles is {X,C}. A, B and X are deleted, then X, C and B are queued for upload.
        Set<String> newAddFiles = new HashSet<>(codeFiles);
        newAddFiles.removeIf(indexedFileSet::contains); // 扫描到的代码文件中，已索引里面不存在的位新增文件
        deleteFiles.addAll(addFiles); // 清理已存在的新增文件
        addFiles.addAll(newAddFiles); // 添加新增文件

        deleteFiles.addAll(needDeleteFiles); // 清理扫描不到的文件
        addFiles.removeIf(needDeleteFiles::contains); // 排除扫描不到的文件
        modifyFiles.removeIf(needDeleteFiles::contains); // 排除扫描不到的文件
        deleteFiles.addAll(modifyFiles); // 修改文件需要先删除，才会再新增

        // 清理已删除的文件索引
        deleteIndexedFiles(deleteFiles, codebaseId);

        // Reloaded after the deletion, so the starting count reflects local storage as it is now
        // rather than the set read before deleting.
        indexedFileSet = localStorage.loadIndexedFiles();

        Set<String> needIndexedFiles = new HashSet<>(addFiles);
        needIndexedFiles.addAll(modifyFiles);

        this.indexedFileCount.set(indexedFileSet.size()); // 已索引文件数量

        // Unlike a full run, the total here is the reloaded count plus the queue size, not the
        // size of the scan.
        this.totalIndexFileCount = this.indexedFileCount.get() + needIndexedFiles.size(); // 总文件数量
        ConcurrentLinkedQueue<String> waitingQueue = new ConcurrentLinkedQueue<>(needIndexedFiles);

        log.info("start diff indexing, codebaseId:{}, total files: {}, needIndexedFiles:{}",
                codebaseId, totalIndexFileCount, needIndexedFiles.size());
        return startTask(waitingQueue, codebaseId, totalIndexFileCount, uploadWorkerNum);
    }

    /**
     * Sends the names to the server in batches of ten, then removes all of them from local storage
     * in one call; 23 names give remote calls of 10, 10 and 3. Any exception is logged and
     * swallowed, so callers carry on. After a mid-loop failure, earlier batches stay deleted
     * remotely and the local removal is not reached.
     */
    private void deleteIndexedFiles(Set<String> needDeleteIndexedFiles, String codebaseId) {
        if(CollectionUtils.isEmpty(needDeleteIndexedFiles)) {
            log.warn("deleteIndexedIgnoreFiles is empty, return");
            return;
        }

        log.info("deleteIndexedIgnoreFiles, codebaseId:{}, needDeleteIndexedFiles:{}", codebaseId, needDeleteIndexedFiles.size());
        int batchSize = 10;
        try {
            List<String> batch = new ArrayList<>(batchSize);
            for (String file : needDeleteIndexedFiles) {
                batch.add(file);
                if (batch.size() == batchSize) {
                    apiClient.deleteIndexedFiles(codebaseId, batch);
                    batch.clear();
                }
            }
            if (!batch.isEmpty()) {
                apiClient.deleteIndexedFiles(codebaseId, batch);
            }
            // Local removal runs only after every remote batch returned without an exception.
            localStorage.deletePartsIndexedFiles(new ArrayList<>(needDeleteIndexedFiles));
        } catch (Exception e) {
            log.error("deleteIndexedIgnoreFiles failed, codebaseId: {}", codebaseId, e);
        }

    }

    /**
     * Starts a run over the given queue. An empty queue is reported as 100% INDEXED at once, to
     * the callback and the server, without setting isIndexing. Otherwise it sets the flag, reports
     * INDEXING and submits workerNum upload loops that share the queue. It returns the watcher's
     * future, which ends the run. total is the denominator for per-file callback percentages.
     */
    public Future<?> startTask(ConcurrentLinkedQueue<String> waitingQueue,
                               String codebaseId,
                               int total,
                               int workerNum) {

        // A pool shut down by an earlier run, pause or destroy accepts no tasks, so a new one is
        // made.
        if (Objects.isNull(this.executorService) || this.executorService.isShutdown()) {
            this.executorService = newThreadPoolExecutor();
        }

        if (waitingQueue.isEmpty()) {
            log.warn(" waiting queue is empty");
            IndexProgress progress = IndexProgress.builder()
                    .indexedFile(null)
                    .codebaseId(codebaseId)
                    .progress(100.00f)
                    .totalFileCount(total)
                    .indexedFileCount(total)
                    .status("INDEXED")
                    .build();

            this.callback.apply(progress);
            // This server update reads the fields, not total; the start methods pass
            // totalIndexFileCount as total, so both agree for their calls.
            apiClient.updateIndexProgress(this.currentCodebaseId, "INDEXED", this.indexedFileCount.get(), this.totalIndexFileCount, UPLOAD_PROGRESS_RATIO, currentBaselineCodebaseId, currentCommitId);
            return CompletableFuture.completedFuture(null);
        }

        // Set before the workers are submitted, because each worker loop exits at once while the
        // flag is false.
        this.isIndexing.set(true);
        // 更新索引进度
        apiClient.updateIndexProgress(this.currentCodebaseId, "INDEXING", this.indexedFileCount.get(),total, UPLOAD_PROGRESS_RATIO, currentBaselineCodebaseId, currentCommitId);
        // A new queue per run; the watcher receives this same instance, and refreshIndexCount
        // drains whichever queue is current.
        this.indexedQueue = new ConcurrentLinkedQueue<>();
        // Start indexing from the last checkpoint
        for (int i = 0; i < workerNum; i++) {
            // Each worker polls the shared queue until it is empty or the flag is cleared.
            // ConcurrentLinkedQueue.poll hands each element to only one caller, so no file is
            // uploaded by two workers.
            this.executorService.submit(() -> {
                String threadName = Thread.currentThread().getName();
                while (this.isIndexing.get() && !Thread.currentThread().isInterrupted()) {
                    String file = waitingQueue.poll();
                    if (file == null)
                    {
                        log.info("indexing thread {} finish ", threadName);
                        break;
                    }
                    String absPath = Path.of(this.projectPath, file).toString();
                    // Each file gets up to five attempts. A false result or a RetryException uses
                    // one attempt, the latter after a 100 ms pause, and any other exception
                    // abandons the file at once. The remaining count is passed to the client on
                    // each attempt.
                    int retries = 5;
                    boolean success = false;
                    int failedCount = 0;
                    while (retries > 0 && !success && this.isIndexing.get()) {
                        try {
                            success = this.apiClient.uploadFileToIndex(codebaseId, absPath, file, retries);
                            log.info("indexing thread {} upload file {}, result:{}, failed_count:{}", threadName, absPath, success, failedCount);
                            if (!success) {
                                retries--;
                                continue;
                            }

                            // The name is queued for the watcher to persist before the count
                            // rises; the callback percentage uses the run's total, so 3 of 40
                            // gives 7.5%.
                            this.indexedQueue.add(file);
                            int uploaded = this.indexedFileCount.incrementAndGet();
                            // 上报上传进度
                            if (!Objects.isNull(this.callback)) {
                                IndexProgress progress = IndexProgress.builder()
                                        .indexedFile(file)
                                        .codebaseId(codebaseId)
                                        .progress((float) uploaded / total * 100.0f * UPLOAD_PROGRESS_RATIO)
                                        .totalFileCount(total)
                                        .indexedFileCount(uploaded)
                                        .status("INDEXING")
                                        .build();
                                this.callback.apply(progress);
                            }

                        } catch (RetryException e) {
                            failedCount++;
                            // If the run was paused or ended meanwhile, the file is abandoned
                            // without another attempt.
                            if (this.isIndexing.get()) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException ex) {
                                    // An interrupt during the pause, such as from shutdownNow in
                                    // destroy, ends this worker with an unchecked exception.
                                    throw new RuntimeException(ex);
                                }
                                retries--;
                                log.warn("uploadFileToIndex failed, will retry {} times", retries);
                            } else {
                                break;
                            }
                        } catch (Exception e) {
                            failedCount++;
                            log.error("upload file task failed", e);
                            break;
                        }
                    }

                    // Only files that raised an exception land here; a file whose upload returned
                    // false on all five attempts is neither recorded as indexed nor counted as
                    // failed.
                    if (!success && (failedCount > 0)) {
                        failedIndexFiles.add(file);
                    }
                }
                log.info("indexing thread {} finish ", threadName);
            });
        }

        // The watcher pool is reused until a completion, pause or destroy shuts it down.
        if (Objects.isNull(this.watchFileService) || this.watchFileService.isShutdown()) {
            this.watchFileService = newThreadPoolExecutor("watch-upload-thread-");
        }

        // The returned future completes when the watcher loop exits: the run finished, was paused
        // or was destroyed.
        return this.watchFileService.submit(() -> watchUploadProgress(waitingQueue, this.indexedQueue));
    }

    /**
     * Persists at most 1000 pending names from the current run's queue; any remainder stays queued
     * for later calls.
     */
    public void refreshIndexCount() {
        storeIndexedFile(this.indexedQueue);
    }

    /**
     * Polls the server every 10 seconds until the status is INDEXED or FAILED, no info comes back,
     * or the flag is cleared. It then clears the flag and refreshes the local baseline and records. It shares
     * isIndexing with the upload path, so the two cannot run together.
     */
    public void scheduleProgress(String codebaseId) {
        if (Objects.isNull(this.executorService) || this.executorService.isShutdown()) {
            this.executorService = newThreadPoolExecutor();
        }

        if (this.isIndexing.get()) {
            log.warn("scheduleProgress is already running, skip");
            return;
        }
        // Set before submitting, so a start call made meanwhile sees an active run and returns
        // early.
        this.isIndexing.set(true);
        this.executorService.submit( () -> {
            while (this.isIndexing.get()) {
                try {
                    // The wait comes before each query, so the first status check happens 10
                    // seconds after scheduling.
                    Thread.sleep(1000 * 10);
                    IndexInfo indexInfo = this.apiClient.getCodebaseIndex(codebaseId);
                    if (!Objects.isNull(indexInfo)) {
                        if (!"INDEXED".equalsIgnoreCase(indexInfo.getStatus()) && !"FAILED".equalsIgnoreCase(indexInfo.getStatus())){
                            // Only intermediate statuses reach the callback; the final INDEXED or
                            // FAILED info is logged, not passed on.
                            callbackIndexInfo(indexInfo);
                            continue;
                        } else {
                            log.info("this codebase is finish. {}", indexInfo);
                            break;
                        }
                    } else {
                        log.error("scheduleProgress failed, codebaseId: {}", codebaseId);
                        break;
                    }

                } catch (InterruptedException e) {
                    log.error("scheduleProgress failed", e);
                    break;
                }
            }
            // These finishing steps run after any exit from the loop, including a null response or
            // an interrupt.
            this.isIndexing.set(false);
            this.localStorage.saveBaseline(this.localStorage.getLastestBaselineForLocalBranch(codebaseId));
            this.localStorage.refreshIndexRecords(codebaseId);
            this.localStorage.clearFailedResult(codebaseId);
        });
    }


    /**
     * Once a second, persists up to 1000 finished names and reports INDEXING to the server, until
     * the queue is empty and no upload thread is active. It then sends the final status and shuts
     * both pools down. Once the flag is cleared, by this loop or another caller, it flushes one
     * more batch and refreshes the local baseline and records.
     */
    private void watchUploadProgress(ConcurrentLinkedQueue<String> waitingQueue, ConcurrentLinkedQueue<String> indexedQueue) {
        while(this.isIndexing.get()) {
            try {
                storeIndexedFile(indexedQueue);

                log.info("this.totalFiles:{}, indexed files size {}", this.totalIndexFileCount, this.indexedFileCount.get());
                // Both checks are needed: an empty queue only means every file was taken, while
                // active threads may still be uploading their last file. The cast holds because
                // the upload pool is only ever created by newThreadPoolExecutor.
                if (waitingQueue.isEmpty() && ((ThreadPoolExecutor)this.executorService).getActiveCount() == 0) {
                    IndexProgress progress = null;
                    if (!failedIndexFiles.isEmpty()) {
                        log.error("indexed files failed size {}", this.failedIndexFiles.size());
                         // Example: 38 of 40 done with 2 failures gives 95% and status FAILED with
                         // a network error code for the callback, while the server update below
                         // still sends INDEXED.
                         progress = IndexProgress.builder()
                                .codebaseId(this.currentCodebaseId)
                                .progress((this.indexedFileCount.get() * 100.0f / totalIndexFileCount) * UPLOAD_PROGRESS_RATIO)
                                .totalFileCount(totalIndexFileCount)
                                .indexedFileCount(this.indexedFileCount.get())
                                .failedFileCount(this.failedIndexFiles.size())
                                 .status("FAILED")
                                 .error("ERR_NETWORK_ERROR")
                                .build();
                    } else {
                         progress = IndexProgress.builder()
                                .codebaseId(this.currentCodebaseId)
                                .progress((this.indexedFileCount.get() * 100.0f / totalIndexFileCount) * UPLOAD_PROGRESS_RATIO)
                                .totalFileCount(totalIndexFileCount)
                                .indexedFileCount(this.indexedFileCount.get())
                                .failedFileCount(this.failedIndexFiles.size())
                                 .status("INDEXED")
                                .build();
                    }

                    if (!Objects.isNull(this.callback)) {
                        this.callback.apply(progress);
                    }

                    apiClient.updateIndexProgress(this.currentCodebaseId, "INDEXED", this.indexedFileCount.get(), totalIndexFileCount, UPLOAD_PROGRESS_RATIO,  currentBaselineCodebaseId, currentCommitId);
                    this.isIndexing.set(false);
                    // shutdown only stops new submissions, so shutting down the watcher's own pool
                    // from inside it lets this task finish normally.
                    this.executorService.shutdown();
                    this.watchFileService.shutdown();
                    log.info("indexing done, codebaseId:{}, indexed files size {}", this.currentCodebaseId, this.indexedFileCount.get());
                } else {
                    apiClient.updateIndexProgress(this.currentCodebaseId, "INDEXING", this.indexedFileCount.get(), totalIndexFileCount, UPLOAD_PROGRESS_RATIO, currentBaselineCodebaseId, currentCommitId);
                }
                // An interrupt here is logged, and the loop goes on while the flag holds.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                log.error("watch upload progress failed",e);
            }
        }
        // Only one batch of up to 1000 names is flushed here, so a larger backlog stays in the
        // queue until refreshIndexCount drains it.
        storeIndexedFile(indexedQueue);
        this.localStorage.saveBaseline(this.localStorage.getLastestBaselineForLocalBranch(this.currentCodebaseId));
        this.localStorage.refreshIndexRecords(this.currentCodebaseId);
        this.localStorage.clearFailedResult(this.currentCodebaseId);
        log.info("watch upload progress done");
    }

    /**
     * Converts the server's index info through IndexService.fromIndexInfo and passes it to the
     * callback; a missing callback or missing info is logged and ignored.
     */
    public void callbackIndexInfo(IndexInfo indexInfo) {
        if (Objects.isNull(this.callback) || Objects.isNull(indexInfo)) {
            log.error("callback is null or indexInfo is null. indexInfo:{}", indexInfo);
            return;
        }

        this.callback.apply(IndexService.fromIndexInfo(indexInfo));
        log.info("callback index progress done.");
    }

    // 每次最多批量保存1000个索引文件名称
    private void storeIndexedFile(ConcurrentLinkedQueue<String> indexedQueue) {

        // Drains until poll returns nothing or 1000 names are taken, then appends them in one
        // local write.
        List<String> indexedFiles = new ArrayList<>();
        while (indexedFiles.size() < 1000) {
            String indexedFile = indexedQueue.poll();
            if(StringUtils.isEmpty(indexedFile)) {
                break;
            }
            indexedFiles.add(indexedFile);
        }

        if(!indexedFiles.isEmpty()) {
            log.info("batch append {} files to indexed file", indexedFiles.size());
            this.localStorage.appendIndexedFiles(indexedFiles);
        }
    }

    /**
     * Reads the progress before clearing the flag, so during a run its status is INDEXING and the
     * server is told PAUSE. It then stops both pools, waiting up to 5 seconds for each, and
     * persists one more batch of finished names. With no active run, it only makes the status
     * lookup and returns.
     */
    public void pauseIndexing(String codebaseId) {
        IndexProgress indexProgress = getIndexProgress(codebaseId);

        if(!this.isIndexing.get()) {
            log.info("not indexing, return");
            return;
        }

        // Clearing the flag first makes the workers stop after their current attempt and the
        // watcher leave its loop and run its finishing steps.
        this.isIndexing.set(false);
        log.info("indexing pausing");
        // shutdown后不接收新任务，最多等待5秒让正在处理的文件索引完成，不强制中断
        if (Objects.nonNull(this.executorService)){
            this.executorService.shutdown();
            try {
                this.executorService.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                log.error("indexing pause executorService failed", e);
            }
        }
        if (Objects.nonNull(this.watchFileService)) {
            this.watchFileService.shutdown();
            try {
                this.watchFileService.awaitTermination(5, TimeUnit.SECONDS);
            }catch (InterruptedException e) {
                log.error("indexing pause watchFileService failed", e);
            }
        }

        refreshIndexCount();

        if ("INDEXING".equalsIgnoreCase(indexProgress.getStatus())) {
            apiClient.updateIndexProgress(codebaseId, "PAUSE", this.indexedFileCount.get(), this.totalIndexFileCount, UPLOAD_PROGRESS_RATIO, currentBaselineCodebaseId, currentCommitId);
            log.info("indexing paused");
        } else {
            log.info("indexing is no need pause, codebaseId:{}, status:{}, indexed files size {}", codebaseId, indexProgress.getStatus(), this.indexedFileCount.get());
        }
    }

    /**
     * Clears the flag and interrupts both pools with shutdownNow without waiting. Workers exit on
     * the flag or the interrupt, and the watcher may still run its finishing steps as its loop
     * ends. Any exception here is only logged.
     */
    public void destroy() {
        try {
            isIndexing.set(false);
            if (Objects.nonNull(this.executorService) && !this.executorService.isTerminated()) {
                this.executorService.shutdownNow();
            }
            if (Objects.nonNull(this.watchFileService) && !this.watchFileService.isTerminated()) {
                this.watchFileService.shutdownNow();
            }
        } catch (Exception e) {
            log.warn("destroy indexing error", e);
        }
    }

    /**
     * Resuming is a new full run: startIndexing skips files already recorded locally, so work
     * finished before a pause is not uploaded again.
     */
    public void continueIndexing(String codebaseId) {
        log.info("continue indexing not support");
        startIndexing(codebaseId);
    }

    /**
     * Deletes the server index, first deleting the base codebase when the server reports one, then
     * clears the local record. The local record is cleared even when a server call throws,
     * including when no index info comes back.
     */
    public void deleteIndexing(String codebaseId) {
        try {
            IndexInfo indexInfo = apiClient.getCodebaseIndex(codebaseId);
            String baseCodebaseId = indexInfo.getBaseCodebaseId();
            if (StringUtils.isNotEmpty(baseCodebaseId)) {
                apiClient.deleteIndex(baseCodebaseId);
                log.info("delete associate full index: {}", baseCodebaseId);
            }

            apiClient.deleteIndex(codebaseId);
            localStorage.deleteIndexedFiles();

            log.info(("delete index codebaseId: " + codebaseId));
        } catch (Exception e) {
            log.error("deleteIndexing failed, codebaseId:{}", codebaseId, e);
            localStorage.deleteIndexedFiles();
        }
    }

    /**
     * Builds a snapshot from the in-memory counts; while a run is active the status is INDEXING
     * and no server call is made. The total is raised to the indexed count when it falls behind,
     * so a stale total cannot push progress above 100%. Example: 12 of 48 gives 25%, and a zero
     * total gives 0.
     */
    public IndexProgress getIndexProgress(String codebaseId) {
        log.info("getIndexProgress, codebaseId:{}, totalIndexFileCount:{}, indexedFileCount:{}", codebaseId,
                totalIndexFileCount, indexedFileCount);

        if (totalIndexFileCount < indexedFileCount.get()) {
            totalIndexFileCount = indexedFileCount.get();
        }

        if (isIndexing.get()) {
            return IndexProgress.builder()
                    .codebaseId(this.currentCodebaseId)
                    .status("INDEXING")
                    .progress(totalIndexFileCount == 0 ? 0 : indexedFileCount.get() * 100.0f / totalIndexFileCount)
                    .totalFileCount(totalIndexFileCount)
                    .indexedFileCount(indexedFileCount.get())
                    .failedFileCount(this.failedIndexFiles.size())
                    .build();
        } else {
            // When no run is active, the status comes from the server, or is null when it sends no
            // index info, while the counts are whatever remains from the last run.
            IndexInfo indexInfo = apiClient.getCodebaseIndex(codebaseId);
            String status = Objects.isNull(indexInfo) ? null : indexInfo.getStatus();
            return  IndexProgress.builder()
                    .codebaseId(this.currentCodebaseId)
                    .status(status)
                    .progress(totalIndexFileCount == 0 ? 0 : indexedFileCount.get() * 100.0f / totalIndexFileCount)
                    .totalFileCount(totalIndexFileCount)
                    .indexedFileCount(indexedFileCount.get())
                    .failedFileCount(this.failedIndexFiles.size())
                    .build();
        }
    }

    public Function<IndexProgress, Void> getCallback() {
        return callback;
    }

    /**
     * Returns the live flag itself, so a caller that sets it changes the state that the workers,
     * watcher and poller read.
     */
    public AtomicBoolean getIsIndexing() {
        return isIndexing;
    }

    public String getCurrentCodebaseId() {
        return currentCodebaseId;
    }

    public String getCurrentCommitId() {
        return currentCommitId;
    }

    /**
     * Read on each server progress update, so a new value applies from the next report.
     */
    public void setCurrentCommitId(String currentCommitId) {
        this.currentCommitId = currentCommitId;
    }

    public String getCurrentBaselineCodebaseId() {
        return currentBaselineCodebaseId;
    }

    /**
     * Read on each server progress update, so a new value applies from the next report.
     */
    public void setCurrentBaselineCodebaseId(String currentBaselineCodebaseId) {
        this.currentBaselineCodebaseId = currentBaselineCodebaseId;
    }
}
