/*
 * Reports the health and usage of one MinIO bucket for monitoring. getStorageStatus lists every
 * object recursively to total the object count and bytes and marks the store available. If
 * anything in that walk throws, it returns the status marked unavailable with the error text
 * instead of propagating the exception. The three operation counters live only in memory, start at
 * zero for each instance and are attached to every status report. isAvailable makes a cheaper
 * one-key listing.
 */
package com.weldanex.storage.core;

import com.weldanex.storage.autoconfigure.StorageProperties;
import com.weldanex.storage.dto.DiskSpaceDTO;
import com.weldanex.storage.dto.StorageStatusDTO;

import io.minio.ListObjectsArgs;
import io.minio.MinioClient;
import io.minio.Result;
import io.minio.messages.Item;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MinIO存储监控服务实现类
 * <p>
 * 检测MinIO对象存储的可用性和使用情况
 * 通过listObjects判断可用性
 *
 */
public class MinioStorageMonitorServiceImpl implements StorageMonitorService {

    private static final Logger log = LoggerFactory.getLogger(MinioStorageMonitorServiceImpl.class);

    private final MinioClient minioClient;
    private final String bucket;
    private final String endpoint;

    /**
     * 文件操作计数器
     */
    private final AtomicLong uploadCount = new AtomicLong(0);
    /**
     * AtomicLong keeps increments from concurrent requests from being lost without needing a lock.
     */
    private final AtomicLong downloadCount = new AtomicLong(0);
    private final AtomicLong deleteCount = new AtomicLong(0);

    /**
     * Bucket and endpoint are read once here, so later changes to the properties object are not
     * seen.
     */
    public MinioStorageMonitorServiceImpl(MinioClient minioClient, StorageProperties properties) {
        this.minioClient = minioClient;
        this.bucket = properties.getMinio().getBucket();
        this.endpoint = properties.getMinio().getEndpoint();
    }

    /**
     * 递增上传计数
     */
    public void incrementUploadCount() {
        uploadCount.incrementAndGet();
    }

    /**
     * 递增下载计数
     */
    public void incrementDownloadCount() {
        downloadCount.incrementAndGet();
    }

    /**
     * 递增删除计数
     */
    public void incrementDeleteCount() {
        deleteCount.incrementAndGet();
    }

    @Override
    public StorageStatusDTO getStorageStatus() {
        StorageStatusDTO status = new StorageStatusDTO();
        status.setStorageType("MINIO");
        status.setBucketName(bucket);
        status.setEndpoint(endpoint);

        try {
            // 递归列出全部对象，计算对象数量和总大小（列举失败即视为不可用）
            Iterable<Result<Item>> allObjects = minioClient.listObjects(
                    ListObjectsArgs.builder().bucket(bucket).recursive(true).build()
            );

            long objectCount = 0;
            long totalSize = 0;
            // Each result.get() can throw mid-walk; the partial totals are then dropped and the
            // catch reports unavailable. Example: objects of 10, 20 and 30 bytes give count 3 and
            // size 60. Cost grows with the number of objects in the bucket.
            for (Result<Item> result : allObjects) {
                Item item = result.get();
                objectCount++;
                totalSize += item.size();
            }

            status.setTotalFileCount(objectCount);
            status.setTotalFileSize(totalSize);
            status.setAvailable(true);
            status.setStatusMessage("正常");

        } catch (Exception e) {
            log.error("MinIO存储状态检测失败: endpoint={}, bucket={}", endpoint, bucket, e);
            status.setAvailable(false);
            status.setStatusMessage("MinIO服务不可用: " + e.getMessage());
        }

        // 设置文件操作计数
        status.setUploadCount(uploadCount.get());
        status.setDownloadCount(downloadCount.get());
        status.setDeleteCount(deleteCount.get());

        return status;
    }

    /**
     * An empty list rather than null lets callers iterate without a null check.
     */
    @Override
    public List<DiskSpaceDTO> getDiskSpaceInfo() {
        // MinIO是对象存储，无磁盘空间概念
        return Collections.emptyList();
    }

    @Override
    public boolean isAvailable() {
        try {
            // listObjects 为惰性请求，须读取首个结果才会发出请求
            Iterator<Result<Item>> probe = minioClient.listObjects(
                    ListObjectsArgs.builder().bucket(bucket).maxKeys(1).build()
            ).iterator();
            // An empty bucket gives no first item, yet the listing still succeeded, so it counts
            // as available. Server errors surface from hasNext or get and reach the catch.
            if (probe.hasNext()) {
                probe.next().get();
            }
            return true;
        } catch (Exception e) {
            log.warn("MinIO可用性检测失败: endpoint={}, bucket={}", endpoint, bucket, e);
            return false;
        }
    }
}
