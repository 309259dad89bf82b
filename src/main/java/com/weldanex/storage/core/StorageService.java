package com.weldanex.storage.core;

import com.weldanex.storage.dto.StorageUploadResult;

import java.io.InputStream;

/**
 * 文件存储服务接口
 * <p>
 * 定义统一的文件存储操作，由各存储后端分别实现。
 *
 */
public interface StorageService {

    /**
     * 上传文件
     *
     * @param docId       文档ID
     * @param inputStream 原始文件输入流
     * @return 上传结果（含文件Key等）
     */
    StorageUploadResult upload(String docId, InputStream inputStream);

    /**
     * 上传文件（支持选择是否加密）
     * <p>
     * 当 encrypt=true 时启用SM4加密存储；为 false 时直接存储原始字节。
     *
     * @param docId       文档ID
     * @param inputStream 原始文件输入流
     * @param encrypt     是否加密存储（true=SM4加密，false=明文存储）
     * @param isTemp      是否临时存储（true 时存于 temp 目录，仅在不加密时生效）
     * @return 上传结果（含文件Key等）
     */
    StorageUploadResult upload(String docId, InputStream inputStream, boolean encrypt, boolean isTemp);

    /**
     * 下载文件
     * <p>
     * 从存储后端读取数据，解密后返回文件字节流。
     *
     * @param fileKey   文件Key
     * @param sm4KeyHex SM4密钥（十六进制）
     * @return 解密后的文件输入流
     */
    InputStream download(String fileKey, String sm4KeyHex);

    /**
     * 下载文件（支持临时文件）
     * <p>
     * 当 isTemp=true 时直接返回存储的原始字节流，不计入下载统计；为 false 时按正式文件下载并计数。
     *
     * @param fileKey   文件Key
     * @param sm4KeyHex SM4密钥（十六进制）
     * @param isTemp    是否临时文件（true=直接返回原始存储数据，不计数）
     * @return 文件输入流
     */
    InputStream download(String fileKey, String sm4KeyHex, boolean isTemp);

    /**
     * 删除文件
     *
     * @param fileKey 文件Key
     */
    void delete(String fileKey);

    /**
     * 判断文件是否存在
     *
     * @param fileKey 文件Key
     * @return true表示存在
     */
    boolean exists(String fileKey);

    /**
     * 判断是否为文件Key
     *
     * @param fileKey 文件Key
     * @return true表示为文件Key
     */
    boolean checkIsFileKey(String fileKey);

    /**
     * 获取当前存储类型名称
     *
     * @return 存储类型
     */
    String getStorageType();
}
