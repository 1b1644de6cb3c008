/*
 * Declares the operations an indexing backend offers for a project: starting index management with
 * a future result, reading index start times and codebase ids by project path, turning raw search,
 * personal-search and chain results into JSON objects, pausing, resuming or deleting indexing, and
 * reporting the current file, progress and file count.
 */
package com.huawei.codemate.codebase;

import com.google.gson.JsonObject;
import com.huawei.codemate.codebase.api.model.IndexProgress;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface CodeBaseInterface {
    CompletableFuture<CodeIndexManager.IndexResult> executeIndexManagement(boolean compareVersion);

    List<Long> getLastIndexStartTime(String projectPath) throws IOException;

    List<String> getOrCreateCodebaseId(String projectPath);

    List<JsonObject> filterSearchResult(List<Object> contentList);

    List<List<JsonObject>> filterSearchResult(List<Object> ragResultList, List<Object> contentList);

    List<JsonObject> filterPersonalSearchResult(List<Object> ragResultList);

    List<JsonObject> fillChains(List<Object> chains);

    void pauseIndexing(String projectPath);

    void continueIndexing(String projectPath);

    void deleteIndexing(String projectPath);

    String getIndexingFile();

    IndexProgress getIndexingStatus();

    int getProjectFileCount();
}
