/*
 * Disk backend for AbstractStorageService. Each relative storage path is resolved against a
 * normalized absolute root; paths that end up outside the root are rejected, and the file there is
 * read, written, deleted or checked. The root is created when the object is built. Each delete
 * also removes directories it leaves empty, up to the root. Streams are written byte for byte,
 * with no transformation.
 */
package com.weldanex.storage.core;

import com.weldanex.common.result.ErrorCode;
import com.weldanex.storage.autoconfigure.StorageProperties;
import com.weldanex.storage.exception.StorageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

/**
 * 本地磁盘存储实现
 * <p>
 * 使用 Java NIO.2 API 实现本地文件存储。
 * 文件直接存储到本地磁盘。
 * <p>
 * 配置项：
 * - med.storage.type=LOCAL
 * - med.storage.local.base-path=/path/to/storage
 */
@Service
public class LocalStorageServiceImpl extends AbstractStorageService {

    /**
     * 存储根目录
     */
    private final Path basePath;

    public LocalStorageServiceImpl(StorageProperties properties) {
        // Normalizing the root keeps it comparable with the normalized target paths checked in
        // every operation.
        this.basePath = Paths.get(properties.getLocal().getBasePath())
                .toAbsolutePath()
                .normalize();
        // 确保存储根目录存在
        ensureBaseDirectoryExists();
    }

    /**
     * 确保存储根目录存在
     */
    private void ensureBaseDirectoryExists() {
        try {
            // createDirectories does not fail when the directory already exists, so a concurrent
            // creation between the check and the call is harmless.
            if (!Files.exists(basePath)) {
                Files.createDirectories(basePath);
                log.info("Local storage base directory created: {}", basePath);
            }
        } catch (IOException e) {
            log.error("Failed to create local storage base directory: {}", basePath, e);
            throw new StorageException(ErrorCode.STORAGE_DOWN,
                    "本地存储目录创建失败", e);
        }
    }

    @Override
    protected long writeEncryptedData(String storagePath, InputStream encryptedStream)
            throws Exception {
        // 构建完整路径
        Path targetPath = basePath.resolve(storagePath).normalize();

        // 安全校验：确保目标路径在基础目录下
        if (!targetPath.startsWith(basePath)) {
            // Path.startsWith compares name elements. With root /data/store, "../etc/x" resolves
            // to /data/etc/x and is rejected. An absolute storagePath replaces the root on resolve
            // and is rejected as well. "/data/store2" does not count as inside "/data/store".
            throw new StorageException(ErrorCode.PARAM_ERROR, "非法存储路径");
        }

        // 确保父目录存在
        Path parentDir = targetPath.getParent();
        if (!Files.exists(parentDir)) {
            Files.createDirectories(parentDir);
            log.debug("Created directory: {}", parentDir);
        }

        // 写入文件
        long bytesWritten = Files.copy(encryptedStream, targetPath,
                StandardCopyOption.REPLACE_EXISTING);

        // REPLACE_EXISTING overwrites an earlier file at the same path, so uploading the same
        // docId twice on one day, or twice to temp, keeps only the last copy. Files.copy leaves
        // the input stream open.
        log.debug("Local file written: path={}, size={}", targetPath, bytesWritten);
        return bytesWritten;
    }

    @Override
    protected InputStream readRawData(String storagePath) throws Exception {

        // 构建完整路径
        Path targetPath = basePath.resolve(storagePath).normalize();

        // 安全校验
        if (!targetPath.startsWith(basePath)) {
            throw new StorageException(ErrorCode.PARAM_ERROR, "非法存储路径");
        }

        // 检查文件是否存在
        if (!Files.exists(targetPath)) {
            // Null tells the base class the file is missing, and it reports DOC_NOT_FOUND.
            return null;
        }
        // The caller of download receives this open stream and must close it.
        return Files.newInputStream(targetPath);
    }

    @Override
    protected void deleteRawData(String storagePath) throws Exception {
        // 构建完整路径
        Path targetPath = basePath.resolve(storagePath).normalize();

        // 安全校验
        if (!targetPath.startsWith(basePath)) {
            throw new StorageException(ErrorCode.PARAM_ERROR, "非法存储路径");
        }

        // 如果文件存在，删除它
        if (Files.exists(targetPath)) {
            // 删除文件
            Files.delete(targetPath);
            // A missing file is a silent no-op, so deleting twice does not fail.
            log.debug("Local file deleted: {}", targetPath);
            // 清理空目录
            deleteEmptyParentDirectories(targetPath);
        }
    }

    @Override
    protected boolean existsRawData(String storagePath) {
        Path targetPath = basePath.resolve(storagePath).normalize();

        // 安全校验
        if (!targetPath.startsWith(basePath)) {
            // A path outside the root gives false instead of an exception.
            return false;
        }

        return Files.exists(targetPath);
    }

    /**
     * 删除空的父目录（递归向上）
     */
    private void deleteEmptyParentDirectories(Path filePath) {
        Path parent = filePath.getParent();
        try {
            // Walks upward through emptied date directories: deleting yyyy/MM/dd/doc removes dd,
            // then MM and yyyy if they are empty too. The stop at basePath keeps the root itself.
            // An IOException ends pruning with a warning, and the file stays deleted.
            while (parent != null && !parent.equals(basePath) && Files.isDirectory(parent)) {
                try (Stream<Path> entries = Files.list(parent)) {
                    // findAny stops at the first entry, so a full directory is not listed
                    // completely.
                    if (entries.findAny().isEmpty()) {
                        Files.delete(parent);
                        log.debug("Deleted empty directory: {}", parent);
                        parent = parent.getParent();
                    } else {
                        break; // 目录非空，停止清理
                    }
                }
            }
        } catch (IOException e) {
            log.warn("Failed to delete empty parent directories: {}", parent, e);
        }
    }
    @Override
    public String getStorageType() {
        // The same "DISK" value that LocalStorageMonitorServiceImpl reports as its storage type.
        return "DISK";
    }
}
