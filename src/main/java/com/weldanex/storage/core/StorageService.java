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
     * @param originalFileName 原始文件名
     * @param inputStream      原始文件输入流
     * @return 上传结果（含文件Key等）
     */
    StorageUploadResult upload(String originalFileName, InputStream inputStream);

    /**
     * 上传文件（支持选择是否加密）
     * <p>
     * 当 encrypt=true 时启用SM4加密存储；为 false 时直接存储原始字节。
     *
     * @param originalFileName 原始文件名
     * @param inputStream      原始文件输入流
     * @param encrypt          是否加密存储（true=SM4加密，false=明文存储）
     * @param enableSm3Digest  是否计算SM3摘要
     * @return 上传结果（含文件Key等）
     */
    StorageUploadResult upload(String originalFileName, InputStream inputStream, boolean encrypt, boolean enableSm3Digest);

    /**
     * 下载文件
     * <p>
     * 从存储后端读取数据，解密后返回文件字节流。
     *
     * @param fileKey          文件Key
     * @param originalFileName 原始文件名
     * @return 解密后的文件输入流
     */
    InputStream download(String fileKey, String originalFileName);

    /**
     * 下载文件（支持选择是否解密）
     * <p>
     * 当 decrypt=true 时启用SM4解密恢复原始明文；为 false 时直接返回存储的原始字节流。
     *
     * @param fileKey          文件Key
     * @param originalFileName 原始文件名
     * @param decrypt          是否解密（true=SM4解密，false=直接返回原始存储数据）
     * @return 文件输入流
     */
    InputStream download(String fileKey, String originalFileName, boolean decrypt);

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
