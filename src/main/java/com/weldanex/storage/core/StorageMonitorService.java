package com.weldanex.storage.core;

import com.weldanex.storage.dto.DiskSpaceDTO;
import com.weldanex.storage.dto.StorageStatusDTO;

import java.util.List;

/**
 * 存储监控服务接口
 * <p>
 * 为每种存储类型提供独立的监控实现。
 *
 */
public interface StorageMonitorService {

    /**
     * 获取存储状态信息
     *
     * @return 存储状态DTO
     */
    StorageStatusDTO getStorageStatus();

    /**
     * 获取磁盘空间信息
     *
     * @return 磁盘空间列表
     */
    List<DiskSpaceDTO> getDiskSpaceInfo();

    /**
     * 检测存储是否可用
     *
     * @return true表示可用
     */
    boolean isAvailable();
}
