/*
 * Checks signed JWTs and reads their subject, using an RSA public key that is downloaded as PEM
 * text from a configured URL and cached in the static publicKeyPem, which all instances share.
 * getClaimsFromToken is the common path: getPublicKey fetches the PEM on first use,
 * stringToPublicKey turns it into a key, and jjwt checks the signature. Any parse failure makes it
 * download the PEM again and retry exactly once, so a rotated key is picked up without a restart.
 * When enableVerify is false, getSubject skips all of this and reads the unverified payload
 * instead.
 */
package com.drarara.integrating.sso.shuweicas.utils;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.Base64Utils;

@Component
public class XIdTokenUtils {
    private static final Logger log = LoggerFactory.getLogger(XIdTokenUtils.class);
    /**
     * URL whose response body is stored as publicKeyPem by getKeyByUrl.
     */
    @Value("${X-Id-Token.publicKeyUrl}")
    private String publicKeyUrl;

    /**
     * When false, getSubject returns the payload's sub without checking the signature or expiry.
     */
    @Value("${request.token.config.enableVerify}")
    private boolean enableVerify;


    /**
     * 判断token是否过期
     */
    public boolean isTokenExpired(String token) {
        // Every failure counts as expired: null claims, any exception (including a missing exp,
        // which makes expiration null), or an expiry that is not after now. jjwt's parseClaimsJws
        // already rejects expired tokens, so those usually arrive here as null after the retry in
        // getClaimsFromToken.
        try {
            //解析token
            Claims c = getClaimsFromToken(token);
            if (c == null) {
                return true;
            }
            //获取过期时间
            Date expiration = c.getExpiration();

            //获取现在时间
            Date now = new Date();

            //查看是否过期
            if (expiration.after(now)) {
                log.info(c.toString());
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }

        return true;
    }


    public String getSubject(String token) {
        // Without verification, any well-formed token yields its sub, even if it is expired or
        // carries a forged signature.
        if(!enableVerify){
            return getSubjectByNoVerify(token);
        }

        // Same checks as isTokenExpired, but returns the subject, and null stands for every
        // failure.
        try {

            Claims c = getClaimsFromToken(token);
            if (c == null) {
                return null;
            }
            //获取过期时间
            Date expiration = c.getExpiration();

            //获取现在时间
            Date now = new Date();

            //查看是否过期
            if (expiration.after(now)) {
                log.info(c.toString());
                return c.getSubject();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * 不需要验证的情况
     * @param token
     * @return
     */
    private String getSubjectByNoVerify(String token){
        // A compact JWS is header.payload.signature, so for example "a.b.c" splits into 3 parts;
        // any other count returns null.
        String[] split = token.split("\\.");
        if (split.length != 3) {
            return null;
        }

        // The payload segment is base64url, not standard Base64, so the URL-safe decoder is
        // needed.
        byte[] bytes = Base64Utils.decodeFromUrlSafeString(split[1]);
        String str = new String(bytes, StandardCharsets.UTF_8);

        JSONObject jsonObject = JSONUtil.parseObj(str);
        // Yields null when the payload has no "sub" member.
        return jsonObject.getStr("sub");
    }

    /**
     * First try with the cached key; if it fails for any reason (bad signature, expiry, malformed
     * token, null key), fetch the PEM again and retry once. A second failure returns null, so each
     * bad token costs one HTTP request.
     */
    private Claims getClaimsFromToken(String token) {
        Claims c = null;
        // Outside the try, so an unchecked exception from key loading propagates to the caller,
        // whose own catch turns it into true or null.
        Key key = getPublicKey();

        try {
            c = Jwts.parser().setSigningKey(key).parseClaimsJws(token).getBody();

        } catch (Exception e) {
            log.error("解析token出现异常");
            e.printStackTrace();
            //解析失败时重新获取公钥再解析一次
            try {
                // Overwrites the shared cache before the key is built again, so later calls also
                // use the fresh PEM.
                getKeyByUrl();
                key = getPublicKey();
                c = Jwts.parser().setSigningKey(key).parseClaimsJws(token).getBody();
            } catch (Exception e2) {
                log.error("重置 public key 后 解析token出现异常");
                c = null;
            }
        }
        return c;
    }


    /**
     * 从公钥地址获取key
     */
    public void getKeyByUrl() {
        // Any failure, including a blank URL, is only printed; publicKeyPem keeps its previous
        // value.
        try {
            System.out.println("*************** 重新 拉取 public key  ***************");
            //获取公钥的地址
            if (!StringUtils.isNotBlank(publicKeyUrl)) {
                throw new RuntimeException("无法获取请求公钥地址 publicKeyUrl");
            }

            URL url = new URL(publicKeyUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            String responseStr = ConvertToString(inputStream);
            System.out.println(responseStr);

            // Shared static state: every instance sees the newly fetched PEM.
            publicKeyPem = responseStr;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 公钥响应流转字符串
     *
     * @param inputStream 公钥响应流
     * @return 公钥字符串
     */
    private String ConvertToString(InputStream inputStream) {
        // Uses the platform default charset, and lines are joined without separators, so the PEM
        // arrives with no newlines.
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        StringBuilder result = new StringBuilder();
        String line = null;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStreamReader.close();
                inputStream.close();
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result.toString();
    }

    /**
     * 字符串公钥内容转成Key
     */
    public RSAPublicKey stringToPublicKey(String publicKeyPem) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Strips the PEM armour and newlines, leaving only the Base64 body of an X.509
        // SubjectPublicKeyInfo for the decoder.
        publicKeyPem = publicKeyPem.replaceAll("-----BEGIN PUBLIC KEY-----", "");
        publicKeyPem = publicKeyPem.replaceAll("-----END PUBLIC KEY-----", "");
        publicKeyPem = publicKeyPem.replaceAll("\n", "");
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(java.util.Base64.getDecoder().decode(publicKeyPem));
        KeyFactory x509KeyFactory = KeyFactory.getInstance("RSA");
        return (RSAPublicKey) x509KeyFactory.generatePublic(x509KeySpec);
    }


    /**
     * 公钥内容
     */
    public static String publicKeyPem = null;

    /**
     * 获得公钥key
     */
    public Key getPublicKey() {

        // Lazy load: the first call, or any call after the cache is left blank, triggers a
        // download.
        if (StringUtils.isBlank(publicKeyPem)) {
            getKeyByUrl();
        }
        Key publicKey = null;
        try {
            // Only algorithm and key-spec errors are caught here; they give a null key, which
            // makes parsing fail and so triggers the refetch in getClaimsFromToken.
            publicKey = stringToPublicKey(publicKeyPem);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return publicKey;
    }

    public String getPublicKeyUrl() {
        return publicKeyUrl;
    }

    public void setPublicKeyUrl(String publicKeyUrl) {
        this.publicKeyUrl = publicKeyUrl;
    }

    public boolean isEnableVerify() {
        return enableVerify;
    }

    public void setEnableVerify(boolean enableVerify) {
        this.enableVerify = enableVerify;
    }

}
