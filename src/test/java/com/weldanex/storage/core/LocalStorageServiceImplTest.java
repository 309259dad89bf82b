/*
 * Drives LocalStorageServiceImpl on a temporary base path through upload, download, exists, delete
 * and checkIsFileKey. It then checks how the service rejects blank names, null streams, path
 * traversal and missing files, each with its own ErrorCode.
 */
package com.weldanex.storage.core;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.weldanex.common.result.ErrorCode;
import com.weldanex.storage.autoconfigure.StorageProperties;
import com.weldanex.storage.dto.StorageUploadResult;
import com.weldanex.storage.exception.StorageException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalStorageServiceImplTest {

    private static final byte[] DATA = "hello".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path dir;

    private LocalStorageServiceImpl service() {
        StorageProperties properties = new StorageProperties();
        properties.getLocal().setBasePath(dir.toString());
        return new LocalStorageServiceImpl(properties);
    }

    private static byte[] read(InputStream in) throws Exception {
        try (in) {
            return in.readAllBytes();
        }
    }

    @Test
    void uploadsReadsBackAndDeletes() throws Exception {
        LocalStorageServiceImpl service = service();
        // Plain and encrypted keys start with the current date as yyyy/MM/dd; temp uploads do not.
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));

        StorageUploadResult plain = service.upload("a", new ByteArrayInputStream(DATA));
        StorageUploadResult temp = service.upload("b", new ByteArrayInputStream(DATA), false, true);
        StorageUploadResult enc = service.upload("c", new ByteArrayInputStream(DATA), true, false);

        assertThat(plain.getStoragePath()).isEqualTo(today + "/a");
        assertThat(plain.getFileSize()).isEqualTo(DATA.length);
        assertThat(temp.getStoragePath()).isEqualTo("temp/b");
        // The encrypted file gets .enc appended and no SM4 key is returned, yet download with a
        // null key still yields the original bytes.
        assertThat(enc.getStoragePath()).isEqualTo(today + "/c.enc");
        assertThat(enc.getSm4KeyHex()).isNull();
        for (StorageUploadResult r : new StorageUploadResult[]{plain, temp, enc}) {
            assertThat(read(service.download(r.getStoragePath(), null))).isEqualTo(DATA);
        }

        assertThat(service.exists(plain.getStoragePath())).isTrue();
        service.delete(plain.getStoragePath());
        service.delete(enc.getStoragePath());
        assertThat(service.exists(plain.getStoragePath())).isFalse();
        // Deleting both dated files also removes the emptied year directory, while the base
        // directory itself remains.
        assertThat(dir.resolve(today.substring(0, 4))).doesNotExist();
        assertThat(dir).isDirectory();

        // A relative key counts as a file key; a URL or an empty string does not.
        assertThat(service.checkIsFileKey("temp/x")).isTrue();
        assertThat(service.checkIsFileKey("http://host/x")).isFalse();
        assertThat(service.checkIsFileKey("")).isFalse();
    }

    @Test
    void rejectsBadInput() {
        LocalStorageServiceImpl service = service();

        // A blank name and a null stream both map to PARAM_MISSING.
        assertThatThrownBy(() -> service.upload(" ", new ByteArrayInputStream(DATA)))
                .isInstanceOf(StorageException.class)
                .extracting("errorCode").isEqualTo(ErrorCode.PARAM_MISSING);
        assertThatThrownBy(() -> service.upload("a", null))
                .extracting("errorCode").isEqualTo(ErrorCode.PARAM_MISSING);
        // temp/../../escape would resolve to the parent of dir plus escape; it is refused with
        // PARAM_ERROR, and the last assertion checks that nothing was written there.
        assertThatThrownBy(() -> service.upload("../../escape", new ByteArrayInputStream(DATA), false, true))
                .extracting("errorCode").isEqualTo(ErrorCode.PARAM_ERROR);
        // exists answers false for a path outside the base rather than throwing.
        assertThat(service.exists("../outside")).isFalse();
        // A well-formed key with no file behind it gives DOC_NOT_FOUND.
        assertThatThrownBy(() -> service.download("2000/01/01/missing", null))
                .extracting("errorCode").isEqualTo(ErrorCode.DOC_NOT_FOUND);
        assertThat(Files.exists(dir.getParent().resolve("escape"))).isFalse();
    }
}
