/*
 * Reads the user_name field from the middle, base64url-encoded JSON segment of a three-part,
 * dot-separated token.
 */
package com.drarara.integrating.sso.zhengfangcas.utils;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.nio.charset.StandardCharsets;

import org.springframework.util.Base64Utils;

public class ZfTokenUtils {

    public static String getTokenSubject(String token) {
        String subject = "";
        if (StrUtil.isBlank(token)) {
            return subject;
        }
        try {
            // A blank token yields an empty string, but a token that does not split into exactly
            // three parts yields null.
            String[] split = token.split("\\.");
            if (split.length != 3) {
                return null;
            }
            // Bad base64, non-JSON text or any other failure falls into the catch and returns an
            // empty string.
            byte[] bytes = Base64Utils.decodeFromUrlSafeString(split[1]);
            String str = new String(bytes, StandardCharsets.UTF_8);
            JSONObject jsonObject = JSONUtil.parseObj(str);
            return jsonObject.getStr("user_name");
        } catch (Exception e) {
            subject = "";
        }
        return subject;
    }

}
