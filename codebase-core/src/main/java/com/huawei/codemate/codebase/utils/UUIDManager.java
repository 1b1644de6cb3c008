/*
 * Keeps a codebase ID per branch in a properties file under the project's .codemate/.codebase
 * directory, keyed by branch name, with created.time and modified.time entries added on save. The
 * project path is one static value shared by all callers. setProjectPath or the two-argument
 * getCodebaseId must set it before any lookup or save, and the latter replaces it for every later
 * caller. Reads only return an existing ID and never create one. saveUUIDToFile merges one branch
 * entry into the file through a temp file and a rename. File reads and writes are serialized on
 * LOCK, which covers only this JVM.
 */
package com.huawei.codemate.codebase.utils;

import com.huawei.codemate.codebase.api.model.IndexException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UUIDManager {
    private static final Logger log = LoggerFactory.getLogger(UUIDManager.class);
    private static final String CONFIG_DIR = ".codemate" + File.separator + ".codebase";
    /**
     * Read by getConfigFile on every lookup and save.
     */
    private static String projectPath;
    private static final Object LOCK = new Object();
    private static final String UUID_FILE = "codebaseId.properties";

    public static void setProjectPath(String projectPath) {
        UUIDManager.projectPath = projectPath;
    }

    /**
     * Get the codebase ID.
     *
     * @param branchName         Branch name
     * @return codebase ID. If the ID does not exist or fails to be obtained, return null.
     */
    public static String getCodebaseId(String branchName) {
        // Soft variant: a blank path or a missing ID gives null, where the two-argument form
        // throws IndexException.
        if (StringUtils.isBlank(projectPath)) {
            log.error("projectPath is null :{}", projectPath);
            return null;
        }
        String s = loadUUID(branchName);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return s;
    }

    /**
     * Class-level synchronized only orders calls to this method; the path it stores is then used
     * by every later call to the other methods.
     */
    public static synchronized String getCodebaseId(String branchName, String path) {
        projectPath = path;
        if (StringUtils.isBlank(projectPath)) {
            log.error("projectPath is null :{}", projectPath);
            throw new IndexException("projectPath is null");
        }
        String s = loadUUID(branchName);
        if (StringUtils.isBlank(s)) {
            throw new IndexException("get codebaseId failed:{}");
        }
        return s;
    }

    /**
     * A missing file or a missing branch entry returns null; no ID is generated here.
     */
    private static String loadUUID(String branchName) {
        synchronized (LOCK) {
            try {
                // getConfigFile also creates the .codemate/.codebase directory, so even a lookup
                // leaves that directory behind.
                File configFile = getConfigFile();
                if (!configFile.exists()) {
                   return null;
                }
                String uuid = readUUIDFromFile(configFile, branchName);
                if (uuid == null) {
                    return null;
                }
                log.info("Load an existing UUID: {}", uuid);
                return uuid;
            } catch (IOException e) {
                log.info("handle uuid failed: {}", e.getMessage());
                return null;
            }
        }
    }

    private static String readUUIDFromFile(File configFile, String branchName) throws IOException {
        Properties props = new Properties();
        try (InputStream input = new FileInputStream(configFile)) {
            props.load(input);
            String uuidStr = props.getProperty(branchName);
            // A whitespace-only value counts as absent; a non-blank one is returned untrimmed.
            if (uuidStr != null && !uuidStr.trim().isEmpty()) {
                return uuidStr;
            }
            return null;
        } catch (Exception e) {
            log.info("readUUID failed:{}", e);
            return null;
        }
    }

    /**
     * Write the codebase ID to the file.
     *
     * @param uuid       UUID
     * @param branchName Branch with the ID
     */
    public static boolean saveUUIDToFile(String uuid, String branchName) throws IOException {
        try {
            File configFile = getConfigFile();
            // getConfigFile never returns null, so only a null uuid or branchName trips these
            // checks; the NullPointerException is caught below and becomes false.
            Objects.requireNonNull(configFile, "configFile cannot be null");
            Objects.requireNonNull(uuid, "uuid cannot be null");
            Objects.requireNonNull(branchName, "branchName cannot be null");

            File parentDir = configFile.getParentFile();
            if (parentDir != null) {
                if (!parentDir.exists()) {
                    // The second exists() check keeps a directory that another caller created at
                    // the same moment from counting as a failure.
                    if (!parentDir.mkdirs() && !parentDir.exists()) {
                        log.info("create parent dir failed,uuid:{}", uuid);
                        return false;
                    }
                }
            }
            synchronized (LOCK) {
                log.info("get LOCK");
                Properties props = new Properties();
                if (configFile.exists()) {
                    log.info("config file exists");
                    try (FileInputStream fis = new FileInputStream(configFile)) {
                        props.load(fis);
                    } catch (IOException e) {
                        // If the existing file cannot be read, it is replaced by one holding only
                        // this entry and the timestamps, so the other branches' IDs are lost.
                        log.warn("Failed to load existing config, will create new: {}", e.getMessage());
                    }
                }
                props.setProperty(branchName, uuid);
                // created.time is set on the first save and kept afterwards; modified.time is
                // refreshed on every save; both are epoch milliseconds.
                if (!props.containsKey("created.time")) {
                    props.setProperty("created.time", String.valueOf(System.currentTimeMillis()));
                }
                props.setProperty("modified.time", String.valueOf(System.currentTimeMillis()));
                // write to temp file
                File tempFile = new File(configFile.getAbsolutePath() + ".tmp");
                try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                    props.store(fos, "Task UUID Configuration");
                    fos.flush();
                }
                // atomic move
                try {
                    // Writing a .tmp file and then renaming it means readers see either the old
                    // file or the complete new one, never a half-written one. If the file system
                    // cannot move atomically, the temp file is deleted and false is returned.
                    Files.move(tempFile.toPath(), configFile.toPath(),
                            StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                    log.info("write uuid to properties success,uuid:{}", uuid);
                    return true;
                } catch (IOException e) {
                    tempFile.delete();
                    log.info("atomic move failed, uuid:{}, error: {}", uuid, e.getMessage());
                    return false;
                }
            }
        } catch (Exception e) {
            log.info("write uuid to properties failed,uuid:{}", uuid);
            return false;
        }
    }

    private static File getConfigFile() {
        File file = new File(projectPath, CONFIG_DIR);
        if (!file.exists()) {
            try {
                Files.createDirectories(Paths.get(projectPath, CONFIG_DIR));
            } catch (IOException e) {
                log.error("create config file failed:{}", e);
            }
        }
        return new File(projectPath, CONFIG_DIR + File.separator + UUID_FILE);
    }
}
