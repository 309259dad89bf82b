/*
 * Spring Boot application on the test classpath whose ApplicationRunner bean uploads each
 * non-option command-line argument as a file through whichever StorageService is in the context.
 * It reads each file back to log its size, then logs the monitor's status. Option arguments such
 * as --med.storage.local.base-path become properties rather than files.
 */
package com.weldanex.storage.example;

import com.weldanex.storage.core.StorageMonitorService;
import com.weldanex.storage.core.StorageService;
import com.weldanex.storage.dto.StorageUploadResult;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * 示例应用：上传命令行给出的每个文件，读回并打印字节数，最后打印存储状态
 * <p>
 * 启动：mvn spring-boot:test-run -Dspring-boot.run.arguments="--med.storage.local.base-path=/tmp/store pom.xml"
 */
@SpringBootApplication
public class StorageExampleApplication {

    private static final Logger log = LoggerFactory.getLogger(StorageExampleApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(StorageExampleApplication.class, args);
    }

    @Bean
    public ApplicationRunner storageExampleRunner(StorageService storageService,
                                                  StorageMonitorService monitorService) {
        return (ApplicationArguments args) -> {
            for (String file : args.getNonOptionArgs()) {
                Path path = Paths.get(file);
                StorageUploadResult result;
                // The source stream is closed as soon as upload returns; only the file's name, not
                // its directory, becomes the upload name.
                try (InputStream in = Files.newInputStream(path)) {
                    result = storageService.upload(path.getFileName().toString(), in);
                }
                log.info("上传结果: {}", result);
                // Reading back with a null second argument, as the tests do, confirms the returned
                // storage path is downloadable.
                try (InputStream in = storageService.download(result.getStoragePath(), null)) {
                    log.info("读回文件: storagePath={}, bytes={}", result.getStoragePath(), in.readAllBytes().length);
                }
            }
            log.info("存储状态: {}", monitorService.getStorageStatus());
        };
    }
}
