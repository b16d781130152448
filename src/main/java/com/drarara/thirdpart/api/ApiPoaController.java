/*
 * Links an authenticated platform user to a POA identity token through an RSA round trip.
 * getAccount encrypts the given account plus the current epoch seconds with the configured public
 * key, then wraps the Base64 text again in URL-safe Base64. getXIdToken removes both layers with
 * the private key, checks the timestamp is within 600 seconds, looks the account up in POA and
 * returns the POA id token with a one-hour expiry. Both endpoints refuse callers with no current
 * user, and the keys and POA credentials come from refreshable configuration.
 */
package com.drarara.thirdpart.api;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;
import cn.hutool.json.JSONObject;

import com.drarara.thirdpart.utils.PoaUtils;

import io.swagger.annotations.Api;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.secure.BladeUser;
import org.springblade.core.secure.TokenInfo;
import org.springblade.core.secure.utils.AuthUtil;
import org.springblade.core.tool.api.R;
import org.springblade.core.tool.utils.Base64Util;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.util.Base64Utils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * poa 的单点登录接口
 */

@RestController
@RefreshScope
@RequestMapping("/v1/openApi/poa")
@Api(value = "第三方获取x_id_token", tags = "第三方获取x_id_token  Api")
public class ApiPoaController {

    private static final Logger log = LoggerFactory.getLogger(ApiPoaController.class);


    @Value("${poa.client.id}")
    private String poaClientId;

    @Value("${poa.client.secret}")
    private String poaClientSecret;

    @Value("${poa.client.scopes}")
    private String poaClientScopes;

    @Value("${poa.server.url}")
    private String poaServerUrl;

    /**
     * rsa 私钥
     */
    @Value("${rsa.privateKeyBase64}")
    private String rsaPrivateKeyBase64;
    /**
     * rsa 公钥
     */
    @Value("${rsa.publicKeyBase64}")
    private String rsaPublicKeyBase64;


    /**
     * 用公钥加密 account_当前秒数，再做 base64 url safe 编码后返回
     */
    @GetMapping("/getAccount")
    @ApiLog("用户名加密")
    public R getAccount(HttpServletRequest request) {
        BladeUser currentUser = AuthUtil.getUser();
        if (currentUser == null) {
            return R.fail(401, "请求未授权");
        }
        String account = request.getParameter("account");
        if (StrUtil.isBlank(account)) {
            return R.fail("参数 account 不能为空");
        }
        // Only the public key is loaded, so this instance can encrypt but not decrypt.
        RSA rsa = new RSA(null, rsaPublicKeyBase64);
        // The plaintext looks like alice_1000, which is the account_seconds shape that getXIdToken
        // requires.
        String encrypted = rsa.encryptBase64(account + "_" + System.currentTimeMillis() / 1000, KeyType.PublicKey);

        // The characters of the Base64 ciphertext are encoded again as URL-safe Base64 so the
        // value can travel as a query parameter. getXIdToken undoes this outer layer first.
        String urlSafe = Base64Utils.encodeToUrlSafeString(encrypted.getBytes(StandardCharsets.UTF_8));
        log.info("str={}", encrypted);
        log.info("s1={}", urlSafe);
        return R.data(urlSafe);
    }

    @GetMapping("/getToken")
    @ApiLog("获取第三方加密的account 请求poa 获取用户信息 转换成x-id-token 返回给用户")
    public R getXIdToken(HttpServletRequest request) {
        BladeUser currentUser = AuthUtil.getUser();
        if (currentUser == null) {
            return R.fail(401, "请求未授权");
        }

        String accountBase64Url = request.getParameter("account");
        // Stripping the outer URL-safe layer leaves the Base64 RSA ciphertext that getAccount
        // produced.
        String accountBase64 = Base64Util.decodeUrlSafe(accountBase64Url);
        log.info("base64 url编码后的 account={}", accountBase64Url);
        log.info("base64 url编码前的accountBase64={}", accountBase64);

        if (StrUtil.isBlank(accountBase64)) {
            return R.fail("参数不能为空");
        }
        RSA rsa = new RSA(rsaPrivateKeyBase64, null);
        // Decryption needs the private key that matches the public key used in getAccount.
        String accountStr = rsa.decryptStr(accountBase64, KeyType.PrivateKey);
        if (StrUtil.isBlank(accountStr)) {
            return R.fail("解析参数为空");
        }
        // An account containing an underscore splits into more than two parts and is rejected by
        // the length check.
        String[] split = accountStr.split("_");
        if (split.length != 2) {
            return R.fail("参数格式错误，请加上_当前时间秒数");
        }
        long nowSeconds = System.currentTimeMillis() / 1000;
        long timestamp = Long.parseLong(split[1]);
        // The absolute difference is taken, so timestamps up to 600 seconds in the future or the
        // past pass. With now at 1000, 1500 passes with diff 500 and 1601 fails with diff 601.
        long diff = 0L;
        if (nowSeconds > timestamp) {
            diff = nowSeconds - timestamp;
        } else {
            diff = timestamp - nowSeconds;
        }
        // 允许时间差 600s
        if (diff > 600) {
            return R.fail("参数失效，time超时，可以先排查服务的操作系统时间否是和标准时间一致");
        }

        String account = split[0];

        log.info("解析出 account={}", account);
        if (StrUtil.isBlank(account)) {
            return R.fail("参数错误");
        }
        // The lookup counts as found only when a result comes back, its code is "0", and its data
        // holds a non-blank accountName.
        JSONObject jsonObject = PoaUtils.getUserByAccountName(account, poaServerUrl, poaClientId, poaClientSecret, poaClientScopes);
        if (jsonObject == null) {
            return R.fail("未获取到该用户信息1，请检查poa 中是否有此用户");
        }
        if (!"0".equals(jsonObject.getStr("code"))) {
            return R.fail("未获取到该用户信息2，请检查poa 中是否有此用户");
        }
        JSONObject data = jsonObject.getJSONObject("data");
        // accountName is only checked for presence; the id token below is requested with the
        // decrypted account.
        String sub = data.getStr("accountName");

        if (StrUtil.isBlank(sub)) {
            return R.fail("未获取到该用户信息3，请检查poa 中是否有此用户");
        }

        //拿到poa用户信息获取token
        JSONObject idTokenJson = PoaUtils.getPoaIdToken(account, poaServerUrl, poaClientId, poaClientSecret, poaClientScopes);
        // The token is read from data.idToken, and a null result or an empty token both give the
        // same failure.
        if (idTokenJson == null) {
            return R.fail("获取POA id token失败，请联系管理员");
        }
        //解析id-token
        JSONObject idTokenData = idTokenJson.getJSONObject("data");
        String token = idTokenData.getStr("idToken");
        if (token == null || token.isEmpty()) {
            return R.fail("获取POA id token失败，请联系管理员");
        }
        // The expiry is fixed here at 3600 seconds and is not taken from the POA response.
        TokenInfo tokenInfo = new TokenInfo();
        tokenInfo.setToken(token);
        // 1 小时过期
        tokenInfo.setExpire(60 * 60);
        return R.data(tokenInfo);
    }

    /**
     * 将用户属性复制为 ATTR_ 前缀的键
     *
     * @param map
     */
    private void addAttr(Map<String, Object> map) {
        // Copies user attributes into ATTR_-prefixed keys of the same map in place, and a source
        // key absent from the map gives a null value.
        map.put("ATTR_accountId", map.get("id"));
        map.put("ATTR_name", map.get("name"));
        map.put("ATTR_userUid", map.get("uid"));
        map.put("ATTR_accountId", map.get("accountId"));
        map.put("ATTR_organizationId", map.get("organizationId"));
        map.put("ATTR_organizationCode", map.get("organizationCode"));
        map.put("ATTR_organizationName", map.get("organizationName"));
        map.put("ATTR_identityTypeId", map.get("identityTypeId"));
        map.put("ATTR_identityTypeCode", map.get("identityTypeCode"));
        map.put("ATTR_identityTypeName", map.get("identityTypeName"));
    }
}
