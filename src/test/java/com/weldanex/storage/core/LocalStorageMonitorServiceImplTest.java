/*
 * Checks the local monitor against files that a LocalStorageServiceImpl writes under the same
 * temporary base path, and checks that it reports unavailable when that path does not exist.
 */
package com.weldanex.storage.core;

import static org.assertj.core.api.Assertions.assertThat;

import com.weldanex.storage.autoconfigure.StorageProperties;
import com.weldanex.storage.dto.StorageStatusDTO;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalStorageMonitorServiceImplTest {

    @TempDir
    Path dir;

    private StorageProperties properties(Path basePath) {
        StorageProperties properties = new StorageProperties();
        properties.getLocal().setBasePath(basePath.toString());
        return properties;
    }

    @Test
    void reportsStoredFilesAndDiskSpace() {
        LocalStorageServiceImpl storage = new LocalStorageServiceImpl(properties(dir));
        storage.upload("a", new ByteArrayInputStream(new byte[5]));
        storage.upload("b", new ByteArrayInputStream(new byte[11]), false, true);
        // Built from its own properties with the same path and without the storage instance, so
        // its figures come from the directory itself.
        LocalStorageMonitorServiceImpl monitor = new LocalStorageMonitorServiceImpl(properties(dir));

        StorageStatusDTO status = monitor.getStorageStatus();

        assertThat(status.isAvailable()).isTrue();
        assertThat(status.getTotalFileCount()).isEqualTo(2);
        // 16 = 5 + 11: the temp/ file counts too.
        assertThat(status.getTotalFileSize()).isEqualTo(16);
        assertThat(status.getTotalSpace()).isPositive();
        // One entry, for the single base path.
        assertThat(monitor.getDiskSpaceInfo()).hasSize(1);
        assertThat(monitor.isAvailable()).isTrue();
    }

    @Test
    void unavailableWhenBasePathIsGone() {
        // The gone subdirectory is never created.
        LocalStorageMonitorServiceImpl monitor = new LocalStorageMonitorServiceImpl(properties(dir.resolve("gone")));

        assertThat(monitor.isAvailable()).isFalse();
    }
}
