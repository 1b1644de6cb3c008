package com.huawei.codemate.codebase.api;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

/**
 * The request and upload functions that BranchTreeApiClient is built with, on OkHttp. They take
 * the maps it builds and return the keys it reads.
 */
public class ApiFunctions {
    /**
     * One shared client, so calls reuse its connection pool. Per-call timeouts are derived from it
     * rather than built as unrelated clients.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Sends "method" to "url" with "headers" and the JSON "body", within "timeout" ms; returns
     * success, code, message and the body as data.
     */
    public static Map<String, Object> request(Map<String, Object> map) {
        String method = (String) map.get("method");
        String body = (String) map.get("body");
        // OkHttp rejects a null body for methods that require one, such as POST and PUT, so those
        // get an empty body. GET and DELETE without a body get null.
        RequestBody requestBody = body != null ? RequestBody.create(body, JSON)
                : HttpMethod.requiresRequestBody(method) ? RequestBody.create(new byte[0]) : null;
        Request.Builder builder = new Request.Builder().url((String) map.get("url")).method(method, requestBody);
        @SuppressWarnings("unchecked")
        Map<String, String> headers = (Map<String, String>) map.get("headers");
        if (headers != null) {
            headers.forEach(builder::header);
        }
        return execute(builder.build(), map.get("timeout"));
    }

    /**
     * POSTs the file at "fileAbsPath" to "url" with its fileName, filePath and codebaseId; returns
     * the HTTP status as code and the body as data.
     */
    public static Map<String, Object> upload(Map<String, Object> map) {
        File file = new File((String) map.get("fileAbsPath"));
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("fileName", (String) map.get("fileName"))
                .addFormDataPart("filePath", (String) map.get("filePath"))
                .addFormDataPart("codebaseId", (String) map.get("codebaseId"))
                .addFormDataPart("file", (String) map.get("fileName"),
                        RequestBody.create(file, MediaType.parse("application/octet-stream")))
                .build();
        return execute(new Request.Builder().url((String) map.get("url")).post(body).build(), map.get("timeout"));
    }

    private static Map<String, Object> execute(Request request, Object timeout) {
        // "timeout" must be a Number in milliseconds. 10000 caps the whole call, from connect
        // through body read, at 10 s. Without it, OkHttp's default timeouts apply.
        OkHttpClient client = timeout == null ? CLIENT
                : CLIENT.newBuilder().callTimeout(Duration.ofMillis(((Number) timeout).longValue())).build();
        // Only transport errors throw. Any HTTP status, including 4xx and 5xx, comes back as a map
        // with success false, and the body is read fully before the response closes.
        try (Response response = client.newCall(request).execute()) {
            Map<String, Object> result = new HashMap<>();
            result.put("success", response.isSuccessful());
            result.put("code", response.code());
            result.put("message", response.message());
            result.put("data", response.body() == null ? null : response.body().string());
            return result;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
