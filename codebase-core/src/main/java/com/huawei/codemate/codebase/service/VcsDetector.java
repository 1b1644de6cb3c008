/*
 * Reports which version control system a project root uses by checking for a .git, .svn or .hg
 * directory directly under it, in that order, and returns NONE otherwise. detectAsString returns
 * the name of that result.
 */
package com.huawei.codemate.codebase.service;

import com.huawei.codemate.codebase.api.model.VcsType;

import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 版本控制系统检测器
 * 负责识别项目使用的VCS类型（Git/SVN/Mercurial/None）
 */
public class VcsDetector {

    private static final Logger log = LoggerFactory.getLogger(VcsDetector.class);

    /**
     * 检测项目的VCS类型
     *
     * @param projectRoot 项目根目录
     * @return VCS类型
     */
    public VcsType detect(Path projectRoot) {
        // A null or non-directory root gives NONE with a warning instead of an exception.
        if (projectRoot == null || !Files.isDirectory(projectRoot)) {
            log.warn("Invalid project root: {}", projectRoot);
            return VcsType.NONE;
        }

        // 按优先级顺序检测VCS
        if (Files.isDirectory(projectRoot.resolve(".git"))) {
            // The first hit wins, so a root with both .git and .svn reports GIT. A .git that is a
            // regular file rather than a directory is not counted.
            log.info("Detected Git repository at: {}", projectRoot);
            return VcsType.GIT;
        }

        if (Files.isDirectory(projectRoot.resolve(".svn"))) {
            log.info("Detected SVN repository at: {}", projectRoot);
            return VcsType.SVN;
        }

        if (Files.isDirectory(projectRoot.resolve(".hg"))) {
            log.info("Detected Mercurial repository at: {}", projectRoot);
            return VcsType.HG;
        }

        log.info("No VCS detected at: {}", projectRoot);
        return VcsType.NONE;
    }

    /**
     * 检测项目的VCS类型（返回字符串）
     *
     * @param projectRoot 项目根目录
     * @return VCS类型字符串
     */
    public String detectAsString(Path projectRoot) {
        // An invalid root yields the name of NONE.
        return detect(projectRoot).getName();
    }
}
