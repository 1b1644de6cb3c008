/*
 * Helpers for a project's source files. They decide whether a name counts as a supported code
 * file, hash file contents with SHA-256, and write files or supplied text into a zip stream under
 * their project-relative paths. They also cut a 1-based inclusive line range out of a file.
 * addText uses readLines: it takes the path and line bounds from a JSON object's metadata and
 * stores the resulting text on both the object and its metadata. Failures mostly become null, an
 * empty string or a skipped entry rather than exceptions.
 */
package com.huawei.codemate.codebase.utils;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {
    private static final Logger log = LoggerFactory.getLogger(FileUtil.class);
    private static final Set<String> CODE_FILE_EXTENSIONS = new HashSet<>(Arrays.asList(
            // Java
            "java",
            // C/C++
            "c", "cpp", "cc", "cxx", "h", "hpp", "hh", "hxx",
            // C#
            "cs",
            // Python
            "py",
            // JavaScript/TypeScript
            "js", "jsx", "ts", "tsx",
            // PHP
            "php", "phtml",
            // Ruby
            "rb", "erb",
            // Go
            "go",
            // Rust
            "rs",
            // Swift
            "swift",
            // Kotlin
            "kt", "kts",
            // Scala
            "scala"));
    /**
     * Only these extensions pass isCodeFile, compared in lower case, so "Foo.JAVA" matches.
     */
    private static final Set<String> SUPPORT_FILE_EXTENSIONS = new HashSet<>(Arrays.asList("java"));

    /**
     * Check whether a file is a code file.
     *
     * @param fileName File name
     * @return true if and only if the file is code, otherwise false.
     */
    public static boolean isCodeFile(String fileName) {
        if (fileName == null || fileName.trim().isEmpty()) {
            return false;
        }
        // getFileExtension already lowercases and gives "" for names without an extension, and ""
        // is never in the set.
        String extension = getFileExtension(fileName);
        return SUPPORT_FILE_EXTENSIONS.contains(extension.toLowerCase(Locale.ENGLISH));
    }

    private static String getFileExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        // Examples: "Foo.java" gives "java"; "dir.v2/Makefile" gives "" because the dot comes
        // before the last '/'; "Foo." gives "" because the dot is the last char; ".gitignore"
        // gives "gitignore".
        int lastDotIndex = fileName.lastIndexOf('.');
        int lastSeparatorIndex = Math.max(
                fileName.lastIndexOf('/'),
                fileName.lastIndexOf('\\'));

        // Make sure the dot is after the last path separator and not the last char
        if (lastDotIndex > lastSeparatorIndex && lastDotIndex < fileName.length() - 1) {
            return fileName.substring(lastDotIndex + 1).toLowerCase(Locale.ENGLISH);
        }
        return "";
    }

    /**
     * Calculate the hash value of a file.
     *
     * @param file File
     * @return Hash value
     */
    public static String calculateHash(File file) {
        // A missing file yields null, the same as a read or digest failure, so callers cannot tell
        // these cases apart.
        if (!file.exists()) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            try (FileInputStream fis = new FileInputStream(file)) {
                // Reads in 8 KB chunks so a large file is never held whole in memory; the result
                // is 64 lowercase hex chars.
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    digest.update(buffer, 0, bytesRead);
                }
            }
            byte[] hashBytes = digest.digest();
            return bytesToHex(hashBytes);
        } catch (NoSuchAlgorithmException | IOException e) {
            return null;
        }
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            // %02x formats a negative byte as unsigned, so -1 becomes "ff" and 10 becomes "0a",
            // keeping every byte at exactly two chars.
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }

    /**
     * Add the file to the zip file.
     *
     * @param zos         ZipOutputStream object
     * @param filePath    Path
     * @param projectPath Project path
     * @throws IOException IOException
     */
    public static void addFileToZip(ZipOutputStream zos, String filePath, String projectPath) throws IOException {
        // The entry name is filePath as passed, while the bytes come from that path resolved
        // against projectPath; a missing path or a directory is skipped without error.
        File file = Paths.get(projectPath).resolve(filePath).toFile();
        if (file.exists() && file.isFile()) {
            ZipEntry zipEntry = new ZipEntry(filePath);
            zos.putNextEntry(zipEntry);
            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] buffer = new byte[4096];
                int length;
                while ((length = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, length);
                }
            } finally {
                // Closing the entry in finally leaves the stream ready for the next entry even if
                // reading fails partway.
                zos.closeEntry();
            }
        }
    }

    /**
     * Add the file content to the zip file.
     *
     * @param zos         ZipOutputStream object
     * @param filePath    File path
     * @param projectPath Project path
     * @param content     File content
     * @throws IOException IOException
     */
    public static void addContentToZip(ZipOutputStream zos,
                                       String filePath,
                                       String projectPath,
                                       String content) throws IOException {
        File file = Paths.get(projectPath).resolve(filePath).toFile();
        // The file must exist on disk, but its bytes are not read; the supplied content is written
        // as UTF-8 instead.
        if (file.exists() && file.isFile()) {
            // Checked before putNextEntry, so null content leaves no empty entry in the archive.
            if (content == null) {
                log.warn("The file content is null, skipping addition: {}", filePath);
                return;
            }
            ZipEntry zipEntry = new ZipEntry(filePath);
            zos.putNextEntry(zipEntry);

            try {
                byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
                zos.write(bytes);
                log.info("Successfully added content to zip: {}, size: {} bytes", filePath, bytes.length);
            } finally {
                zos.closeEntry();
            }
        }
    }

    /**
     * Add the text to the JsonObject.
     *
     * @param jsonObject JsonObject
     * @param projectPath Project path
     */
    public static void addText(JsonObject jsonObject, String projectPath) {
        // Only the metadata key is checked; endLineNumber, startLineNumber and path must also be
        // present, or the Gson accessors throw.
        if (!jsonObject.has("metadata")) {
            log.error("jsonObject has not metadata");
            log.debug("jsonObject :{}", jsonObject);
            return;
        }
        JsonObject metadata = jsonObject.get("metadata").getAsJsonObject();
        int endLineNumber = metadata.get("endLineNumber").getAsInt();
        int startLineNumber = metadata.get("startLineNumber").getAsInt();
        String path = metadata.get("path").getAsString();
        log.debug("metadata:{},path:{},endLineNumber:{},startLineNumber:{}",
                metadata.toString(),
                path,
                endLineNumber,
                startLineNumber);
        String text = readLines(projectPath, path, startLineNumber, endLineNumber);
        log.debug("addText text:{}",text);
        jsonObject.addProperty("text", text);
        metadata.addProperty("text", text);
        jsonObject.add("metadata", metadata);
    }

    /**
     * Returns lines startLine to endLine, 1-based and inclusive, joined with "\n" and with no
     * trailing newline; every invalid input or read failure gives "" instead of an exception.
     */
    public static String readLines(String projectPath, String relativePath, Integer startLine, Integer endLine) {
        try {
            if (startLine == null || endLine == null) {
                return "";
            }
            Path filePath = Paths.get(projectPath, relativePath);
            log.info("filltext filePath:{}", filePath);

            if (!Files.exists(filePath)) {
                log.error("File does not exist: " + filePath);
                return "";
            }
            if (startLine < 1 || endLine < startLine) {
                log.error("Invalid line range: " + startLine + "-" + endLine);
                return "";
            }

            // readAllLines decodes as UTF-8, so undecodable bytes raise an IOException that also
            // ends in "".
            List<String> allLines = Files.readAllLines(filePath);

            if (startLine > allLines.size()) {
                log.error("Start line exceeds file length: " + startLine);
                return "";
            }
            int end = Math.min(endLine, allLines.size());
            return allLines.subList(startLine - 1, end)
                    .stream()
                    .collect(Collectors.joining("\n"));
        } catch (IOException e) {
            log.error("Failed to read file: " + e.getMessage());
            return "";
        }
    }
}
