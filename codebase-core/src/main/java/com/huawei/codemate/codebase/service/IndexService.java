/*
 * Keeps per-branch index records in LocalStorage in step with a file comparison, and picks a
 * previously indexed baseline. processFileResult reads every stored record for the branch,
 * compares stored content hashes with the files under projectPath, and adds delete or re-upload
 * work to the FileComparisonResult. updateIndexRecords stamps the result's updated records with
 * the indexing outcome and writes them. getBaselineInfo narrows the candidate index infos,
 * findNearestFullIndex asks git for a diff against each one's last indexed commit, and
 * toBaselineInfo wraps the winner. fromIndexInfo builds a progress view from one IndexInfo.
 */
package com.huawei.codemate.codebase.service;

import com.huawei.codemate.codebase.CodeIndexManager;
import com.huawei.codemate.codebase.api.model.BaselineInfo;
import com.huawei.codemate.codebase.api.model.ChangeType;
import com.huawei.codemate.codebase.api.model.IndexInfo;
import com.huawei.codemate.codebase.api.model.IndexProgress;
import com.huawei.codemate.codebase.api.model.IndexRecord;
import com.huawei.codemate.codebase.git.Operation;
import com.huawei.codemate.codebase.storage.LocalStorage;
import com.huawei.codemate.codebase.utils.FileUtil;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 索引管理服务
 * 负责索引状态的初始化、查询和更新
 */
public class IndexService {

    private static final Logger log = LoggerFactory.getLogger(IndexService.class);
    private final LocalStorage localStorage;
    private final String projectPath;

    public IndexService(LocalStorage localStorage, String projectPath) {
        this.localStorage = localStorage;
        this.projectPath = projectPath;
    }


    /**
     * 更新索引记录
     */
    public void updateIndexRecords(
            CodeIndexManager.FileComparisonResult result,
            boolean isIndexSuccess,
            String localBranch) {
        // The records come from the result, so they include any records processFileResult appended
        // to the same result.
        List<IndexRecord> records=result.getUpdatedRecords();
        // With no records, storage is not called at all.
        if (records.isEmpty()){
            return;
        }
        for(IndexRecord record:records){
            // Each record takes the overall outcome, except that DELETED ones are always stored as
            // successful. For example, with isIndexSuccess false, an ADDED record stays false
            // while a DELETED one becomes true.
            record.setIndexSuccess(isIndexSuccess);
            //删除的文件索引记录则认为索引成功
            if (ChangeType.DELETED==record.getChangeType()){
                record.setIndexSuccess(true);
            }
        }
        log.info("update index record : {}",records.size());

        // The flag is passed to storage as well as being set on each record.
        localStorage.batchUpdateIndexRecords(records,localBranch,isIndexSuccess);
    }

    /**
     * 如果一个文件先add成功了，后续又变更了（modified或delete等），但是一直未索引成功（未同步成功），则需要先删除索引，等变更之后差异索引成功后再重新添加
     */
    public void processFileResult(
            CodeIndexManager.FileComparisonResult result,
            String localBranch) {
        // Every stored record for the branch is loaded, not only those in the result. After the
        // loop, records with a null change type, and DELETED records whose path is not in
        // filesToDelete, are dropped from this list. Whatever remains is handed to
        // batchUpdateDeleteIndexRecords.
        List<IndexRecord> allIndexRecords = localStorage.getAllIndexRecords(localBranch);

        // 按文件路径分组待上传的文件
        Map<String, List<FileComparisonService.FileUploadRequest>> pathList = result.getFilesToUpload().stream().collect(Collectors.groupingBy(FileComparisonService.FileUploadRequest::getFilePath));
        // Only the keys of the grouping above are used, as the set of paths already queued for
        // upload. Together with filesToDelete, they keep a path from being queued twice.
        List<String> filesToDelete = result.getFilesToDelete();

        // Records without a change type are removed first because switching on a null enum throws
        // NullPointerException.
        allIndexRecords.removeIf(indexRecord -> indexRecord.getChangeType() == null);
        for (IndexRecord indexRecord : allIndexRecords) {
            String oldHash = indexRecord.getContentHash();
            // The current hash is computed from the file under projectPath; if it differs from the
            // stored hash, the file changed after the record was written.
            String newHash = FileUtil.calculateHash(new File(projectPath, indexRecord.getFilePath()));
            switch (indexRecord.getChangeType()) {
                case ADDED:
                    //先删除未成功的索引数据，后续再重新添加一条索引（若新文件hash已变更）
                    if (!oldHash.equals(newHash)&&!pathList.containsKey(indexRecord.getFilePath())&&!filesToDelete.contains(indexRecord.getFilePath())) {
                        // An added file that changed again and is not already queued is scheduled
                        // for deletion. A DELETED record, with no content hash set, is appended to
                        // the result's updated records.
                        result.getFilesToDelete().add(indexRecord.getFilePath());
                        //记录该文件的删除
                        IndexRecord deletedRecord=new IndexRecord();
                        deletedRecord.setLocalBranch(localBranch);
                        deletedRecord.setFilePath(indexRecord.getFilePath());
                        deletedRecord.setDeleted(true);
                        deletedRecord.setChangeType(ChangeType.DELETED);
                        deletedRecord.setModifiedTime(System.currentTimeMillis());
                        deletedRecord.setUploadTime(System.currentTimeMillis());
                        result.getUpdatedRecords().add(deletedRecord);
                    }
                    break;
                case MODIFIED:
                    //若先前发送过新的变更任务，但变更任务未成功同步，且文件hash有变动再单独对未成功的文件进行同步
                    if (!oldHash.equals(newHash)&&!pathList.containsKey(indexRecord.getFilePath())&&!filesToDelete.contains(indexRecord.getFilePath())) {
                        // A modified file that changed again and is not queued gets a new MODIFIED
                        // upload with its current hash and an empty third argument. A matching
                        // record carrying that hash is also appended. The hash is recalculated for
                        // each use rather than reusing newHash.
                        FileComparisonService.FileUploadRequest fileUploadRequest = new FileComparisonService.FileUploadRequest(indexRecord.getFilePath(), FileUtil.calculateHash(new File(projectPath, indexRecord.getFilePath())), "", ChangeType.MODIFIED);
                        result.getFilesToUpload().add(fileUploadRequest);
                        IndexRecord modifiedRecord=new IndexRecord();
                        modifiedRecord.setLocalBranch(localBranch);
                        modifiedRecord.setFilePath(indexRecord.getFilePath());
                        modifiedRecord.setDeleted(false);
                        modifiedRecord.setChangeType(ChangeType.MODIFIED);
                        modifiedRecord.setModifiedTime(System.currentTimeMillis());
                        modifiedRecord.setUploadTime(System.currentTimeMillis());
                        modifiedRecord.setContentHash(FileUtil.calculateHash(new File(projectPath, indexRecord.getFilePath())));
                        result.getUpdatedRecords().add(modifiedRecord);
                    }
                    break;
                default:
                    // Any other change type, such as DELETED, is only logged.
                    log.info("change type:{}", indexRecord.getChangeType());
            }
        }
        //移除不在待删除列表中的已删除记录
        allIndexRecords.removeIf(indexRecord -> !filesToDelete.contains(indexRecord.getFilePath())&&indexRecord.getChangeType() == ChangeType.DELETED);
        //删除先前新增未成功的索引记录
        localStorage.batchUpdateDeleteIndexRecords(allIndexRecords,localBranch);
    }

    /**
     * 获取基线信息
     */
    public BaselineInfo getBaselineInfo( List<IndexInfo> fullIndexInfos, String localBranch, Operation gitOps) {
        // Null when no info has an indexed time, i.e. no candidate was ever indexed.
        List<IndexInfo> indexedBranch = fullIndexInfos.stream().filter(indexInfo -> indexInfo.getIndexedTime() != null).collect(Collectors.toList());
        if (indexedBranch.isEmpty()) {
            return null;
        }

        // 若索引数量超过5个，先过滤出索引成功的，再按索引时间倒序取前5个
        if (fullIndexInfos.size() > 5) {
            // Only lists longer than five are narrowed. For example, 8 infos with 6 indexed are
            // sorted newest first and cut to 5, while a list of 4 is passed on whole, unindexed
            // entries included.
            fullIndexInfos = fullIndexInfos.stream().filter(indexInfo -> indexInfo.getIndexedTime() != null).collect(Collectors.toList());
            // The non-null filter above is needed because the times are unboxed for Long.compare.
            Collections.sort(fullIndexInfos, (a, b) -> Long.compare(b.getIndexedTime(), a.getIndexedTime()));
            if (fullIndexInfos.size() > 5) {
                // subList returns a view of the five newest entries.
                fullIndexInfos = fullIndexInfos.subList(0, 5);
            }
        }
        // This can be null when every diff fails; toBaselineInfo passes that null through.
        IndexInfo indexInfo=findNearestFullIndex(fullIndexInfos,gitOps);

        return toBaselineInfo(indexInfo, localBranch);
    }

    /**
     * Picks the info whose last indexed commit gives the fewest files from gitOps.getDiffFiles.
     * The strict < keeps the earlier entry on ties, so diff counts 12, 3, 3 select the second.
     * Entries with a missing or empty commit id are skipped, and an exception for one entry is
     * logged and that entry skipped.
     */
    public IndexInfo findNearestFullIndex(List<IndexInfo> fullIndexInfos, Operation gitOps) {
        IndexInfo closestBranch = null;
        int minDiffSize = Integer.MAX_VALUE;

        for (IndexInfo indexInfo : fullIndexInfos) {
            try {
                String branchCommitId = indexInfo.getLatestIndexedCommitId();
                if (branchCommitId == null || branchCommitId.isEmpty()) continue;

                List<CodeIndexManager.FileChange> diffFiles = gitOps.getDiffFiles(branchCommitId);

                int diffSize = diffFiles.size();

                if (diffSize < minDiffSize) {
                    minDiffSize = diffSize;
                    closestBranch = indexInfo;
                }
            } catch (Exception e) {
                log.warn("get diff files failed, codebaseId:{}, commitId:{}, {}", indexInfo.getCodebaseId(), indexInfo.getLatestIndexedCommitId(), e.getMessage());
            }
        }

        // Null when the list is empty or no entry produced a diff.
        return closestBranch;
    }


    /**
     * 转换为BaselineInfo
     */
    public BaselineInfo toBaselineInfo(IndexInfo indexInfo, String localBranch) {
        if (indexInfo == null) {
            return null;
        }

        // The empty string and true are fixed arguments, and the current time fills two timestamp
        // positions; every other value is copied from indexInfo.
        return new BaselineInfo(
                indexInfo.getRepoId(),
                "",
                true,
                indexInfo.getBranchName(),
                localBranch,
                indexInfo.getLatestIndexedCommitId(),
                System.currentTimeMillis(),
                System.currentTimeMillis(),
                indexInfo.getIndexedTime(),
                indexInfo.getCodebaseId()
        );
    }

    /**
     * 转换索引信息为进度
     */
    public static IndexProgress fromIndexInfo(IndexInfo info) {
        // For example, a stored progress of 0.7 with a total of 0 files is reported as 0.0.
        float progress=info.getProgress();
        //totalFiles为0时将progress设为0.0
        if(info.getTotalFiles()==0){
            progress=0.0f;
        }
        // The indexed count is set to the total file count and the failed count to 0, so both
        // follow totalFiles rather than per-file outcomes.
        return IndexProgress.builder()
                .codebaseId(info.getCodebaseId())
                .status(info.getStatus())
                .progress(progress)
                .totalFileCount(info.getTotalFiles())
                .indexedFileCount(info.getTotalFiles())
                .failedFileCount(0)
                .build();
    }

}
