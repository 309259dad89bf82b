/*
 * Starts an S3Proxy process from stubs/s3proxy.conf once for the class and polls its port until it
 * accepts connections. It then builds one ApplicationContextRunner that drives
 * StorageAutoConfiguration in MINIO mode with that process's endpoint and credentials. The process
 * and runner are static state shared by all three tests, and each test starts a fresh context from
 * the runner. Order matters: the third test stops the process, so it must run last.
 */
package com.weldanex.storage.autoconfigure;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import com.weldanex.storage.core.StorageMonitorService;
import com.weldanex.storage.core.StorageService;
import com.weldanex.storage.dto.StorageStatusDTO;
import com.weldanex.storage.dto.StorageUploadResult;

import io.minio.BucketExistsArgs;
import io.minio.MinioClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

/**
 * MinIO 存储，经自动配置运行于测试替身 S3Proxy（stubs/s3proxy.conf）之上
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MinioStorageAutoConfigurationTest {

    private static final String BUCKET = "weldanex-docs";

    private static Process standIn;
    private static ApplicationContextRunner runner;

    @BeforeAll
    static void startStandIn() throws Exception {
        Properties conf = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/s3proxy.conf"))) {
            conf.load(reader);
        }
        // Host and port from this endpoint serve both the readiness probe and
        // med.storage.minio.endpoint, which is given without a scheme while secure stays at its
        // false default.
        URI endpoint = URI.create(conf.getProperty("s3proxy.endpoint"));
        // Runs the jar on the same JVM as the tests, merging stderr into stdout and writing both
        // to target/s3proxy.log, the file the startup error points to.
        standIn = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", "target/s3proxy-2.9.0-jar-with-dependencies.jar", "--properties", "stubs/s3proxy.conf")
                .redirectErrorStream(true)
                .redirectOutput(new File("target/s3proxy.log"))
                .start();
        // Readiness budget of 60 seconds, polled every 200 ms, which allows about 300 connection
        // attempts.
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            // A successful TCP connect is the readiness signal; try-with-resources closes the
            // probe socket at once.
            try (Socket ignored = new Socket(endpoint.getHost(), endpoint.getPort())) {
                break;
            } catch (Exception e) {
                // Fails fast if the process has already exited, rather than waiting out the full
                // deadline.
                if (!standIn.isAlive() || System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("S3Proxy did not start, see target/s3proxy.log", e);
                }
                Thread.sleep(200);
            }
        }
        // Kebab-case keys such as access-key bind to the accessKey fields of
        // StorageProperties.MinioConfig through Spring Boot's relaxed binding.
        runner = new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(StorageAutoConfiguration.class))
                .withPropertyValues("med.storage.type=MINIO",
                        "med.storage.minio.endpoint=" + endpoint.getHost() + ":" + endpoint.getPort(),
                        "med.storage.minio.access-key=" + conf.getProperty("s3proxy.identity"),
                        "med.storage.minio.secret-key=" + conf.getProperty("s3proxy.credential"),
                        "med.storage.minio.bucket=" + BUCKET);
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        // Null when startup threw before the process existed; once the third test has stopped it,
        // destroy and waitFor return at once.
        if (standIn != null) {
            standIn.destroy();
            standIn.waitFor();
        }
    }

    @Test
    @Order(1)
    void storesReadsDeletesAndCountsObjects() {
        runner.run(context -> {
            assertThat(context).hasNotFailed();
            // Checked before any upload, so the bucket's presence comes from context startup
            // alone.
            assertThat(context.getBean(MinioClient.class)
                    .bucketExists(BucketExistsArgs.builder().bucket(BUCKET).build())).isTrue();
            StorageService storage = context.getBean(StorageService.class);

            StorageUploadResult plain = storage.upload("a", new ByteArrayInputStream(new byte[5]));
            // Flags (false, true) place the object at temp/<name>; (true, false) give a path
            // ending in /c.enc, as the next two assertions show.
            StorageUploadResult temp = storage.upload("b", new ByteArrayInputStream(new byte[11]), false, true);
            StorageUploadResult enc = storage.upload("c", new ByteArrayInputStream(new byte[3]), true, false);
            assertThat(temp.getStoragePath()).isEqualTo("temp/b");
            assertThat(enc.getStoragePath()).endsWith("/c.enc");
            try (InputStream in = storage.download(plain.getStoragePath(), null)) {
                assertThat(in.readAllBytes()).isEqualTo(new byte[5]);
            }

            // Counts cover every object in the bucket: 3 files and 19 = 5 + 11 + 3 bytes, plus 3
            // uploads and the single download above.
            StorageStatusDTO status = context.getBean(StorageMonitorService.class).getStorageStatus();
            assertThat(status.isAvailable()).isTrue();
            assertThat(status.getTotalFileCount()).isEqualTo(3);
            assertThat(status.getTotalFileSize()).isEqualTo(19);
            assertThat(status.getUploadCount()).isEqualTo(3);
            assertThat(status.getDownloadCount()).isEqualTo(1);

            assertThat(storage.exists(enc.getStoragePath())).isTrue();
            storage.delete(enc.getStoragePath());
            assertThat(storage.exists(enc.getStoragePath())).isFalse();
        });
    }

    @Test
    @Order(2)
    void startsWithApplicationStorageService() {
        StorageService own = mock(StorageService.class);
        // An application StorageService makes the auto-configured one back off, yet the monitor
        // bean is still created and reports available while the process runs.
        runner.withBean(StorageService.class, () -> own).run(context -> {
            assertThat(context).hasNotFailed();
            assertThat(context.getBean(StorageService.class)).isSameAs(own);
            assertThat(context.getBean(StorageMonitorService.class).isAvailable()).isTrue();
        });
    }

    @Test
    @Order(3)
    void unavailableOnceStandInStops() {
        runner.run(context -> {
            StorageMonitorService monitor = context.getBean(StorageMonitorService.class);
            // Stopped inside the run, after the monitor was fetched, so that same monitor must
            // notice the server is gone; the later @AfterAll call then finds an exited process.
            stopStandIn();

            assertThat(monitor.isAvailable()).isFalse();
            StorageStatusDTO status = monitor.getStorageStatus();
            assertThat(status.isAvailable()).isFalse();
            assertThat(status.getStatusMessage()).startsWith("MinIO服务不可用");
        });
    }
}
