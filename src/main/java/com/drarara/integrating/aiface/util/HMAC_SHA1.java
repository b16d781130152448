/*
 * Downloads a photo from a URL into a temporary file and signs a file's bytes with HMAC-SHA1 under
 * a secret key. The downloaded file can be passed straight to getPhotoSign.
 */
package com.drarara.integrating.aiface.util;

import cn.hutool.crypto.SecureUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 人脸平台照片签名：照片内容以密钥做 HMAC-SHA1，十六进制小写
 */
public class HMAC_SHA1 {

    /**
     * 下载照片到临时文件
     */
    public static File getFileByUrl(String fileUrl) {
        try (InputStream in = new URL(fileUrl).openStream()) {
            File photo = File.createTempFile("aiface", ".jpg");
            // The temporary file is removed only when the JVM exits, not when the caller finishes
            // with it.
            photo.deleteOnExit();
            Files.copy(in, photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return photo;
        } catch (IOException e) {
            throw new RuntimeException("获取照片失败:" + e.getMessage(), e);
        }
    }

    public static String getPhotoSign(File photo, String secretKey) {
        return SecureUtil.hmacSha1(secretKey).digestHex(photo);
    }
}
