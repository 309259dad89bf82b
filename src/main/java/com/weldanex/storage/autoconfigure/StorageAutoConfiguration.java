/*
 * Registers the storage beans chosen by med.storage.type. MINIO builds a MinioClient, then a
 * MinIO-backed storage service and monitor that share that client. LOCAL, or no value at all,
 * builds disk-backed ones from the same StorageProperties. Each storage service bean needs a
 * StorageMonitorService bean and gets it through setMonitorService, so its operations feed that
 * monitor's counters. Every bean here is skipped when the application already defines a bean of
 * the same type, so a custom StorageService or monitor replaces the one built here.
 */
package com.weldanex.storage.autoconfigure;

import com.weldanex.storage.core.LocalStorageMonitorServiceImpl;
import com.weldanex.storage.core.LocalStorageServiceImpl;
import com.weldanex.storage.core.MinioStorageMonitorServiceImpl;
import com.weldanex.storage.core.MinioStorageServiceImpl;
import com.weldanex.storage.core.StorageMonitorService;
import com.weldanex.storage.core.StorageService;

import io.minio.MinioClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * 存储服务自动配置类
 * 根据配置的 med.storage.type 自动选择存储实现
 */
@AutoConfiguration
@EnableConfigurationProperties(StorageProperties.class)
public class StorageAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(StorageAutoConfiguration.class);

    /**
     * MinIO 存储配置
     */
    @Bean
    @ConditionalOnProperty(name = "med.storage.type", havingValue = "MINIO")
    @ConditionalOnMissingBean(MinioClient.class)
    public MinioClient minioClient(StorageProperties properties) {
        StorageProperties.MinioConfig minioConfig = properties.getMinio();
        log.info("Initializing MinIO client: endpoint={}, bucket={}",
                minioConfig.getEndpoint(), minioConfig.getBucket());

        // endpoint 未带协议前缀时按 secure 配置补全
        String endpoint = minioConfig.getEndpoint();
        if (!endpoint.startsWith("http://") && !endpoint.startsWith("https://")) {
            endpoint = minioConfig.isSecure() ? "https://" + endpoint : "http://" + endpoint;
        }

        // The client is built from the endpoint and credentials only. The bucket name is logged
        // above, but the client does not use it.
        return MinioClient.builder()
                .endpoint(endpoint)
                .credentials(minioConfig.getAccessKey(), minioConfig.getSecretKey())
                .build();
    }

    @Bean
    @ConditionalOnProperty(name = "med.storage.type", havingValue = "MINIO")
    @ConditionalOnMissingBean(StorageService.class)
    public StorageService minioStorageService(MinioClient minioClient, StorageProperties properties,
                                              StorageMonitorService monitorService) {
        log.info("Initializing MinIO storage service");
        // The service and the monitor bean below receive the same MinioClient bean.
        MinioStorageServiceImpl storageService = new MinioStorageServiceImpl(minioClient, properties);

        // 注入监控服务到存储服务
        // The notify methods in AbstractStorageService count only on
        // LocalStorageMonitorServiceImpl or MinioStorageMonitorServiceImpl. The monitor passed
        // here must be one of those types for uploads, downloads and deletes to be counted.
        storageService.setMonitorService(monitorService);

        return storageService;
    }

    @Bean
    @ConditionalOnProperty(name = "med.storage.type", havingValue = "MINIO")
    @ConditionalOnMissingBean(StorageMonitorService.class)
    public StorageMonitorService minioStorageMonitorService(MinioClient minioClient, StorageProperties properties) {
        log.info("Initializing MinIO storage monitor service");
        // No storage service bean is needed here, so the monitor can be created before the service
        // that later receives it.
        return new MinioStorageMonitorServiceImpl(minioClient, properties);
    }

    /**
     * 本地磁盘存储配置（默认）
     */
    @Bean
    @ConditionalOnProperty(name = "med.storage.type", havingValue = "LOCAL", matchIfMissing = true)
    @ConditionalOnMissingBean(StorageService.class)
    public StorageService localStorageService(StorageProperties properties, StorageMonitorService monitorService) {
        log.info("Initializing Local storage service: basePath={}",
                properties.getLocal().getBasePath());
        // The constructor creates the base directory if it is missing. If that fails, it throws
        // StorageException, and context startup stops here.
        LocalStorageServiceImpl storageService = new LocalStorageServiceImpl(properties);

        // 注入监控服务到存储服务
        storageService.setMonitorService(monitorService);

        return storageService;
    }

    @Bean
    @ConditionalOnProperty(name = "med.storage.type", havingValue = "LOCAL", matchIfMissing = true)
    @ConditionalOnMissingBean(StorageMonitorService.class)
    public StorageMonitorService localStorageMonitorService(StorageProperties properties) {
        log.info("Initializing Local storage monitor service: basePath={}",
                properties.getLocal().getBasePath());
        // The monitor resolves the same base path on its own. It shares only its counters with the
        // service, and only through setMonitorService.
        return new LocalStorageMonitorServiceImpl(properties);
    }
}
