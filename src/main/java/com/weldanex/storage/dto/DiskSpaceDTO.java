package com.weldanex.storage.dto;

import lombok.Data;

/**
 * 磁盘空间信息
 */
@Data
public class DiskSpaceDTO {

    /** 挂载路径 */
    private String mountPath;

    /** 总空间（字节） */
    private long totalSpace;

    /** 已用空间（字节） */
    private long usedSpace;

    /** 可用空间（字节） */
    private long usableSpace;

    /** 使用率（百分比） */
    private double usagePercent;
}
