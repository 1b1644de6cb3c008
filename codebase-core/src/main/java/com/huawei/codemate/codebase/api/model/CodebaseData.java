/*
 * Gson-mapped response body with snake_case JSON keys, holding the full index list, the diff index
 * info and an upload file limit.
 */
package com.huawei.codemate.codebase.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;

@Data
public class CodebaseData {

    @SerializedName("full_index_list")
    private List<IndexInfo> fullIndexList;
    @SerializedName("diff_index_info")
    private IndexInfo diffIndexInfo;
    @SerializedName("upload_file_limit")
    private Integer uploadFileLimit;
}
