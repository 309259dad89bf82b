/*
 * Checks which beans StorageAutoConfiguration contributes. With no settings it adds a local-disk
 * StorageService reporting type DISK and a single StorageMonitorService. It adds none of its own
 * when the application supplies a StorageService or med.storage.type names an unknown type. Its
 * monitor's counters follow operations on the storage bean of the same context.
 */
package com.weldanex.storage.autoconfigure;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import com.weldanex.storage.core.StorageMonitorService;
import com.weldanex.storage.core.StorageService;
import com.weldanex.storage.dto.StorageStatusDTO;
import com.weldanex.storage.dto.StorageUploadResult;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class StorageAutoConfigurationTest {

    /**
     * Fresh directory per test; tests that write set med.storage.local.base-path to it.
     */
    @TempDir
    Path dir;

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(StorageAutoConfiguration.class));

    @Test
    void defaultsToLocalDiskWithNoSettings() {
        runner.run(context -> {
            assertThat(context).hasNotFailed();
            // With no med.storage.type it falls back to local disk, whose type string is DISK.
            assertThat(context.getBean(StorageService.class).getStorageType()).isEqualTo("DISK");
            assertThat(context).hasSingleBean(StorageMonitorService.class);
        });
    }

    @Test
    void backsOffForApplicationStorageServiceAndUnknownType() {
        StorageService own = mock(StorageService.class);
        runner.withPropertyValues("med.storage.local.base-path=" + dir)
                .withBean(StorageService.class, () -> own)
                .run(context -> assertThat(context.getBean(StorageService.class)).isSameAs(own));
        // S3 matches no supported type, so startup still succeeds but creates neither bean.
        runner.withPropertyValues("med.storage.type=S3")
                .run(context -> {
                    assertThat(context).hasNotFailed();
                    assertThat(context).doesNotHaveBean(StorageService.class);
                    assertThat(context).doesNotHaveBean(StorageMonitorService.class);
                });
    }

    @Test
    void monitorBeanCountsOperationsOfStorageBean() {
        runner.withPropertyValues("med.storage.local.base-path=" + dir).run(context -> {
            StorageService storage = context.getBean(StorageService.class);
            // Two uploads, one download and one delete give the counts 2, 1 and 1 asserted below;
            // the monitor sees them because both beans come from this one context.
            storage.upload("plain", new ByteArrayInputStream(new byte[3]));
            StorageUploadResult enc = storage.upload("enc", new ByteArrayInputStream(new byte[3]), true, false);
            try (InputStream in = storage.download(enc.getStoragePath(), null)) {
                in.readAllBytes();
            }
            storage.delete(enc.getStoragePath());

            StorageStatusDTO status = context.getBean(StorageMonitorService.class).getStorageStatus();
            assertThat(status.getUploadCount()).isEqualTo(2);
            assertThat(status.getDownloadCount()).isEqualTo(1);
            assertThat(status.getDeleteCount()).isEqualTo(1);
        });
    }
}
