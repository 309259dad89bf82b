/*
 * Exercises the SM4 and SM3 stream utilities under crypto/ and the DigestCountingInputStream
 * nested in AbstractStorageService. Each stream is fully drained and closed through readAll before
 * its output or digest is checked.
 */
package com.weldanex.storage.core;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.storage.crypto.Sm3DigestInputStream;
import com.weldanex.storage.crypto.Sm4CipherStreamUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

/**
 * crypto/ 下的 SM4、SM3 流工具，以及存储服务的摘要计数流
 */
class CryptoStreamTest {

    private static final byte[] ABC = "abc".getBytes(StandardCharsets.US_ASCII);
    /**
     * Expected SM3 digest of the three ASCII bytes in ABC, shared by both digest tests.
     */
    private static final String SM3_ABC =
            "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0";

    private static byte[] readAll(InputStream in) throws Exception {
        try (in) {
            return in.readAllBytes();
        }
    }

    @Test
    void sm4RoundTripsWithGeneratedKey() throws Exception {
        // 42 bytes, so the data spans three 16-byte SM4 blocks.
        byte[] plain = "SM4 stream round trip, more than one block".getBytes(StandardCharsets.UTF_8);
        String key = Sm4CipherStreamUtil.generateKey();

        byte[] cipher = readAll(Sm4CipherStreamUtil.wrapEncryptStream(new ByteArrayInputStream(plain), key));
        byte[] back = readAll(Sm4CipherStreamUtil.wrapDecryptStream(new ByteArrayInputStream(cipher), key));

        assertThat(cipher).isNotEqualTo(plain);
        assertThat(back).isEqualTo(plain);
    }

    @Test
    void sm4RejectsMalformedKey() {
        // Key validation happens when the cipher is created, before any stream exists.
        assertThatThrownBy(() -> Sm4CipherStreamUtil.createEncryptCipher("abcd"))
                .isInstanceOf(BizException.class)
                .extracting("errorCode").isEqualTo(ErrorCode.CRYPTO_SM4_ERROR);
    }

    @Test
    void sm3DigestStreamGivesStandardVector() throws Exception {
        Sm3DigestInputStream in = new Sm3DigestInputStream(new ByteArrayInputStream(ABC));

        assertThat(readAll(in)).isEqualTo(ABC);
        // The digest is read only after the stream has been drained and closed.
        assertThat(in.getDigestHex()).isEqualTo(SM3_ABC);
    }

    @Test
    void digestCountingStreamCountsAndDigestsBytesRead() throws Exception {
        // The digest belongs to the caller: the stream updates it, and the test finalises it with
        // doFinal.
        SM3Digest digest = new SM3Digest();
        AbstractStorageService.DigestCountingInputStream in =
                new AbstractStorageService.DigestCountingInputStream(new ByteArrayInputStream(ABC), digest);

        // One single-byte read plus a bulk read of the remaining 2 bytes; both read paths must
        // feed the count (3) and the digest.
        assertThat(in.read()).isEqualTo('a');
        assertThat(readAll(in)).hasSize(2);
        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);

        assertThat(in.getBytesRead()).isEqualTo(3);
        assertThat(Hex.toHexString(hash)).isEqualTo(SM3_ABC);
    }
}
