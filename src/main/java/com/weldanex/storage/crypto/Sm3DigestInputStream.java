package com.weldanex.storage.crypto;

import cn.hutool.core.util.HexUtil;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * SM3摘要计算装饰器流
 * <p>
 * 包装 InputStream，在数据被读取时同步计算 SM3 摘要（流式，不缓存明文）。
 * <p>
 * 典型使用方式（BufferedInputStream → DigestInputStream → CipherInputStream）：
 * <pre>
 * Sm3DigestInputStream digestStream = new Sm3DigestInputStream(bufferedInputStream);
 * CipherInputStream encryptStream = Sm4CipherStreamUtil.wrapEncryptStream(digestStream, keyHex);
 * // 上传完成后获取摘要
 * byte[] sm3Digest = digestStream.getDigest();
 * </pre>
 *
 */
public class Sm3DigestInputStream extends InputStream {

    private final InputStream sourceStream;
    private final SM3Digest sm3Digest;

    /**
     * 摘要是否已计算完毕
     */
    private boolean digestCalculated = false;

    /**
     * 最终摘要结果（缓存）
     */
    private byte[] finalHash;

    /**
     * 构造SM3摘要计算流
     *
     * @param sourceStream 数据源流
     */
    public Sm3DigestInputStream(InputStream sourceStream) {
        this.sourceStream = sourceStream;
        this.sm3Digest = new SM3Digest();
    }

    @Override
    public int read() throws IOException {
        int b = sourceStream.read();
        if (b != -1) {
            sm3Digest.update((byte) b);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int bytesRead = sourceStream.read(b, off, len);
        if (bytesRead > 0) {
            sm3Digest.update(b, off, bytesRead);
        }
        return bytesRead;
    }

    @Override
    public void close() throws IOException {
        // 不在此处完成摘要，调用方可在关闭后通过getDigest读取摘要
        sourceStream.close();
    }

    /**
     * 获取最终SM3摘要字节数组
     * <p>
     * 应在读取完所有数据（read返回-1）之后调用。
     * 多次调用返回缓存结果。
     *
     * @return 256位SM3摘要字节数组（32字节）
     */
    public byte[] getDigest() {
        if (!digestCalculated) {
            finalHash = new byte[sm3Digest.getDigestSize()];
            sm3Digest.doFinal(finalHash, 0);
            digestCalculated = true;
        }
        return finalHash;
    }

    /**
     * 获取SM3摘要的十六进制字符串
     *
     * @return 64字符十六进制摘要字符串
     */
    public String getDigestHex() {
        return HexUtil.encodeHexStr(getDigest());
    }

    /**
     * 获取内部 SM3Digest 引用（供需要直接操作摘要的场景使用）
     *
     * @return SM3Digest 实例
     */
    public SM3Digest getSm3Digest() {
        return sm3Digest;
    }
}
