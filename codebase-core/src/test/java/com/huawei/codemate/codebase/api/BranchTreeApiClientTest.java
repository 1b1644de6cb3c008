package com.huawei.codemate.codebase.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.codemate.codebase.CodeIndexManager.FileComparisonResult;
import com.huawei.codemate.codebase.api.model.ChangeType;
import com.huawei.codemate.codebase.api.model.CodebaseData;
import com.huawei.codemate.codebase.api.model.CodebaseRequest;
import com.huawei.codemate.codebase.api.model.IndexException;
import com.huawei.codemate.codebase.api.model.IndexInfo;
import com.huawei.codemate.codebase.api.model.RetryException;
import com.huawei.codemate.codebase.service.FileComparisonService.FileUploadRequest;

import indexserver.IndexServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BranchTreeApiClientTest {
    private static IndexServer server;

    @TempDir
    Path root;

    @BeforeAll
    static void startServer() throws IOException {
        server = new IndexServer(0, 10000);
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    private String write(String path, String text) throws IOException {
        Files.createDirectories(root.resolve(path).getParent());
        return Files.writeString(root.resolve(path), text).toString();
    }

    @Test
    void uploadFileToIndexSendsTheFileAndCountsOneThatDoesNotParseAsDone() throws IOException {
        BranchTreeApiClient client = new BranchTreeApiClient(server.baseUrl(), ApiFunctions::request,
                ApiFunctions::upload);

        assertTrue(client.uploadFileToIndex("cb-upload", write("src/A.java", "class A { void a() {} }"),
                "src/A.java", 2));
        assertTrue(client.uploadFileToIndex("cb-upload", write("src/Broken.java", "class {"),
                "src/Broken.java", 2));

        assertEquals(Set.of("src/A.java"), server.files("cb-upload").keySet());
        assertEquals(1, client.getCodebaseIndex("cb-upload").getTotalFiles());
    }

    @Test
    void uploadFileToIndexRetriesOrGivesUpAsTheServerAnswers() throws IOException {
        String file = write("src/A.java", "class A {}");
        BranchTreeApiClient tooMany = new BranchTreeApiClient(server.baseUrl(), ApiFunctions::request,
                map -> Map.of("code", 429, "data", ""));
        assertThrows(RetryException.class, () -> tooMany.uploadFileToIndex("cb", file, "src/A.java", 1));

        BranchTreeApiClient gone = new BranchTreeApiClient(server.baseUrl(), ApiFunctions::request,
                map -> Map.of("code", 404, "data", "{\"success\":false,\"message\":\"codebase_id_not_exist\"}"));
        assertFalse(gone.uploadFileToIndex("cb", file, "src/A.java", 2));

        BranchTreeApiClient failing = new BranchTreeApiClient(server.baseUrl(), ApiFunctions::request,
                map -> Map.of("code", 500, "data", "{\"success\":false,\"message\":\"busy\"}"));
        assertThrows(RetryException.class, () -> failing.uploadFileToIndex("cb", file, "src/A.java", 2));
        assertTrue(failing.uploadFileToIndex("cb", file, "src/A.java", 1));
    }

    @Test
    void uploadFileChangesPutsASignedArchiveThatThePipelineIndexes() throws Exception {
        write("src/A.java", "class A {}");
        write("src/B.java", "class B { int b; }");
        BranchTreeApiClient client = new BranchTreeApiClient(server.baseUrl(), ApiFunctions::request,
                ApiFunctions::upload);
        CodebaseData ids = client.getCodebaseId(new CodebaseRequest("domain", "user", "git",
                "https://example.invalid/repo.git", "repo", "main", true)).getData();
        String codebaseId = ids.getDiffIndexInfo().getCodebaseId();
        FileComparisonResult changes = new FileComparisonResult(List.of(
                new FileUploadRequest("src/A.java", null, "local_change", ChangeType.ADDED),
                new FileUploadRequest("src/B.java", null, "local_change", ChangeType.MODIFIED)), List.of(), List.of());

        assertTrue(client.uploadFileChanges(changes, codebaseId, ids.getFullIndexList().get(0).getCodebaseId(),
                "c1", root.toString()));

        IndexInfo info = client.getCodebaseIndex(codebaseId);
        for (int i = 0; i < 100 && !"INDEXED".equals(info.getStatus()); i++) {
            Thread.sleep(100);
            info = client.getCodebaseIndex(codebaseId);
        }
        assertEquals("INDEXED", info.getStatus());
        assertEquals("c1", info.getLatestIndexedCommitId());
        assertEquals(Set.of("src/A.java", "src/B.java"), server.files(codebaseId).keySet());
    }

    @Test
    void uploadToServerFailsWhenTheObjectStorageRefusesThePut() throws IOException {
        // The signed URL's signature no longer holds, as when it has expired.
        BranchTreeApiClient client = new BranchTreeApiClient(server.baseUrl(), map -> {
            Map<String, Object> response = ApiFunctions.request(map);
            if (((String) map.get("url")).contains("/obs?")) {
                response.put("data", ((String) response.get("data")).replace("signature=", "signature=0"));
            }
            return response;
        }, ApiFunctions::upload);
        String codebaseId = client.getCodebaseId(new CodebaseRequest("domain", "user", "git",
                "https://example.invalid/put.git", "repo", "main", true)).getData().getDiffIndexInfo().getCodebaseId();
        File archive = new File(write("archive.zip", "archive"));

        assertThrows(IndexException.class, () -> client.uploadToServer(archive, codebaseId));
    }
}
