package com.weldanex.storage.dto;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * 文件上传结果
 */
@Getter
@Builder
@ToString
public class StorageUploadResult {

    /** 存储类型 */
    private String storageType;

    /** 存储路径（文件Key） */
    private String storagePath;

    /** SM4密钥（十六进制） */
    private String sm4KeyHex;

    /** SM3摘要（十六进制） */
    private String sm3Hash;

    /** 文件大小（字节） */
    private long fileSize;
}
