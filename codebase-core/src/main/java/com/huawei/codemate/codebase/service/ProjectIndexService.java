/*
 * Gathers project files through FileScanner, keeps those FileUtil accepts as code files, and feeds
 * that list to FileChangeDetector for snapshot-based change tracking. VcsDetector reports the
 * repository type of the same root. The volatile initialized flag is shared state: getAllFiles and
 * getChangedFiles initialize the detector on first use, forceRebuild rebuilds it and sets the
 * flag, and getAllFiles2 scans without touching it. Ignore filtering and snapshot saving are
 * delegated to the scanner and detector.
 */
package com.huawei.codemate.codebase.service;

import com.huawei.codemate.codebase.storage.MerkleTreePersistence;
import com.huawei.codemate.codebase.utils.FileUtil;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 项目索引服务（统一门面）
 * 提供VCS检测、文件扫描、过滤功能的统一接口
 */
public class ProjectIndexService {

    private static final Logger log = LoggerFactory.getLogger(ProjectIndexService.class);
    private final Path projectRoot;
    private final VcsDetector vcsDetector;
    private final FileScanner fileScanner;
    private final FileChangeDetector changeDetector;
    /**
     * Volatile, so a value set by one thread is visible to others. Once true, getAllFiles and
     * getChangedFiles no longer initialize the detector.
     */
    private volatile boolean initialized = false;

    public ProjectIndexService(Path projectRoot,String hiddenDir) {
        // Snapshots default to the JSON format.
        this(projectRoot, MerkleTreePersistence.PersistenceFormat.JSON, hiddenDir);
    }

    public ProjectIndexService(Path projectRoot, MerkleTreePersistence.PersistenceFormat format, String hiddenDir) {
        this.projectRoot = projectRoot;
        this.vcsDetector = new VcsDetector();
        // The scanner and the change detector share projectRoot and hiddenDir.
        this.fileScanner = new FileScanner(projectRoot,hiddenDir);
        this.changeDetector = new FileChangeDetector(projectRoot, format, hiddenDir);
    }

    // ==================== VCS检测 ====================

    /**
     * 检测VCS类型
     */
    public String detectVcsType() {
        return vcsDetector.detectAsString(projectRoot);
    }

    // ==================== 文件扫描 ====================

    /**
     * 获取项目中所有未忽略的代码文件
     */
    public List<String> getAllFiles2() {
        List<String> files = fileScanner.scanAllFiles();
        // Uses the same scan and code-file filter as getAllFiles, but never initializes the change
        // detector.
        return files.stream().filter(FileUtil::isCodeFile).collect(Collectors.toList());
    }

    /**
     * 获取项目中所有未忽略的代码文件
     */
    public List<String> getAllFiles() {
        List<String> files = fileScanner.scanAllFiles();
        List<String> collect = files.stream().filter(FileUtil::isCodeFile).collect(Collectors.toList());
        // 首次调用自动初始化（从快照或全量扫描）
        if (!initialized) {
            // The flag is set only after initialize returns, so an exception there leaves the
            // service uninitialized for the next call.
            boolean fromSnapshot = changeDetector.initialize(collect);
            initialized = true;
            log.info("Service initialized, from snapshot: {}", fromSnapshot);
        }

        return collect;
    }

    /**
     * 增量检测文件变更
     *
     * @return 变更的文件列表
     */
    public Map<String, List<String>> getChangedFiles() {
        List<String> currentFiles = fileScanner.scanAllFiles();
        List<String> collect = currentFiles.stream().filter(FileUtil::isCodeFile).collect(Collectors.toList());
        // The detector is initialized with the same list that is then compared, so a first call
        // compares against the state just set up.
        if (!initialized) {
            // 安全机制：如果未初始化，先初始化再检测
            log.warn("Service not initialized, performing full scan first");
            boolean fromSnapshot = changeDetector.initialize(collect);
            initialized = true;
            log.info("Service initialized, from snapshot: {}", fromSnapshot);
        }
        return changeDetector.getChangedFiles(collect);
    }

    /**
     * 过滤指定文件列表
     */
    public List<String> filterIgnoreFiles(List<String> files) {
        return fileScanner.filterFiles(files);
    }

    /**
     * 获取被ignore忽略的代码文件
     */
    public List<String> getFilterFilesByIgnore() {
        List<String> ignoreFiles = fileScanner.getIgnoreFiles();
        // Ignored files are narrowed to code files, matching the filter used for the scanned
        // lists.
        return ignoreFiles.stream().filter(FileUtil::isCodeFile).collect(Collectors.toList());
    }

    /**
     * 强制重建（重新全量扫描）
     */
    public void forceRebuild() {
        List<String> files = fileScanner.scanAllFiles();
        List<String> collect = files.stream().filter(FileUtil::isCodeFile).collect(Collectors.toList());
        // Setting the flag afterwards stops later calls from initializing over the rebuilt state.
        changeDetector.forceRebuild(collect);
        initialized = true;
        log.info("Force rebuild completed");

    }


    /**
     * 手动保存快照
     */
    public void saveSnapshot() {
        changeDetector.saveSnapshotSafely();
    }
}
