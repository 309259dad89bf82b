/*
 * Reports disk usage and file statistics for the local storage root, together with in-memory
 * counts of uploads, downloads and deletes. AbstractStorageService raises those counts through its
 * notify methods. The counters live only in this instance, start at zero and are never reset.
 * getStorageStatus combines file-store figures, a full walk of the directory tree and the
 * counters. Failures become available=false rather than exceptions.
 */
package com.weldanex.storage.core;

import com.weldanex.storage.autoconfigure.StorageProperties;
import com.weldanex.storage.dto.DiskSpaceDTO;
import com.weldanex.storage.dto.StorageStatusDTO;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地磁盘存储监控服务实现
 *
 * @description: 本地磁盘存储监控服务实现，提供存储状态、磁盘空间等监控功能
 */
public class LocalStorageMonitorServiceImpl implements StorageMonitorService {

    private static final Logger log = LoggerFactory.getLogger(LocalStorageMonitorServiceImpl.class);

    /**
     * 存储根目录（使用 NIO Path API）
     */
    private final Path basePath;

    /**
     * 上传计数器（线程安全）
     */
    private final AtomicLong uploadCount = new AtomicLong(0);

    /**
     * 下载计数器（线程安全）
     */
    private final AtomicLong downloadCount = new AtomicLong(0);

    /**
     * 删除计数器（线程安全）
     */
    private final AtomicLong deleteCount = new AtomicLong(0);

    public LocalStorageMonitorServiceImpl(StorageProperties properties) {
        // Normalized the same way as in LocalStorageServiceImpl, so both name the same root. The
        // monitor creates no directory.
        this.basePath = Paths.get(properties.getLocal().getBasePath())
                .toAbsolutePath()
                .normalize();
    }

    /**
     * 增加上传计数（由外部调用）
     */
    public void incrementUploadCount() {
        // Lock-free, so the concurrent uploads that call it need no synchronization.
        uploadCount.incrementAndGet();
    }

    /**
     * 增加下载计数
     */
    public void incrementDownloadCount() {
        downloadCount.incrementAndGet();
    }

    /**
     * 增加删除计数
     */
    public void incrementDeleteCount() {
        deleteCount.incrementAndGet();
    }

    @Override
    public StorageStatusDTO getStorageStatus() {
        StorageStatusDTO status = new StorageStatusDTO();
        status.setStorageType("DISK");
        status.setBasePath(basePath.toString());

        try {
            // 获取文件存储信息（NIO API）
            FileStore fileStore = Files.getFileStore(basePath);
            long totalSpace = fileStore.getTotalSpace();
            long usableSpace = fileStore.getUsableSpace();
            // Usable space is what this JVM may use, so space reserved by the file system is
            // counted as used. Example: total 1000 and usable 250 give used 750 and a usage of
            // 75.0. Multiplying by 10000 before rounding, then dividing by 100, keeps two
            // decimals, so 1/3 becomes 33.33.
            long usedSpace = totalSpace - usableSpace;

            status.setTotalSpace(totalSpace);
            status.setUsedSpace(usedSpace);
            status.setUsableSpace(usableSpace);

            // 计算使用率，保留两位小数
            status.setUsagePercent(totalSpace > 0 ? Math.round((double) usedSpace / totalSpace * 10000.0) / 100.0 : 0.0);

            // 统计文件数量和大小
            long[] fileStats = countFiles();
            // countFiles walks the whole tree on every call, so the cost grows with the number of
            // stored files. Slot 0 is the file count and slot 1 the total bytes.
            status.setTotalFileCount(fileStats[0]);
            status.setTotalFileSize(fileStats[1]);

            status.setAvailable(true);
            status.setStatusMessage("正常");

        } catch (Exception e) {
            // A missing base path also lands here, because getFileStore throws for it. The
            // counters are still filled in below.
            log.error("获取本地存储状态失败: basePath={}", basePath, e);
            status.setAvailable(false);
            status.setStatusMessage("获取存储状态失败: " + e.getMessage());
        }

        // 设置统计计数
        status.setUploadCount(uploadCount.get());
        status.setDownloadCount(downloadCount.get());
        status.setDeleteCount(deleteCount.get());

        return status;
    }

    @Override
    public List<DiskSpaceDTO> getDiskSpaceInfo() {
        try {
            FileStore fileStore = Files.getFileStore(basePath);

            DiskSpaceDTO disk = new DiskSpaceDTO();
            // Reports the root of the absolute base path, such as "/", not the actual mount point.
            // The path is absolute, so getRoot is not null.
            disk.setMountPath(basePath.getRoot().toString()); // 存储路径所在根目录

            long totalSpace = fileStore.getTotalSpace();
            long usableSpace = fileStore.getUsableSpace();
            long usedSpace = totalSpace - usableSpace;

            disk.setTotalSpace(totalSpace);
            disk.setUsedSpace(usedSpace);
            disk.setUsableSpace(usableSpace);

            disk.setUsagePercent(totalSpace > 0 ? Math.round((double) usedSpace / totalSpace * 10000.0) / 100.0 : 0.0);

            List<DiskSpaceDTO> result = new ArrayList<>();
            result.add(disk);
            return result;

        } catch (IOException e) {
            log.error("获取磁盘空间信息失败: basePath={}", basePath, e);
            // Failure gives an empty list instead of an exception.
            return Collections.emptyList();
        }
    }

    @Override
    public boolean isAvailable() {
        // Checks only that the root exists as a directory, not whether it is writable.
        return Files.exists(basePath) && Files.isDirectory(basePath);
    }

    /**
     * 统计存储目录中的文件数量和总大小
     *
     * @return [fileCount, totalSize]
     */
    private long[] countFiles() {
        long count = 0;
        long size = 0;

        if (!Files.exists(basePath)) {
            // A missing root means zero files and zero bytes, not an error.
            return new long[]{0, 0};
        }

        // Counts regular files at every depth, including the temp subtree.
        try (Stream<Path> stream = Files.walk(basePath)) {
            long[] stats = stream
                    .filter(Files::isRegularFile)
                    .mapToLong(path -> {
                        try {
                            return Files.size(path);
                        } catch (IOException e) {
                            // A file whose size cannot be read still adds to the file count, but
                            // with 0 bytes.
                            return 0;
                        }
                    })
                    .toArray();

            // The sizes are collected into an array first, so memory use grows with the file
            // count.
            count = stats.length;
            for (long s : stats) {
                size += s;
            }
        } catch (IOException e) {
            // Only a failure to start the walk lands here and leaves zeros. Errors during
            // iteration surface as UncheckedIOException and reach the catch in getStorageStatus.
            log.warn("统计存储目录文件数失败: basePath={}", basePath, e);
        }

        return new long[]{count, size};
    }
}
