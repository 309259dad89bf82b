package com.weldanex.storage.crypto;

import cn.hutool.core.util.HexUtil;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;

import java.io.InputStream;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * SM4国密流式加解密工具类
 * <p>
 * 基于JDK CipherInputStream实现数据流的自动加密/解密。
 * 数据以流的形式通过CipherInputStream自动完成SM4/ECB/PKCS5Padding加解密，
 * 无需将整个文件载入内存。
 */
public final class Sm4CipherStreamUtil {

    static {
        // JDK 未内置 SM4，注册 BouncyCastle 提供者（已注册时不重复添加）
        Security.addProvider(new BouncyCastleProvider());
    }

    private Sm4CipherStreamUtil() {
        // 工具类禁止实例化
    }

    /** SM4算法标识 */
    private static final String ALGORITHM = "SM4";

    /** SM4 ECB模式 + PKCS5填充 */
    private static final String TRANSFORMATION = "SM4/ECB/PKCS5Padding";

    /** SM4密钥长度（字节） */
    private static final int KEY_SIZE = 16;

    /**
     * 生成随机SM4密钥
     *
     * @return 32位十六进制密钥字符串
     */
    public static String generateKey() {
        byte[] key = new byte[KEY_SIZE];
        new SecureRandom().nextBytes(key);
        return HexUtil.encodeHexStr(key);
    }

    /**
     * 创建SM4加密Cipher（不包装流，用于手动构建Cipher管道）
     * <p>
     * 通常不需要直接调用此方法，推荐使用 {@link #wrapEncryptStream(InputStream, String)}。
     * 仅在需要在加密流和摘要流之间灵活组合时使用。
     *
     * @param keyHex 十六进制密钥字符串
     * @return 初始化为加密模式的Cipher实例
     */
    public static Cipher createEncryptCipher(String keyHex) {
        try {
            byte[] keyBytes = HexUtil.decodeHex(keyHex);
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, ALGORITHM);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            return cipher;
        } catch (Exception e) {
            throw new BizException(ErrorCode.CRYPTO_SM4_ERROR, "SM4加密Cipher初始化失败", e);
        }
    }

    /**
     * 创建SM4解密Cipher（不包装流，用于手动构建Cipher管道）
     *
     * @param keyHex 十六进制密钥字符串
     * @return 初始化为解密模式的Cipher实例
     */
    public static Cipher createDecryptCipher(String keyHex) {
        try {
            byte[] keyBytes = HexUtil.decodeHex(keyHex);
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, ALGORITHM);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            return cipher;
        } catch (Exception e) {
            throw new BizException(ErrorCode.CRYPTO_SM4_ERROR, "SM4解密Cipher初始化失败", e);
        }
    }

    /**
     * 将输入流包装为SM4加密流（便捷方法）
     * <p>
     * 等价于 {@code new CipherInputStream(inputStream, createEncryptCipher(keyHex))}。
     *
     * @param inputStream 待加密的明文输入流
     * @param keyHex      十六进制密钥字符串
     * @return 加密流，读取该流即得到加密数据
     */
    public static CipherInputStream wrapEncryptStream(InputStream inputStream, String keyHex) {
        return new CipherInputStream(inputStream, createEncryptCipher(keyHex));
    }

    /**
     * 将输入流包装为SM4解密流（便捷方法）
     * <p>
     * 等价于 {@code new CipherInputStream(inputStream, createDecryptCipher(keyHex))}。
     *
     * @param inputStream 待解密的加密输入流
     * @param keyHex      十六进制密钥字符串
     * @return 解密流，读取该流即得到原始明文
     */
    public static CipherInputStream wrapDecryptStream(InputStream inputStream, String keyHex) {
        return new CipherInputStream(inputStream, createDecryptCipher(keyHex));
    }
}
