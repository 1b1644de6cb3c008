/*
 * Wraps the codebase index server's HTTP API. Each JSON call is built as a map of url, method,
 * headers, timeout and body and passed to the injected request function; only an explicit false
 * under success in its result counts as failure. A change set travels as a zip of changed .java
 * files: it is built in the temp directory, sent by PUT to a signed storage URL got from the
 * server, then named in an execute call, after which pollUntilComplete can wait for status
 * INDEXED. Single files go through the separate upload function; other calls read index info, post
 * progress or delete indexed data.
 */
package com.huawei.codemate.codebase.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.huawei.codemate.codebase.CodeIndexManager;
import com.huawei.codemate.codebase.api.model.CodebaseData;
import com.huawei.codemate.codebase.api.model.CodebaseRequest;
import com.huawei.codemate.codebase.api.model.CodebaseResponse;
import com.huawei.codemate.codebase.api.model.IndexException;
import com.huawei.codemate.codebase.api.model.IndexInfo;
import com.huawei.codemate.codebase.api.model.ObsRes;
import com.huawei.codemate.codebase.api.model.RetryException;
import com.huawei.codemate.codebase.service.FileComparisonService;
import com.huawei.codemate.codebase.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BranchTreeApiClient {
    private static final Logger log = LoggerFactory.getLogger(BranchTreeApiClient.class);
    private final Gson gson;
    private final String baseUrl;
    /**
     * Returns a map whose data entry holds the raw response body; every method here casts it to
     * String before parsing it.
     */
    private final Function<Map<String, Object>, Map<String, Object>> function;
    /**
     * Used only by uploadFileToIndex: it receives fileName, filePath, fileAbsPath and codebaseId
     * in place of a body, and its result may carry the HTTP status under code.
     */
    private final Function<Map<String, Object>, Map<String, Object>> uploadFunction;
    /**
     * Pause between status checks; with MAX_WAIT_MINUTES this allows checks at 0, 29, ... 1798
     * seconds, 63 in all when each request returns at once.
     */
    private static final int POLL_INTERVAL_SECONDS = 29;
    private static final int MAX_WAIT_MINUTES = 30;
    public static final double TARGET_PROGRESS = 100.0;


    /**
     * baseUrl is prefixed verbatim to every path, such as /api/v1/codebase/codebase_id, with
     * nothing added or trimmed.
     */
    public BranchTreeApiClient(String baseUrl, Function<Map<String, Object>, Map<String, Object>> function, Function<Map<String, Object>, Map<String, Object>> uploadFunction) {
        this.baseUrl = baseUrl;
        this.gson = new Gson();
        this.function = function;
        this.uploadFunction = uploadFunction;
    }

    /**
     * Posts the request as JSON and maps the data string into a typed response. An explicit false
     * is only logged and the data is still parsed; any exception, including a data entry that is
     * not a String, becomes IndexException.
     */
    public CodebaseResponse<CodebaseData> getCodebaseId(CodebaseRequest codebaseRequest) {
        final HashMap<String, Object> map = new HashMap<>();
        final String url = baseUrl + "/api/v1/codebase/codebase_id";
        map.put("url", url);
        log.info("getCodebaseId real url:{}",map.get("url"));
        final HashMap<String, String> heads = new HashMap<>();
        heads.put("Content-Type", "application/json");
        map.put("headers", heads);
        map.put("method", "POST");
        map.put("timeout", 10000);
        map.put("body", gson.toJson(codebaseRequest));
        try {
            Map<String, Object> response = function.apply(map);
            if (response.get("success") != null && !(Boolean) response.get("success")) {
                log.error("getCodebaseId failed:{}",response.get("message"));
            }
            final String data = (String) response.get("data");
            // The anonymous TypeToken subclass keeps the generic argument, so Gson can build
            // CodebaseData inside the wrapper.
            final Type resultType = new TypeToken<CodebaseResponse<CodebaseData>>() {
            }.getType();
            return gson.fromJson(data, resultType);
        } catch (Exception e) {
            log.error("getCodebaseId failed,exception:{}", e);
            throw new IndexException("getCodebaseId failed,exception:{}", e);
        }
    }

    /**
     * Deletes the server index for a codebase and reports the outcome as a boolean: false on an
     * explicit failure or on any exception, which is logged and not rethrown.
     */
    public boolean deleteParseTask(String codebaseId, String userId) throws IOException {
        final String url = baseUrl + "/api/v1/codebase/rag/index?codebase_id=" + codebaseId;
        final HashMap<String, Object> map = new HashMap<>();
        map.put("url", url);
        log.info("deleteParseTask real url:{}",map.get("url"));
        final HashMap<String, String> heads = new HashMap<>();
        map.put("headers", heads);
        map.put("method", "DELETE");
        map.put("timeout", 10000);

        try {
            Map<String, Object> response = function.apply(map);
            if (response.get("success") != null && !(Boolean) response.get("success")) {
                log.error("delete personal index failed:{}",response.get("message"));
                return false;
            }
            log.info("delete personal index success,response:{}",response.get("data"));
            return true;
        } catch (Exception e) {
            log.error("delete personal index,exception:{}", e);
        }

        return false;
    }

    /**
     * Runs the batch path of zip, upload and execute. When createZipFile gives no zip it returns
     * false without any request; any failure after that becomes IndexException, and the finally
     * block removes the zip on every path.
     */
    public boolean uploadFileChanges(CodeIndexManager.FileComparisonResult result, String codebaseId,String baseCodebaseId,String commitId, String projectPath) throws Exception {
        log.info("upload file num:{}",result.getFilesToUpload().size());
        File zipFile = createZipFile(result, projectPath);
        if (zipFile == null) {
            return false;
        }
        try {
            String res = uploadToServer(zipFile, codebaseId);
            log.info("upload files response:{}",res);
            // Waits one second after the PUT before the execute call that names the stored zip.
            Thread.sleep(1000);

            // Only the zip's file name goes out as obs_file_path, the same name used when asking
            // for the signed URL.
            String pipelineResponse = executePipline(codebaseId, baseCodebaseId,commitId, zipFile.getName());
            log.info("uploadFileChanges response:{}",pipelineResponse);
        } catch (Exception e) {
            throw new IndexException("uploadFileChanges failed:{}", e);
        } finally {
            if (zipFile.exists()) {
                zipFile.delete();
            }
        }
        return true;
    }

    /**
     * Writes diff.zip in the JVM temp directory, replacing any earlier file of that name. Requests
     * pass through a HashSet first, so duplicates under the request type's equality drop out, then
     * only paths ending in .java stay; zero such files or more than 1000 give null, so 1000 files
     * are zipped and 1001 are refused.
     */
    private File createZipFile(CodeIndexManager.FileComparisonResult result, String projectPath) throws IOException {
        File tempZipFile = new File(System.getProperty("java.io.tmpdir"), "diff.zip");
        List<FileComparisonService.FileUploadRequest> filesToUpload = result.getFilesToUpload();
        Set<FileComparisonService.FileUploadRequest> fileUploadRequestSet = new HashSet<>(filesToUpload);
        Set<FileComparisonService.FileUploadRequest> javaFileSet = fileUploadRequestSet.stream()
                .filter(f -> f.getFilePath().endsWith(".java"))
                .collect((Collectors.toSet()));
        if (javaFileSet.size() == 0) {
            log.warn("No .java files to upload.");
            return null;
        }
        if(javaFileSet.size()>1000){
            log.error("java file is too much,file size:{}",javaFileSet.size());
            return null;
        }
        log.info("zip file contain {} file",javaFileSet.size());
        // Both streams close when the loop ends or throws, which writes the zip's central
        // directory before the file is returned.
        try (FileOutputStream fos = new FileOutputStream(tempZipFile); ZipOutputStream zos = new ZipOutputStream(fos)) {
            for (FileComparisonService.FileUploadRequest file : javaFileSet) {
                FileUtil.addFileToZip(zos, file.getFilePath(), projectPath);
            }
        }
        return tempZipFile;
    }

    /**
     * Starts server-side indexing of an uploaded zip and returns the raw data string. The
     * IndexException for an explicit failure is thrown inside the try and caught by the same
     * block, so callers always get an IndexException that wraps another.
     */
    public String executePipline(String codebaseId,String baseCodebaseId,String commitId, String zipName) {
        String url = baseUrl + "/api/v1/codebase/" + codebaseId + "/execute";
        final HashMap<String, Object> map = new HashMap<>();
        map.put("url", url);
        log.info("executePipline real url:{}",map.get("url"));
        final HashMap<String, String> heads = new HashMap<>();
        map.put("headers", heads);
        map.put("method", "POST");
        JsonObject body = new JsonObject();
        body.addProperty("base_codebase_id", baseCodebaseId);
        body.addProperty("commit_id", commitId);
        body.addProperty("obs_file_path", zipName);
        map.put("body", body.toString());
        map.put("timeout", 10000);

        try {
            Map<String, Object> response = function.apply(map);
            if (response.get("success") != null && !(Boolean) response.get("success")) {
                log.error("executePipline failed:{}",response.get("message"));
                throw new IndexException("executePipline failed");
            }
            log.info("executePipline success,response:{}",response.get("data"));
            return (String) response.get("data");
        } catch (Exception e) {
            log.error("executePipline failed,exception:{}", e);
            throw new IndexException("executePipline failed,exception:{}", e);
        }
    }

    /**
     * Only URISyntaxException is wrapped here. If getObsUrl returned null, the upload fails with
     * the same IndexException as a blank URL.
     */
    public String uploadToServer(File zipFile, String codebaseId) {
        try {
            String name = zipFile.getName();
            ObsRes obs = getObsUrl(codebaseId, name);
            String obsUrl = obs == null ? null : obs.getSignedUrl();

            if (StringUtils.isBlank(obsUrl)) {
                log.error("upload failed,get obs url failed,obsUrl:{}",obsUrl);
                throw new IndexException("upload failed,get obs url failed");
            }
            // The headers that came with the signed URL are sent unchanged on the PUT.
            uploadToObs(obsUrl, obs.getActualSignedRequestHeaders(), zipFile);
            return "upload success";
        } catch (URISyntaxException e) {
            throw new IndexException("upload failed", e);
        }
    }

    /**
     * Streams the zip as application/octet-stream to the signed URL with a PUT. Any failure,
     * including the status check below, is caught and rethrown as IndexException.
     */
    private void uploadToObs(String obsUrl, Map<String, String> actualSignedRequestHeaders, File zipFile) {
        try {
            Request.Builder builder = new Request.Builder();

            for (Map.Entry<String, String> entry : actualSignedRequestHeaders.entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
            Request httpRequest = builder
                    .url(obsUrl)
                    .put(RequestBody.create(zipFile, MediaType.parse("application/octet-stream")))
                    .build();

            // A new client per upload: with redirects and connection retries off the PUT goes out
            // once, to exactly this URL, and the 120-second write timeout covers sending the file
            // body.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .followRedirects(false)
                    .retryOnConnectionFailure(false)
                    .cache(null)
                    .build();

            Call call = httpClient.newCall(httpRequest);
            // The response is closed on every path. A non-2xx answer means the object was not
            // stored, so it fails the upload.
            try (Response res = call.execute()) {
                log.info("upload obs Status:{}", res.code());
                // The body is read for the log before the status check, so a rejected PUT still
                // logs the server's answer.
                if (res.body() != null) {
                    log.info("upload obs content :{}", res.body().string());
                }
                if (!res.isSuccessful()) {
                    throw new IndexException("PutObject failed, status:" + res.code());
                }
            }
            log.info("PutObject successfully");
        } catch (Exception e) {
            log.info("PutObject failed:{}", e);
            throw new IndexException("PutObject failed:{}", e);
        }
    }

    /**
     * Asks the server for a signed upload URL for the given name. Both path parts are URL-encoded
     * and the URI normalized, and a malformed result throws URISyntaxException to the caller. The
     * outer body is parsed and its inner data object mapped to ObsRes; an explicit failure, no
     * data field, or any exception in the request or parsing returns null.
     */
    @NotNull
    private ObsRes getObsUrl(String codebaseId, String name) throws URISyntaxException {
        String url = baseUrl + "/api/v1/codebase/" + URLEncoder.encode(codebaseId, StandardCharsets.UTF_8) + "/obs?name=" + URLEncoder.encode(name, StandardCharsets.UTF_8);
        url = new URI(url).normalize().toString();
        HashMap<String, Object> map = new HashMap<>();
        map.put("url", url);
        log.info("getObsUrl real url:{}",map.get("url"));
        map.put("method", "GET");
        map.put("timeout", 10000);

        try {
            Map<String, Object> response = function.apply(map);
            if (response.get("success") != null && !(Boolean) response.get("success")) {
                log.error("get obs url failed:{}",response.get("message"));
                return null;
            }
            log.info("get obs url success,response:{}",response.get("data"));
            String body = (String) response.get("data");
            JsonObject jsonObject = JsonParser.parseString(body).getAsJsonObject();
            if (jsonObject.has("data") && jsonObject.get("data") != null) {
                String s = jsonObject.get("data").toString();
                ObsRes obsRes = gson.fromJson(s, ObsRes.class);
                log.info("get obs url success,obsUrl:{}",obsRes.getSignedUrl());
                return obsRes;
            }
        } catch (Exception e) {
            log.error("get obs url failed,exception:{}", e);
        }
        return null;
    }

    /**
     * Fetches the codebase record and returns the data part of the wrapped response. Every
     * failure, whether an explicit false, a transport exception or a body Gson cannot map, ends as
     * a new IndexException that carries only a message.
     */
    public IndexInfo getCodebaseIndex(String codebaseId) {
        String url = baseUrl + "/api/v1/codebase/" + codebaseId;
        final HashMap<String, Object> map = new HashMap<>();
        map.put("url", url);
        log.info("getIndexInfo real url:{}",map.get("url"));
        map.put("method", "GET");
        map.put("timeout", 10000);

        try {
            Map<String, Object> response = function.apply(map);
            if (response.get("success") != null && !(Boolean) response.get("success")) {
                log.error("getIndexInfo failed:{}",response.get("message"));
                throw new IndexException("get codebase failed");
            }
            log.info("getIndexInfo success,response:{}",response.get("data"));
            final String data = (String) response.get("data");
            final Type resultType = new TypeToken<CodebaseResponse<IndexInfo>>() {
            }.getType();
            CodebaseResponse<IndexInfo> codebaseResponse = gson.fromJson(data, resultType);
            return codebaseResponse.getData();
        } catch (Exception e) {
            log.error("getIndexInfo failed,exception", e);
            throw new IndexException("get codebase error");
        }
    }


    /**
     * Returns true only once status is exactly "INDEXED". It returns false after MAX_WAIT_MINUTES
     * or on interrupt; a failed status request or an answer without data is retried.
     */
    public boolean pollUntilComplete(String codebaseId) {

        long startTime = System.currentTimeMillis();
        long maxWaitMillis = TimeUnit.MINUTES.toMillis(MAX_WAIT_MINUTES);

        log.info("Start polling task progress, maximum wait time: {} m", MAX_WAIT_MINUTES);

        while (true) {
            // The deadline is checked only at the top of each pass: a check at 1798 seconds is
            // followed by a sleep to 1827, so false comes about 30.5 minutes in.
            if (System.currentTimeMillis() - startTime > maxWaitMillis) {
                log.warn("The task was not completed within {} minutes; polling stopped.", MAX_WAIT_MINUTES);
                return false;
            }
            try {
                IndexInfo indexInfo = null;
                // getCodebaseIndex wraps every failure in IndexException, so catching it here
                // turns a failed request into a blank status and one more pass.
                try {
                    indexInfo = getCodebaseIndex(codebaseId);
                } catch (IndexException e) {
                    log.warn("get progress failed: {}", e.getMessage());
                }
                String status = indexInfo == null ? null : indexInfo.getStatus();
                if (StringUtils.isBlank(status)) {
                    log.warn("Failed to get progress. Will retry in {} seconds", POLL_INTERVAL_SECONDS);
                } else {

                    // The match is case-sensitive, and any other non-blank status keeps the loop
                    // going until INDEXED appears or the deadline passes.
                    if (status.equals("INDEXED")) {
                        log.info("Task completed! Progress: {}", status);
                        return true;
                    } else {
                        log.info("Current task progress: {}, waiting...", status);
                    }
                }
                // 等待指定时间后再进行下一次查询
                TimeUnit.SECONDS.sleep(POLL_INTERVAL_SECONDS);
            } catch (InterruptedException e) {
                log.error("Polling thread interrupted:{}", e);
                // 恢复中断标志，以便上层代码知道发生了什么
                Thread.currentThread().interrupt();
                return false;
            }
        }

    }


    /**
     * Sends one file through uploadFunction with a three-way outcome: false only when the server
     * says the codebase id does not exist, RetryException when the caller should try again, and
     * true otherwise, which covers a file missing on disk, a Java parse failure reported by the
     * server, a "no file" answer and a failure once retries is 1 or less.
     */
    public boolean uploadFileToIndex(String codebaseId, String fileAbsPath, String fileProjectPath, int retries) {
        if (!Files.exists(Path.of(fileAbsPath))) {
            log.info("uploadFileToIndex, file not exists:{}", fileAbsPath);
            return true;
        }

        String url = baseUrl + "/api/v1/codebase/rag/updateFile";
        final HashMap<String, Object> requestMap = new HashMap<>();
        requestMap.put("url", url);
        requestMap.put("method", "POST");
        requestMap.put("timeout", 10000);
        // Keeps the text after the last platform separator: /a/b/C.java gives C.java where the
        // separator is /, and a path with no separator is kept whole.
        String filename = fileAbsPath.substring(fileAbsPath.lastIndexOf(File.separator) + 1);
        requestMap.put("fileName", filename);
        requestMap.put("filePath", fileProjectPath);
        requestMap.put("fileAbsPath", fileAbsPath);
        requestMap.put("codebaseId", codebaseId);
        Map<String, Object> response = uploadFunction.apply(requestMap);
        Integer httpCode = (Integer) response.get("code");
        // A 429 always throws, whatever retries holds; the count is passed on unchanged, so
        // lowering it is left to whoever catches RetryException.
        if (httpCode != null && "429".equalsIgnoreCase(httpCode.toString())) {
            log.warn("uploadFileToIndex, 429, fileAbsPath:{}, retries:{}, will retry", fileAbsPath, retries);
            throw new RetryException(retries, "uploadFileToIndex failed 429");
        }

        String body = (String) response.get("data");
        // The body is parsed before the PARSE_JAVA_FAILED check, so a body that is not a JSON
        // object throws here rather than being treated as a parse failure.
        JsonObject jsonObject = JsonParser.parseString(body).getAsJsonObject();

        // Plain substring match on the raw body, so the marker counts wherever it appears, in the
        // message or in the data.
        if (body.contains("PARSE_JAVA_FAILED")) {
            log.warn("upload file failed, {}", body);
            return true;
        }

        String errorMsg = jsonObject.get("message") == null ? "" : jsonObject.get("message").getAsString();
        boolean success = jsonObject.get("success") != null && jsonObject.get("success").getAsBoolean();

        if (!success) {
            log.error("uploadFileToIndex, fileAbsPath:{}, retries:{}, failed:{}", fileAbsPath, retries, errorMsg);
            if (StringUtils.equals("codebase_id_not_exist", errorMsg)) {
                log.info("codebase_id_not_exist");
                return false;
            }
            if (StringUtils.equals("no file", errorMsg)) {
                log.info("uploadFileToIndex no file, skip");
                return true;
            }

            // Example: with retries 2 a generic failure throws RetryException(2, ...); once a
            // caller passes 1, the same failure is logged and returns true, so the file is
            // skipped.
            if (retries <= 1) {
                return true;
            }
            throw new RetryException(retries, "uploadFileToIndex failed");
        }

        log.info("uploadFileToIndex success, codebase_id:{}, filepath:{}, parsed chunks:{}", codebaseId, fileProjectPath, jsonObject.get("data"));
        return true;
    }

    /**
     * Removes the given files from the codebase's index in one POST with body {"files": [...]}. A
     * null or empty list sends nothing, and an explicit failure or any exception becomes
     * IndexException.
     */
    public void deleteIndexedFiles(String codebaseId, List<String> files) {
        if (CollectionUtils.isEmpty(files)) {
            return;
        }

        String url = baseUrl + "/api/v1/codebase/rag/" + codebaseId + "/delete-by-files";
        final HashMap<String, Object> map = new HashMap<>();
        map.put("url", url);
        final HashMap<String, String> heads = new HashMap<>();
        map.put("headers", heads);
        map.put("method", "POST");
        JsonObject body = new JsonObject();
        JsonArray arr = new JsonArray();
        files.forEach(arr::add);
        body.add("files", arr);
        map.put("body", body.toString());
        map.put("timeout", 10000);

        try {
            Map<String, Object> response = function.apply(map);
            if (response.get("success") != null && !(Boolean) response.get("success")) {
                log.error("delete failed:{}",response.get("message"));
                throw new IndexException("delete failed");
            }
            log.info("delete success, codebaseId:{}, files size:{}, response:{}", codebaseId, files.size(), response.get("data"));
        } catch (Exception e) {
            log.error("delete failed, exception", e);
            throw new IndexException("delete failed,exception:{}", e);
        }
    }


    /**
     * Turns a count into a percentage scaled by ratio and cut to an int, then posts it. Example:
     * indexed 30, total 120, ratio 0.5 gives 0.25 × 100 × 0.5 = 12.5, sent as 12; total 0 sends 0
     * rather than dividing by zero. Values above 100 are not clamped.
     */
    public void updateIndexProgress(String codebaseId, String status, int indexed, int total,float ratio,String baseCodebaseId,String commitId) {
        int progress = total == 0 ? 0 : (int) (((float) indexed / total) * 100.0F * ratio);
        updateIndexProgress(codebaseId, status, progress,baseCodebaseId,commitId);
    }

    /**
     * Posts status, base_codebase_id, commit_id and progress; an empty codebaseId or status
     * returns without a request. An explicit failure is thrown inside the same try and ends as
     * IndexException with a cause.
     */
    public void updateIndexProgress(String codebaseId, String status, Integer progress,String baseCodebaseId,String commitId) {
        if (StringUtils.isEmpty(codebaseId) || StringUtils.isEmpty(status)) {
            return;
        }
        String url = baseUrl + "/api/v1/codebase/" + codebaseId + "/progress";
        final HashMap<String, Object> map = new HashMap<>();
        map.put("url", url);
        final HashMap<String, String> heads = new HashMap<>();
        map.put("headers", heads);
        map.put("method", "POST");
        JsonObject body = new JsonObject();
        body.addProperty("status", status);
        body.addProperty("base_codebase_id", baseCodebaseId);
        body.addProperty("commit_id", commitId);
        body.addProperty("progress", progress);

        map.put("body", body.toString());
        map.put("timeout", 10000);

        try {
            Map<String, Object> response = function.apply(map);
            if (response.get("success") != null && !(Boolean) response.get("success")) {
                log.error("updateIndexStatus failed:{}",response.get("message"));
                throw new IndexException("completeIndex failed");
            }
            log.info("updateIndexStatus success,response:{}",response.get("data"));
        } catch (Exception e) {
            log.error("updateIndexStatus failed,exception", e);
            throw new IndexException("updateIndexStatus failed,exception", e);
        }
    }

    /**
     * Same DELETE endpoint as deleteParseTask, but an empty id is a no-op and failures throw
     * IndexException instead of returning false.
     */
    public void deleteIndex(String codebaseId) {
        if (StringUtils.isEmpty(codebaseId)) {
            return;
        }

        String url = baseUrl + "/api/v1/codebase/rag/index?codebase_id=" + codebaseId;
        final HashMap<String, Object> map = new HashMap<>();
        map.put("url", url);
        final HashMap<String, String> heads = new HashMap<>();
        map.put("headers", heads);
        map.put("method", "DELETE");
        map.put("timeout", 10000);

        try {
            Map<String, Object> response = function.apply(map);
            if (response.get("success") != null && !(Boolean) response.get("success")) {
                log.error("deleteIndex failed:{}",response.get("message"));
                throw new IndexException("deleteIndex failed");
            }
            log.info("deleteIndex success,response:{}",response.get("data"));
        } catch (Exception e) {
            log.error("deleteIndex failed,exception", e);
            throw new IndexException("deleteIndex failed,exception", e);
        }
    }


    /**
     * Field names match snake_case JSON keys, so Gson's default naming writes them as codebase_id,
     * repo_id and so on.
     */
    private static class RequestData {
        private String codebase_id;
        private long repo_id;
        private String branch;
        private String operator;
        private List<FileInfo> files;

        public String getCodebase_id() {
            return codebase_id;
        }

        public void setCodebase_id(String codebase_id) {
            this.codebase_id = codebase_id;
        }

        public long getRepo_id() {
            return repo_id;
        }

        public void setRepo_id(long repo_id) {
            this.repo_id = repo_id;
        }

        public String getBranch() {
            return branch;
        }

        public void setBranch(String branch) {
            this.branch = branch;
        }

        public String getOperator() {
            return operator;
        }

        public void setOperator(String operator) {
            this.operator = operator;
        }

        public List<FileInfo> getFiles() {
            return files;
        }

        public void setFiles(List<FileInfo> files) {
            this.files = files;
        }
    }

    /**
     * Pairs a file name with a type string; it is the element type of RequestData's files list.
     */
    private static class FileInfo {
        private String fileName;
        private String type;

        public FileInfo(String fileName, String type) {
            this.fileName = fileName;
            this.type = type;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

}
