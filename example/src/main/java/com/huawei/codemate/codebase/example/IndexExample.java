package com.huawei.codemate.codebase.example;

import com.huawei.codemate.codebase.CodeIndexManager;
import com.huawei.codemate.codebase.api.ApiFunctions;
import com.huawei.codemate.codebase.utils.ConfigReader;

import java.nio.file.Path;

/**
 * Builds CodeIndexManager for the project folder given as the argument, as the IDE plug-in does,
 * runs one manual index and prints its progress, its result and the indexing status.
 */
public class IndexExample {
    public static void main(String[] args) throws Exception {
        Path project = Path.of(args[0]).toAbsolutePath().normalize();
        String user = System.getProperty("user.name");
        CodeIndexManager manager = new CodeIndexManager(project.toString(), 0L, project.toUri().toString(),
                ConfigReader.getString("codebase.server.url"), user, user, "local", project.getFileName().toString(),
                ".codemate", ApiFunctions::request, ApiFunctions::upload, progress -> {
                    System.out.println("progress: " + progress);
                    return null;
                });
        CodeIndexManager.IndexResult result = manager.executeIndexManagement(false).get();
        System.out.println("result: success=" + result.isSuccess() + ", message=" + result.getMessage());
        System.out.println("status: " + manager.getIndexingStatus());
        manager.destroy();
        System.exit(0);
    }
}
