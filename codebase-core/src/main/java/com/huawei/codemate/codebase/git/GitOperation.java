/*
 * Wraps one local Git repository, opened at construction, and reports on it: which files changed
 * between a stored commit and HEAD, which differ in the index or working tree, the last commit
 * recorded for origin, and what a file held at a given commit. Every method shares the repository
 * and its Git wrapper, and only close() releases them. The FileChange lists from getDiffFiles and
 * getLocalChanges keep only paths ending in .java. They hash each file as it is now on disk under
 * projectPath and pass through a HashSet, so their order is not kept.
 */
package com.huawei.codemate.codebase.git;

import com.huawei.codemate.codebase.CodeIndexManager;
import com.huawei.codemate.codebase.api.model.ChangeType;
import com.huawei.codemate.codebase.api.model.GitInitException;
import com.huawei.codemate.codebase.api.model.IndexException;
import com.huawei.codemate.codebase.utils.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for git operations
 *
 */
public class GitOperation implements Operation {
    private static final Logger log = LoggerFactory.getLogger(GitOperation.class);

    /**
     * Work-tree root; relative Git paths are joined to it to hash files on disk.
     */
    private final String projectPath;

    /**
     * Opened once in the constructor and shared by all methods; each method opens and closes its
     * own walks and readers on it.
     */
    private final Repository repository;

    /**
     * Porcelain wrapper over the same repository, used for diff and status.
     */
    private final Git git;

    /**
     * Opens the repository whose .git directory sits directly in projectPath and uses projectPath
     * as the work tree; a missing .git directory or an IOException while building ends in
     * GitInitException.
     */
    public GitOperation(String projectPath) throws GitInitException {
        this.projectPath = projectPath;

        try {
            FileRepositoryBuilder builder = new FileRepositoryBuilder();
            File gitDir = findGitDir(projectPath);
            if (gitDir == null) {
                throw new GitInitException("can not find git dir");            }

            // The builder also reads the process's Git environment variables before building.
            this.repository = builder
                    .setGitDir(gitDir)
                    .setWorkTree(new File(projectPath))
                    .readEnvironment()
                    .build();
            this.git = new Git(repository);
        } catch (IOException e) {
            log.error("init git exception", e);
            // The IOException is logged here and is not attached as the cause of the
            // GitInitException.
            throw new GitInitException("can not init repo");
        }
    }

    /**
     * Find the Repository Directory
     */
    private File findGitDir(String projectPath) throws IOException {
        // Look for the .git directory in the project directory only
        File defaultGitDir = new File(projectPath + "/.git");
        // Only a directory is accepted: a .git that is a plain file, as in a linked worktree or a
        // submodule, gives null and makes the constructor fail.
        if (defaultGitDir.isDirectory()) {
            return defaultGitDir;
        }

        return null;
    }

    /**
     * Get the current branch information
     */
    public String getBranch() throws IOException {
        // JGit returns the short branch name, or the commit id when HEAD is detached;
        // getLatestPushedCommitId builds a remote ref name from this value.
        return repository.getBranch();
    }

    /**
     * Get the current commit id
     */
    public String getCurrentCommitId() {
        try {
            // resolve returns null when HEAD has no commit yet (empty repository), which gives
            // a null commit id, as a read failure does.
            ObjectId head = repository.resolve("HEAD");
            return head == null ? null : head.getName();
        } catch (IOException e) {
            log.error("get commit id failed:{}", e);
        }

        return null;
    }

    /**
     * Obtain the diffFiles between the specified commit ID and HEAD
     */
    public List<CodeIndexManager.FileChange> getDiffFiles(String baseCommitId) {
        // Compares the trees of baseCommitId and HEAD only; index and working-tree edits are
        // covered by getLocalChanges. baseCommitId may be any revision string that resolve
        // accepts.
        List<CodeIndexManager.FileChange> changes = new ArrayList<>();
        try {
            ObjectId oldCommit = repository.resolve(baseCommitId);
            ObjectId newCommit = repository.resolve("HEAD");

            log.info("diff baseCommit={}, HEAD={}", baseCommitId, newCommit);

            // Both IndexExceptions thrown here are caught by the catch below and rethrown with the
            // 'too old' message, so callers see that one message for every failure, with the cause
            // attached.
            if (oldCommit == null) {
                log.error("local branch is too old ,please update branch");
                throw new IndexException("local branch is too old ,please update branch");
            } else if (newCommit == null) {
                log.error("can not parse commit: baseCommit={}, HEAD={}", baseCommitId, newCommit);
                throw new IndexException("get current commitId faile");
            }

            // prepare diff parser
            List<DiffEntry> diffs = git.diff()
                    .setOldTree(prepareTreeParser(oldCommit))
                    .setNewTree(prepareTreeParser(newCommit))
                    .call();

            // Each entry yields at most one FileChange and a RENAME up to two; change types not
            // listed are logged and skipped.
            for (DiffEntry diff : diffs) {
                // The hash stays null for deletions, whose file is gone from disk.
                String hash = null;
                ChangeType changeType;
                String path;
                // get diff type
                switch (diff.getChangeType()) {
                    // For ADD the old path is /dev/null, so the new path is taken; DELETE is the
                    // reverse.
                    case ADD:
                        changeType = ChangeType.ADDED;
                        path = diff.getNewPath();
                        // The hash is of the working-tree file, so local edits made after HEAD
                        // show up in it.
                        hash = calculateFileHash(path);
                        break;
                    case DELETE:
                        changeType = ChangeType.DELETED;
                        path = diff.getOldPath();
                        break;
                    case MODIFY:
                        changeType = ChangeType.MODIFIED;
                        path = diff.getNewPath();
                        hash = calculateFileHash(path);
                        break;
                    // A rename is recorded as a change to the new path and a DELETED entry for the
                    // old path.
                    case RENAME:
                        // The old path is filtered on its own because the extension can change:
                        // Foo.txt renamed to Foo.java gives only MODIFIED Foo.java, while Foo.java
                        // renamed to Foo.kt gives only DELETED Foo.java.
                        if (!shouldFilter(diff.getOldPath())) {
                            changes.add(new CodeIndexManager.FileChange(diff.getOldPath(), ChangeType.DELETED, null));
                        }
                        changeType = ChangeType.MODIFIED;
                        path = diff.getNewPath();
                        hash = calculateFileHash(path);
                        break;
                    // A copy leaves its source untouched, so only the new path is reported, as
                    // ADDED.
                    case COPY:
                        changeType = ChangeType.ADDED;
                        path = diff.getNewPath();
                        hash = calculateFileHash(path);
                        break;
                    default:
                        log.warn("change type: {}", diff.getChangeType());
                        continue;
                }
                // 应用过滤规则
                if (shouldFilter(path)) {
                    continue;
                }

                changes.add(new CodeIndexManager.FileChange(path, changeType, hash));
            }
        } catch (Exception e) {
            log.error("get diff file failed: baseCommit={},exception:{}", baseCommitId, e);
            // IndexException must be unchecked, since the method declares no throws; any JGit
            // error also ends up here.
            throw new IndexException("local branch is too old ,please update branch", e);
        }

        // Entries that are equal by FileChange's equals and hashCode collapse into one.
        return new ArrayList<>(new HashSet<>(changes));
    }

    /**
     * Lists uncommitted work from git status. Staged new files and untracked files become ADDED,
     * staged (changed) and unstaged (modified) edits become MODIFIED, and staged removals and
     * files deleted from disk (missing) become DELETED. Only .java paths are kept.
     */
    public List<CodeIndexManager.FileChange> getLocalChanges() {
        List<CodeIndexManager.FileChange> changes = new ArrayList<>();
        try {
            // Status compares HEAD, the index and the working tree; the untracked set leaves out
            // files ignored by .gitignore.
            Status status = git.status().call();

            for (String file : status.getAdded()) {
                if (shouldFilter(file)) {
                    continue;
                }

                String hash = calculateFileHash(file);
                changes.add(new CodeIndexManager.FileChange(file, ChangeType.ADDED, hash));
            }

            for (String file : status.getModified()) {
                if (shouldFilter(file)) {
                    continue;
                }

                String hash = calculateFileHash(file);
                changes.add(new CodeIndexManager.FileChange(file, ChangeType.MODIFIED, hash));
            }

            // A file staged and then edited again is in both modified and changed, so it gives two
            // MODIFIED entries with the same hash; the final HashSet is where they can merge.
            for (String file : status.getChanged()) {
                if (shouldFilter(file)) {
                    continue;
                }

                String hash = calculateFileHash(file);
                changes.add(new CodeIndexManager.FileChange(file, ChangeType.MODIFIED, hash));
            }

            for (String file : status.getRemoved()) {
                if (shouldFilter(file)) {
                    continue;
                }

                changes.add(new CodeIndexManager.FileChange(file, ChangeType.DELETED, null));
            }

            for (String file : status.getMissing()) {
                if (shouldFilter(file)) {
                    continue;
                }

                changes.add(new CodeIndexManager.FileChange(file, ChangeType.DELETED, null));
            }

            for (String file : status.getUntracked()) {
                if (shouldFilter(file)) {
                    continue;
                }

                String hash = calculateFileHash(file);
                changes.add(new CodeIndexManager.FileChange(file, ChangeType.ADDED, hash));
            }

        } catch (Exception e) {
            // Errors are only logged, and the method returns the changes gathered up to the
            // failure, possibly none.
            log.error("get local change failed:{}", e);
        }

        HashSet<CodeIndexManager.FileChange> fileChanges = new HashSet<>(changes);
        return new ArrayList<>(fileChanges);
    }

    // Expand the diffFile object or apply the filtering rules here
    private boolean shouldFilter(String filePath) {
        // just index java files
        if (!filePath.endsWith(".java")) {
            // True means the path is dropped; the match is case-sensitive, so Foo.JAVA is dropped
            // too.
            return true;
        }

        return false;
    }

    /**
     * Prepare treeiterator
     *
     * @param objectId The ID of the commit object
     * @return AbstractTreeIterator
     */
    private AbstractTreeIterator prepareTreeParser(ObjectId objectId) throws IOException {
        // objectId must name a commit, or parseCommit fails and the exception reaches
        // getDiffFiles' catch; the parser is set to that commit's root tree for DiffCommand to
        // walk.
        try (RevWalk walk = new RevWalk(repository)) {
            RevCommit commit = walk.parseCommit(objectId);
            RevTree tree = commit.getTree();

            CanonicalTreeParser treeParser = new CanonicalTreeParser();
            // reset reads the root tree's bytes into the parser at once, so the reader can be
            // closed right after.
            try (ObjectReader reader = repository.newObjectReader()) {
                treeParser.reset(reader, tree.getId());
            }

            return treeParser;
        }
    }

    /**
     * Calculate the file hash value
     */
    private String calculateFileHash(String filePath) {
        // The result is FileUtil.calculateHash of the file on disk now, not of any committed blob.
        return FileUtil.calculateHash(new File(projectPath, filePath));
    }

    public void close() {
        // A Git built with new Git(repository) does not close the repository it was given, hence
        // the second call; the object must not be used afterwards.
        this.git.close();
        this.repository.close();
    }

    @Override
    public String getLatestPushedCommitId() {
        // Reads a local remote-tracking ref, which fetch and push keep up to date, so no network
        // is used; any exception gives null.
        RevWalk revWalk = null;

        try {
            log.info("Successfully opened the Git repository:{}", projectPath);

            String currentBranch = repository.getBranch();
            log.info("current branch: {}", currentBranch);

            // 2. get the remote branch reference
            String remoteBranch = "refs/remotes/origin/" + currentBranch;
            // Example: on branch dev this looks up refs/remotes/origin/dev. Only a remote named
            // origin and the same branch name are tried.
            Ref remoteRef = repository.findRef(remoteBranch);

            // A missing ref, as for a branch that was never pushed or fetched or for a detached
            // HEAD, falls back to the local HEAD id, which is null when the repository has no
            // commits.
            if (remoteRef == null) {
                log.error("Remote tracking branch not found: {}, possibly this branch has not been pushed to the remote yet.",remoteBranch);

                String currentCommitId = getCurrentCommitId();
                log.info("Switch to obtaining the latest commitId,commitId:{}", currentCommitId);
                return currentCommitId;
            }

            // 3. get the latest commit id on the remote branch
            ObjectId remoteCommitId = remoteRef.getObjectId();

            // 4. parse Commit objects
            revWalk = new RevWalk(repository);
            RevCommit remoteCommit = revWalk.parseCommit(remoteCommitId);

            // 5. Extract commit information
            String commitId = remoteCommit.getName();
            String shortCommitId = remoteCommit.abbreviate(7).name();
            String commitMessage = remoteCommit.getShortMessage();
            String authorName = remoteCommit.getAuthorIdent().getName();
            long commitTime = remoteCommit.getCommitTime();

            log.info("Obtained the latest pushed commit information from the remote branch:");
            log.info("  - CommitId: {}", commitId);
            log.info("  - short CommitId: {}", shortCommitId);
            log.info("  - commit message: {}", commitMessage);
            log.info("  - author: {}", authorName);
            // Commit time is in seconds since the epoch and Date takes milliseconds, hence the
            // factor 1000.
            log.info("  - commit time: {}", new Date(commitTime * 1000L));

            // 6.Check if there are any unpushed commits locally (optional)
            ObjectId localHeadId = repository.resolve("HEAD");
            // This only checks that the two ids differ and logs both; it does not change the value
            // returned.
            if (localHeadId != null && !localHeadId.equals(remoteCommitId)) {
                RevCommit localCommit = revWalk.parseCommit(localHeadId);
                log.info("Detected unpushed commits locally:");
                log.info("  - local HEAD: {}", localCommit.abbreviate(7).name());
                log.info("  - remote HEAD: {}", shortCommitId);
                log.info("Excluded unpublished commits, returned the latest CommitId of the remote branch.");
            }

            return commitId;

        } catch (IOException e) {
            log.error("IO exception occurred while reading the Git repository: {}", e.getMessage(), e);
        } catch (Exception e) {
            log.error("Unknown exception occurred when obtaining CommitId: {}", e.getMessage(), e);
        } finally {
            // Only the walk is closed; git and repository belong to this object and stay open
            // for its later calls until close().
            if (revWalk != null) {
                revWalk.close();
                log.debug("RevWalk resources have been closed.");
            }
        }

        return null;
    }

    /**
     * Retrieve the file content under the specified commitId
     *
     * @param repoPath The file path of the Git repository
     * @param commitId The commit ID to be retrieved (supports full ID, short ID, branch name, tag name, HEAD, etc.)
     * @param filePath The relative path to the file (relative to the root directory of the repository, such as "src/main/java/MyClass.java")
     * @return The content of the file, or null if the content is not available
     */
    public String getFileContentByCommit(String repoPath, String commitId, String filePath) {
        // Reads the blob for filePath from the tree of the commit that commitId resolves to, taken
        // from the object database and not from the working tree; it returns null on any failure.
        RevWalk revWalk = null;
        TreeWalk treeWalk = null;

        try {
            // 2. parsing commitId
            log.info("Get file content - CommitId: {}, File path: {}", commitId, filePath);
            // A revision that does not resolve returns null before any walk is opened, so the
            // finally has nothing to close.
            ObjectId objectId = repository.resolve(commitId);

            if (objectId == null) {
                log.error("Invalid CommitId: {}", commitId);
                return null;
            }

            // 3. 获取commit对象和文件树
            revWalk = new RevWalk(repository);
            RevCommit commit = revWalk.parseCommit(objectId);
            RevTree tree = commit.getTree();

            // 4. 使用TreeWalk查找文件
            treeWalk = new TreeWalk(repository);
            treeWalk.addTree(tree);
            treeWalk.setRecursive(true);
            // filePath must be relative to the repository root and use '/' separators; the
            // recursive walk lets the filter reach entries in nested directories.
            treeWalk.setFilter(PathFilter.create(filePath));

            if (!treeWalk.next()) {
                log.error("File not found in submission {}: {}", commitId, filePath);
                return null;
            }

            // 5. read file content
            ObjectId blobId = treeWalk.getObjectId(0);
            ObjectLoader loader = repository.open(blobId);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            loader.copyTo(out);

            // The bytes are decoded as UTF-8, with invalid sequences replaced rather than
            // rejected.
            String content = out.toString(StandardCharsets.UTF_8.name());
            log.info("Successfully retrieved file content, file size: {} bytes", content.length());
            return content;

        } catch (IOException e) {
            log.error("IO exception occurred while retrieving file content: {}", e.getMessage(), e);
        } catch (Exception e) {
            log.error("Unknown exception occurred while retrieving file content: {}", e.getMessage(), e);
        } finally {
            // 6. 清理资源
            if (treeWalk != null) {
                treeWalk.close();
                log.debug("TreeWalk resource has been closed.");
            }
            // The shared repository stays open, as in getLatestPushedCommitId.
            if (revWalk != null) {
                revWalk.close();
                log.debug("RevWalkb resource has been closed.");
            }
        }

        return null;
    }

    /**
     * Retrieve the list of file paths under the specified commitId
     *
     * @param commitId The commit ID to be retrieved (supports full ID, short ID, branch name, tag name, HEAD, etc.)
     * @return The list of file paths (relative to the root directory of the repository), or an empty list if no content is available
     */
    public List<String> getFileListByCommit(String commitId) {
        // Returns every file path in the commit's tree, with no .java filter; directories are not
        // listed because the walk is recursive.
        RevWalk revWalk = null;
        TreeWalk treeWalk = null;
        // The list is filled as the walk runs, so an exception mid-walk returns a partial list; a
        // revision that does not resolve gives an empty one.
        List<String> fileList = new ArrayList<>();

        try {
            log.info("Get all files in the commit - CommitId: {}", commitId);
            ObjectId objectId = repository.resolve(commitId);

            if (objectId == null) {
                log.error("Invalid CommitId: {}", commitId);
                return fileList;
            }

            revWalk = new RevWalk(repository);
            RevCommit commit = revWalk.parseCommit(objectId);
            RevTree tree = commit.getTree();

            // use treeWalk to get file list
            treeWalk = new TreeWalk(repository);
            treeWalk.addTree(tree);
            treeWalk.setRecursive(true);

            while (treeWalk.next()) {
                String path = treeWalk.getPathString();
                fileList.add(path);
            }

            log.info("he submission contains {} files.", fileList.size());
            return fileList;
        } catch (IOException e) {
            log.error("IO exception occurred while retrieving the file list: {}", e.getMessage(), e);
        } catch (Exception e) {
            log.error("Unknown exception occurred while retrieving the file list: {}", e.getMessage(), e);
        } finally {
            if (treeWalk != null) {
                treeWalk.close();
            }
            if (revWalk != null) {
                revWalk.close();
            }
        }

        return fileList;
    }

    /**
     * Get a list of file paths that have changed in the specified index
     *
     * @param commitId   submission ID
     * @param commitFiles List of file paths at the given commit ID
     */
    @Override
    public List<String> getChangedFiles(String commitId, List<String> commitFiles) throws Exception {
        // Keeps only paths from commitFiles that differ between commitId and HEAD or have
        // uncommitted edits or deletions. Example: with commitFiles [A.java, B.java], a later
        // commit changing A.java and adding C.java, and B.java edited on disk, the result is
        // A.java and B.java in no set order. Exceptions propagate to the caller.
        Set<String> commitFileSet = new HashSet<>(commitFiles);
        Set<String> changedFiles = new HashSet<>();

        List<DiffEntry> diffs = getCommittedDiffs(git, commitId);
        for (DiffEntry diff : diffs) {
            // For a rename only the new path is checked, so this loop does not match the old path
            // in commitFiles.
            String filePath = getFilePath(diff);
            if (commitFileSet.contains(filePath)) {
                changedFiles.add(filePath);
            }
        }

        // Added and untracked files are not part of this set.
        Set<String> uncommittedChanges = getUncommittedChanges(git);
        for (String file : uncommittedChanges) {
            if (commitFileSet.contains(file)) {
                changedFiles.add(file);
            }
        }
        return new ArrayList<>(changedFiles);
    }

    /**
     * Collects every file path in the tree of commitId as a set; errors are thrown to the caller.
     */
    private static Set<String> getFilesInCommit(Repository repository, String commitId) throws IOException {
        Set<String> files = new HashSet<>();
        try (RevWalk revWalk = new RevWalk(repository)) {
            ObjectId commitObjectId = repository.resolve(commitId);
            RevCommit commit = revWalk.parseCommit(commitObjectId);
            RevTree tree = commit.getTree();

            try (TreeWalk treeWalk = new TreeWalk(repository)) {
                treeWalk.addTree(tree);
                treeWalk.setRecursive(true);

                while (treeWalk.next()) {
                    files.add(treeWalk.getPathString());
                }
            }
        }
        return files;
    }

    private List<DiffEntry> getCommittedDiffs(Git git, String commitId) throws Exception {
        // Builds the old tree parser from commitId and the new one from HEAD, both reset through
        // this one reader, then diffs them; unlike in getDiffFiles, failures propagate.
        try (ObjectReader reader = repository.newObjectReader()) {
            ObjectId oldCommitId = repository.resolve(commitId);
            CanonicalTreeParser oldTreeParser = new CanonicalTreeParser();
            try (RevWalk revWalk = new RevWalk(repository)) {
                RevCommit oldCommit = revWalk.parseCommit(oldCommitId);
                oldTreeParser.reset(reader, oldCommit.getTree());
            }

            // HEAD tree
            ObjectId headId = repository.resolve("HEAD");
            CanonicalTreeParser newTreeParser = new CanonicalTreeParser();
            try (RevWalk revWalk = new RevWalk(repository))
            {
                RevCommit headCommit = revWalk.parseCommit(headId);
                newTreeParser.reset(reader, headCommit.getTree());
            }

            // get diffFile
            return git.diff().setOldTree(oldTreeParser).setNewTree(newTreeParser).call();
        }
    }

    private Set<String> getUncommittedChanges(Git git) throws Exception {
        // Union of the modified, changed, missing and removed paths from git status; a path found
        // in several sets appears once.
        Set<String> changes = new HashSet<>();
        Status status = git.status().call();
        changes.addAll(status.getModified());
        changes.addAll(status.getChanged());
        changes.addAll(status.getMissing());
        changes.addAll(status.getRemoved());
        return changes;
    }

    private String getFilePath(DiffEntry diff) {
        // DELETE has /dev/null as its new path, so the old path is used; RENAME, COPY and the
        // other types report the new path.
        switch (diff.getChangeType()) {
            case DELETE:
                return diff.getOldPath();
            default:
                return diff.getNewPath();
        }
    }
}
