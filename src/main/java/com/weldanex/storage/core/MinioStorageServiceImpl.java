/*
 * MinIO backend for AbstractStorageService that overrides its protected hooks for writing,
 * reading, deleting and testing objects by storage path inside one fixed bucket. The constructor
 * checks for the bucket and creates it if needed. If that fails it throws StorageException, so a
 * Spring context holding this bean fails at startup rather than on the first upload. Writes buffer
 * the whole stream to learn its length. Reads hand back MinIO's live object stream.
 */
package com.weldanex.storage.core;

import com.weldanex.common.result.ErrorCode;
import com.weldanex.storage.autoconfigure.StorageProperties;
import com.weldanex.storage.exception.StorageException;

import io.minio.BucketExistsArgs;
import io.minio.GetObjectArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.StatObjectArgs;
import io.minio.errors.ErrorResponseException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.springframework.stereotype.Service;

/**
 * MinIO对象存储服务实现类
 * <p>
 * 基于AbstractStorageService，只需实现底层数据的写入、读取、删除和存在性判断。
 *
 */
@Service
public class MinioStorageServiceImpl extends AbstractStorageService {

    private final MinioClient minioClient;
    private final String bucket;

    public MinioStorageServiceImpl(MinioClient minioClient, StorageProperties properties) {
        this.minioClient = minioClient;
        this.bucket = properties.getMinio().getBucket();
        // Must run after bucket is assigned, since the check and creation use that field.
        ensureBucketExists();
    }

    /**
     * 确保MinIO Bucket存在
     * <p>
     * 如果Bucket不存在则自动创建，避免首次上传时因Bucket不存在而失败
     */
    private void ensureBucketExists() {
        try {
            boolean exists = minioClient.bucketExists(
                    BucketExistsArgs.builder().bucket(bucket).build()
            );
            if (!exists) {
                minioClient.makeBucket(
                        MakeBucketArgs.builder().bucket(bucket).build()
                );
                log.info("MinIO bucket created: {}", bucket);
            }
        } catch (Exception e) {
            log.error("Failed to check/create MinIO bucket: {}", bucket, e);
            throw new StorageException(ErrorCode.STORAGE_DOWN, "MinIO存储服务初始化失败", e);
        }
    }

    @Override
    protected long writeEncryptedData(String storagePath, InputStream encryptedStream) throws Exception {
        // 将加密流读取为字节数组（MinIO putObject需要InputStream + size，但加密流长度未知）
        byte[] buffer = encryptedStream.readAllBytes();
        long size = buffer.length;

        minioClient.putObject(
                PutObjectArgs.builder()
                        .bucket(bucket)
                        .object(storagePath)
                        .stream(new ByteArrayInputStream(buffer), size, -1)
                        .contentType("application/octet-stream")
                        .build()
        );

        log.debug("MinIO upload completed: bucket={}, object={}, size={}", bucket, storagePath, size);
        // The returned count is of the bytes actually stored, after any transformation the
        // incoming stream applied, not of the caller's original input.
        return size;
    }

    @Override
    protected InputStream readRawData(String storagePath) throws Exception {
        // The caller owns the returned stream and must close it to release the underlying HTTP
        // connection. A missing object raises an exception rather than returning null.
        return minioClient.getObject(
                GetObjectArgs.builder()
                        .bucket(bucket)
                        .object(storagePath)
                        .build()
        );
    }

    @Override
    protected void deleteRawData(String storagePath) throws Exception {
        minioClient.removeObject(
                RemoveObjectArgs.builder()
                        .bucket(bucket)
                        .object(storagePath)
                        .build()
        );
        log.debug("MinIO delete completed: bucket={}, object={}", bucket, storagePath);
    }

    @Override
    protected boolean existsRawData(String storagePath) {
        try {
            // statObject fetches metadata only, so no object body is downloaded to answer the
            // check.
            minioClient.statObject(
                    StatObjectArgs.builder()
                            .bucket(bucket)
                            .object(storagePath)
                            .build()
            );
            return true;
        } catch (Exception e) {
            // 仅对象不存在时返回false，网络、权限等错误如实抛出
            if (e instanceof ErrorResponseException ere && "NoSuchKey".equals(ere.errorResponse().code())) {
                return false;
            }
            throw new StorageException(ErrorCode.STORAGE_DOWN, "文件存在性检查失败: " + e.getMessage(), e);
        }
    }

    @Override
    public String getStorageType() {
        // The same literal as the storageType that MinioStorageMonitorServiceImpl reports.
        return "MINIO";
    }
}
