package com.weldanex.storage.dto;

import lombok.Data;

/**
 * 存储状态信息
 */
@Data
public class StorageStatusDTO {

    /** 存储类型 */
    private String storageType;

    /** 本地存储根目录 */
    private String basePath;

    /** MinIO Bucket名称 */
    private String bucketName;

    /** MinIO服务地址 */
    private String endpoint;

    /** 总空间（字节） */
    private long totalSpace;

    /** 已用空间（字节） */
    private long usedSpace;

    /** 可用空间（字节） */
    private long usableSpace;

    /** 使用率（百分比） */
    private double usagePercent;

    /** 文件总数 */
    private long totalFileCount;

    /** 文件总大小（字节） */
    private long totalFileSize;

    /** 是否可用 */
    private boolean available;

    /** 状态说明 */
    private String statusMessage;

    /** 上传次数 */
    private long uploadCount;

    /** 下载次数 */
    private long downloadCount;

    /** 删除次数 */
    private long deleteCount;
}
