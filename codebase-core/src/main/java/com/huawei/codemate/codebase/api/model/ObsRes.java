package com.huawei.codemate.codebase.api.model;

import java.util.Map;

import lombok.Data;

/**
 * obs响应
 *
 */
@Data
public class ObsRes {
    /**
     * OBS 签名 URL
     */
    private String signedUrl;

    /**
     * OBS 签名 Header
     */
    private Map<String, String> actualSignedRequestHeaders;
}
