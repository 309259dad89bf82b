package com.weldanex.storage.autoconfigure;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 存储配置属性（前缀 med.storage）
 * <p>
 * 存储类型由 med.storage.type 选择（LOCAL 默认 / MINIO），见 {@link StorageAutoConfiguration}。
 */
@Data
@ConfigurationProperties(prefix = "med.storage")
public class StorageProperties {

    /** 本地磁盘存储配置 */
    private LocalConfig local = new LocalConfig();

    /** MinIO 存储配置 */
    private MinioConfig minio = new MinioConfig();

    /**
     * 本地磁盘存储配置
     */
    @Data
    public static class LocalConfig {

        /** 存储根目录（相对路径按工作目录解析） */
        private String basePath = "storage";
    }

    /**
     * MinIO 存储配置
     */
    @Data
    public static class MinioConfig {

        /** 服务地址，未带协议前缀时按 secure 补全 */
        private String endpoint;

        /** 访问密钥 */
        private String accessKey;

        /** 私有密钥 */
        private String secretKey;

        /** Bucket名称 */
        private String bucket;

        /** 是否使用 HTTPS */
        private boolean secure;
    }
}
