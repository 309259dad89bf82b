/*
 * Template base for storage backends. Subclasses supply four raw operations keyed by a relative
 * storage path: write, read, delete and exists. This class checks arguments, builds date-based or
 * temp paths, and bumps monitor counters after successful operations. It rethrows StorageException
 * unchanged and wraps other failures in StorageException with an operation-specific error code.
 * The monitor is set after construction through setMonitorService; until then, counting does
 * nothing. DigestCountingInputStream wraps a source stream, feeding every byte read into an SM3
 * digest and counting the bytes.
 */
package com.weldanex.storage.core;

import com.weldanex.common.result.ErrorCode;
import com.weldanex.storage.dto.StorageUploadResult;
import com.weldanex.storage.exception.StorageException;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 抽象存储服务基类
 * <p>
 * 提供通用方法和模板方法：
 * - 统一日志记录
 * - 公共参数校验
 * - 存储路径生成
 * - 异常统一处理
 * - 监控通知（文件上传/下载/删除事件统计）
 */
public abstract class AbstractStorageService implements StorageService {
    /**
     * 日志记录器
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * 日期路径格式化器（yyyy/MM/dd）
     */
    private static final DateTimeFormatter DATE_PATH_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy/MM/dd");

    /**
     * 临时文件路径
     */
    private static final String TEMP_PATH = "temp";

    /**
     * 加密文件后缀
     */
    private static final String FILE_EXTENSION = ".enc";

    /**
     * 监控服务（volatile 保证多线程可见性）
     */
    private volatile StorageMonitorService monitorService;

    /**
     * 写入数据（由子类实现）
     * <p>
     * 该方法负责将数据流写入存储介质。
     *
     * @param storagePath     存储路径
     * @param encryptedStream 待写入的数据流
     * @return 写入的数据字节数
     * @throws Exception IO异常
     */
    protected abstract long writeEncryptedData(String storagePath, InputStream encryptedStream)
            throws Exception;

    /**
     * 读取原始数据（由子类实现）
     * <p>
     * 该方法负责从存储介质读取数据，不进行解密处理。
     *
     * @param storagePath 存储路径
     * @return 原始数据流（可能是加密或干净数据）
     * @throws Exception IO异常
     */
    protected abstract InputStream readRawData(String storagePath) throws Exception;

    /**
     * 删除原始数据（由子类实现）
     *
     * @param storagePath 存储路径
     * @throws Exception IO异常
     */
    protected abstract void deleteRawData(String storagePath) throws Exception;

    /**
     * 检查数据是否存在（由子类实现）
     *
     * @param storagePath 存储路径
     * @return 数据存在返回true
     */
    protected abstract boolean existsRawData(String storagePath);

    // ===================== 公共监控通知方法 =====================

    /**
     * 设置监控服务（由自动配置类调用）
     * <p>
     * 使用 volatile 保证多线程可见性
     *
     * @param monitorService 监控服务
     */
    public void setMonitorService(StorageMonitorService monitorService) {
        // Passing null turns counting off, since instanceof is false for null.
        this.monitorService = monitorService;
    }

    /**
     * 通知监控服务上传事件
     */
    protected void notifyUpload() {
        // A null monitor, or one of any other type, matches neither branch, so the call is a
        // no-op.
        if (monitorService instanceof LocalStorageMonitorServiceImpl) {
            ((LocalStorageMonitorServiceImpl) monitorService).incrementUploadCount();
        } else if (monitorService instanceof MinioStorageMonitorServiceImpl) {
            ((MinioStorageMonitorServiceImpl) monitorService).incrementUploadCount();
        }
    }

    /**
     * 通知监控服务下载事件
     */
    protected void notifyDownload() {
        if (monitorService instanceof LocalStorageMonitorServiceImpl) {
            ((LocalStorageMonitorServiceImpl) monitorService).incrementDownloadCount();
        } else if (monitorService instanceof MinioStorageMonitorServiceImpl) {
            ((MinioStorageMonitorServiceImpl) monitorService).incrementDownloadCount();
        }
    }

    /**
     * 通知监控服务删除事件
     */
    protected void notifyDelete() {
        if (monitorService instanceof LocalStorageMonitorServiceImpl) {
            ((LocalStorageMonitorServiceImpl) monitorService).incrementDeleteCount();
        } else if (monitorService instanceof MinioStorageMonitorServiceImpl) {
            ((MinioStorageMonitorServiceImpl) monitorService).incrementDeleteCount();
        }
    }

    // ===================== 支持计算 sm3 摘要的流包装类 =====================

    /**
     * 计算 SM3 摘要并统计字节数的输入流包装类
     */
    protected static class DigestCountingInputStream extends InputStream {
        /**
         * The wrapper never resets the digest. The caller owns it and finalizes it after reading.
         */
        private final InputStream source;
        private final SM3Digest digest;
        /**
         * Counts only the bytes delivered to the caller, so it matches the data fed to the digest.
         */
        private long bytesRead = 0;

        public DigestCountingInputStream(InputStream source, SM3Digest digest) {
            this.source = source;
            this.digest = digest;
        }

        @Override
        public int read() throws IOException {
            int b = source.read();
            // The end-of-stream marker -1 is neither digested nor counted.
            if (b != -1) {
                digest.update((byte) b);
                bytesRead++;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = source.read(b, off, len);
            // The n > 0 check leaves out both -1 at end of stream and 0 from a zero-length read.
            if (n > 0) {
                digest.update(b, off, n);
                bytesRead += n;
            }
            return n;
        }

        @Override
        public void close() throws IOException {
            // Closes the wrapped source. The digest is left untouched, so it can still be
            // finalized after close.
            source.close();
        }

        /**
         * Valid at any point while reading: after 10 bytes have been read in any mix of calls, it
         * returns 10.
         */
        public long getBytesRead() {
            return bytesRead;
        }
    }

    // ===================== 公共方法实现 =====================

    @Override
    public boolean checkIsFileKey(String fileName) {
        if (StringUtils.hasLength(fileName)) {
            return fileName.startsWith(TEMP_PATH + "/") || !fileName.toLowerCase().startsWith("http");
        }
        return false;
    }

    @Override
    public StorageUploadResult upload(String docId, InputStream inputStream) {
        // Plain, non-temp upload, giving a path of the form yyyy/MM/dd/{docId} without the .enc
        // suffix.
        return upload(docId, inputStream, false, false);
    }

    @Override
    public StorageUploadResult upload(String docId, InputStream inputStream, boolean isEncrypt, boolean isTemp) {
        // 参数校验
        if (docId == null || docId.isBlank()) {
            throw new StorageException(ErrorCode.PARAM_MISSING, "文档ID不能为空");
        }
        if (inputStream == null) {
            throw new StorageException(ErrorCode.PARAM_MISSING, "输入流不能为空");
        }

        // Both branches pass the input stream unchanged to writeEncryptedData. The encrypted
        // branch always uses a dated .enc path, so isTemp does not affect it. It also returns a
        // null key and a null hash.
        if (!isEncrypt) {
            // ===================== 不加密上传 =====================
            String storagePath = generateStoragePath(docId, isEncrypt, isTemp);
            log.info("文件上传, docId={}, storagePath={}", docId, storagePath);

            try {
                // The size is whatever byte count the subclass reports. Stays unchanged if the
                // write throws, since the method then exits through the catch.
                long fileSize = writeEncryptedData(storagePath, inputStream);

                log.info("文件上传完成, docId={}, fileSize={}", docId, fileSize);

                // 上传成功，通知
                notifyUpload();

                // 构建上传结果
                return StorageUploadResult.builder()
                        .storageType(getStorageType())
                        .storagePath(storagePath)
                        .fileSize(fileSize)
                        .build();
            } catch (StorageException e) {
                // Subclass StorageExceptions, such as PARAM_ERROR for an illegal path, keep their
                // own code. Any other exception becomes STORAGE_UPLOAD_FAILED.
                throw e;
            } catch (Exception e) {
                log.error("文件上传失败, docId={}, error={}", docId, e.getMessage(), e);
                throw new StorageException(ErrorCode.STORAGE_UPLOAD_FAILED,
                        "文件上传失败: " + e.getMessage(), e);
            }
        } else {
            // ===================== 加密存储路径上传（密钥与摘要暂为空） =====================
            String sm4KeyHex = null;
            // For docId "abc", the path is the current date as yyyy/MM/dd followed by "/abc.enc".
            String storagePath = generateStoragePath(docId);
            log.info("开始流式加密上传, docId={}, storagePath={}", docId, storagePath);

            try {
                // 流式写入存储
                long fileSize = writeEncryptedData(storagePath, inputStream);

                // The result carries a null sm3Hash and a null sm4KeyHex, so callers get no key or
                // digest back from this branch.
                String sm3Hash = null;

                log.info("流式加密上传完成, docId={}, fileSize={}, sm3Hash={}",
                        docId, fileSize, sm3Hash);

                // 上传成功，通知
                notifyUpload();
                // 构建上传结果
                return StorageUploadResult.builder()
                        .storageType(getStorageType())
                        .storagePath(storagePath)
                        .sm4KeyHex(sm4KeyHex)
                        .sm3Hash(sm3Hash)
                        .fileSize(fileSize)
                        .build();
            } catch (StorageException e) {
                throw e;
            } catch (Exception e) {
                log.error("流式加密上传失败, docId={}, error={}", docId, e.getMessage(), e);
                throw new StorageException(ErrorCode.STORAGE_UPLOAD_FAILED,
                        "文件上传失败: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public InputStream download(String storagePath, String sm4KeyHex) {
        // Uses the non-temp branch, which counts the download.
        return download(storagePath, sm4KeyHex, false);
    }

    @Override
    public InputStream download(String storagePath, String sm4KeyHex, boolean isTemp) {
        if (storagePath == null || storagePath.isBlank()) {
            throw new StorageException(ErrorCode.PARAM_MISSING, "存储路径不能为空");
        }

        // The two branches differ only in whether notifyDownload runs. Neither uses sm4KeyHex, and
        // both return the stored bytes unchanged.
        if (isTemp) {
            // ===================== 直接下载 =====================
            log.info("开始下载, storagePath={}", storagePath);

            try {
                InputStream rawStream = readRawData(storagePath);
                if (rawStream == null) {
                    // Thrown inside the try, so the StorageException clause rethrows it as
                    // DOC_NOT_FOUND rather than wrapping it as a download failure.
                    throw new StorageException(ErrorCode.DOC_NOT_FOUND,
                            "文件不存在: " + storagePath);
                }
                log.info("下载完成, storagePath={}", storagePath);
                // The stream comes back open. The caller must close it.
                return rawStream;
            } catch (StorageException e) {
                throw e;
            } catch (Exception e) {
                log.error("下载失败, storagePath={}, error={}", storagePath, e.getMessage(), e);
                throw new StorageException(ErrorCode.STORAGE_DOWNLOAD_FAILED,
                        "文件下载失败: " + e.getMessage(), e);
            }
        } else {
            // ===================== 非临时文件下载（返回原始数据流并计数） =====================
            log.info("开始解密下载, storagePath={}", storagePath);

            try {
                InputStream rawStream = readRawData(storagePath);
                if (rawStream == null) {
                    throw new StorageException(ErrorCode.DOC_NOT_FOUND,
                            "文件不存在: " + storagePath);
                }

                log.info("解密下载流已创建, storagePath={}", storagePath);

                // 下载成功，通知
                notifyDownload();

                // Counting happens once the stream is opened, not after it is read, so an unread
                // stream still counts as a download.
                return rawStream;
            } catch (StorageException e) {
                throw e;
            } catch (Exception e) {
                log.error("解密下载失败, storagePath={}, error={}", storagePath, e.getMessage(), e);
                throw new StorageException(ErrorCode.STORAGE_DOWNLOAD_FAILED,
                        "文件下载失败: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void delete(String storagePath) {
        if (storagePath == null || storagePath.isBlank()) {
            throw new StorageException(ErrorCode.PARAM_MISSING, "存储路径不能为空");
        }

        log.info("开始删除文件, storagePath={}", storagePath);

        try {
            // The counter goes up whenever deleteRawData returns, even if nothing was stored at
            // that path. There is no separate StorageException clause here, so a subclass
            // StorageException is rewrapped as DOC_DELETE_FAILED.
            deleteRawData(storagePath);
            notifyDelete();
            log.info("文件删除成功, storagePath={}", storagePath);
        } catch (Exception e) {
            log.error("文件删除失败, storagePath={}, error={}", storagePath, e.getMessage(), e);
            throw new StorageException(ErrorCode.DOC_DELETE_FAILED,
                    "文件删除失败: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean exists(String storagePath) {
        if (storagePath == null || storagePath.isBlank()) {
            // A blank path gives false, where the other operations throw PARAM_MISSING.
            return false;
        }
        return existsRawData(storagePath);
    }

    // ===================== 辅助方法 =====================

    /**
     * 生成存储路径
     * <p>
     * 格式: yyyy/MM/dd/{docId}.enc
     *
     * @param docId 文档ID
     * @return 存储路径
     */
    protected String generateStoragePath(String docId) {
        // Shorthand for an encrypted, non-temp path.
        return generateStoragePath(docId, true, false);
    }

    /**
     * 生成存储路径
     * <p>
     * 格式(加密): {目录}/{docId}.enc
     * 格式(不加密): {目录}/{docId}
     *
     * @param docId      文档ID
     * @param isEncrypt  文档是否加密，true 时追加 .enc 后缀
     * @param isTemp     文档是否临时存储，true 时目录为 temp，否则为 yyyy/MM/dd
     * @return 存储路径
     */
    protected String generateStoragePath(String docId, boolean isEncrypt, boolean isTemp) {
        // The date comes from LocalDate.now() in the JVM default time zone. With docId "abc": temp
        // and encrypted give "temp/abc.enc"; plain and non-temp give "yyyy/MM/dd/abc". docId is
        // not checked here; the local subclass rejects resolved paths that leave its root.
        String storePath = isTemp ? TEMP_PATH : LocalDate.now().format(DATE_PATH_FORMATTER);
        return isEncrypt ? String.format("%s/%s%s", storePath, docId, FILE_EXTENSION)
                : String.format("%s/%s", storePath, docId);
    }

}
