package com.weldanex.common.result;

/**
 * 业务错误码
 */
public enum ErrorCode {

    /** 参数缺失 */
    PARAM_MISSING,

    /** 参数错误 */
    PARAM_ERROR,

    /** 文件上传失败 */
    STORAGE_UPLOAD_FAILED,

    /** 文件下载失败 */
    STORAGE_DOWNLOAD_FAILED,

    /** 存储服务不可用 */
    STORAGE_DOWN,

    /** 文档不存在 */
    DOC_NOT_FOUND,

    /** 文档删除失败 */
    DOC_DELETE_FAILED,

    /** SM4加解密失败 */
    CRYPTO_SM4_ERROR
}
