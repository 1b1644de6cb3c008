package com.huawei.codemate.codebase.api.model;

/**
 * 索引状态
 * 定义索引任务的各种状态
 */
public class IndexStatus {
    /**
     * 初始化状态，任务已创建但尚未开始执行
     */
    public static final String INIT = "INIT";
    
    /**
     * 正在索引状态，任务正在执行索引操作
     */
    public static final String INDEXING = "INDEXING";
    
    /**
     * 失败状态，索引任务执行失败
     */
    public static final String FAILED = "FAILED";
    
    /**
     * 已建立索引状态，索引任务成功完成
     */
    public static final String INDEXED = "INDEXED";
    
    /**
     * 已失效状态，索引任务已过期或失效
     */
    public static final String EXPIRED = "EXPIRED";
    
    /**
     * 暂停状态，索引任务被暂停
     */
    public static final String PAUSE = "PAUSE";

    /**
     * 超出限制状态
     */
    public static final String OVER_LIMIT = "OVER_LIMIT";
}
