/*
 * Spring MVC controller for a partner app's login redirect: /login decrypts ccbParam with the last
 * 30 characters of a configured secret key, parses the plaintext as URL parameters, and checks
 * required fields, that the encrypted SHLID matches the plain one, and that TM is no more than
 * five minutes old. A Redis key derived from ccbParam allows each encrypted value once within five
 * minutes, then STID is exchanged for an access token and the browser is redirected to the
 * configured URL with service and auth parameters. The encryption and decryption endpoints wrap
 * the cipher classes, and login calls decryption directly as a plain method.
 */
package com.drarara.integrating.ccb;

import COM.CCB.EnDecryptAlgorithm.MCipherDecryptor;
import COM.CCB.EnDecryptAlgorithm.MCipherEncryptor;

import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.json.JSONObject;

import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;
import com.drarara.thirdpart.utils.UrlParamAndMapConversUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.redis.cache.BladeRedis;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 建行生活APP对接接口
 *
 */
@Controller
@RequestMapping("/v1/openApi/ccb/lifeApp")
@RefreshScope
@Api(value = "建行生活APP", tags = "建行生活APP对接api")
public class CcbLifeAppController {
    private static final Logger log = LoggerFactory.getLogger(CcbLifeAppController.class);

    /**
     * Used only for the one-time-use check on ccbParam.
     */
    @Autowired
    private BladeRedis bladeRedis;

    /**
     * 跳转第三方
     */
    @ApiLog("建行生活APP，请求授权+回调")
    @ApiOperation(value = "建行生活APP，请求授权+回调", notes = "建行生活APP跳转第三方")
    @RequestMapping("/login")
    public String login(@RequestParam("SHLID") String SHLID,
        @RequestParam("ccbParam") String ccbParam)
        throws Exception {
        // Settings come from the ccbLifeApp config entry; without it no request can be processed.
        JSONObject jsonObjectByCode = ConfigNewUtils.getJsonObjectByCode("ccbLifeApp");
        if (jsonObjectByCode == null) {
            throw new Exception("请检查第三方配置 ccb 是否开启");
        }
        String secretKey = jsonObjectByCode.getStr("secret_key");
        String redirectUrl = jsonObjectByCode.getStr("redirect_url");
        String serviceCode = jsonObjectByCode.getStr("service_code");
        // hasBlank is true if any argument is null or blank, so all three settings are required.
        if (StrUtil.hasBlank(secretKey, redirectUrl, serviceCode)) {
            throw new Exception("请检查第三方配置 ccb 的参数配置是否正确");
        }

        if (StrUtil.hasBlank(SHLID)) {
            log.error("【建行生活APP对接接口】缺少必要的参数:SHLID");
            throw new Exception("缺少必要的参数:SHLID");
        }
        if (StrUtil.hasBlank(ccbParam)) {
            log.error("【建行生活APP对接接口】缺少必要的参数:ccbParam");
            throw new Exception("缺少必要的参数:ccbParam");
        }

        /* 参数对应的密钥 */
        String strKey = secretKey;
        // strKey was copied from secretKey, which already passed the blank check above, so this
        // branch repeats that test.
        if (StrUtil.hasBlank(strKey)) {
            log.error("缺少必要的参数.建行提供的密钥:strKey={}", strKey);
            throw new Exception("缺少必要的参数:strKey");
        }
        log.info("已读取建行提供的密钥");

        // Needs at least 30 characters, otherwise substring throws; a 40-character key keeps
        // characters 10 to 39.
        strKey = secretKey.substring(secretKey.length() - 30);
        log.info("已截取建行提供的密钥(后30位)");

        // 解密字符串
        String plainText = decryption(ccbParam, strKey);

        // The decrypted text is a query string such as SHLID=...&STID=...&TM=..., read into a map
        // whose values are cast to String.
        Map<String, Object> map = UrlParamAndMapConversUtil.getUrlParams(plainText);
        String shlid = (String) map.get("SHLID");
        String stid = (String) map.get("STID");
        String name = (String) map.get("NAME");
        String tm = (String) map.get("TM");

        log.debug("打印时间作为判断依据" + "--格式为：" + tm);
        //shlid、stid、tm皆为必填参数
        if (StrUtil.hasBlank(shlid)) {
            log.error("【建行生活APP对接接口】加密参数中缺少必要的参数:shlid={}", shlid);
            throw new Exception("加密参数中缺少必要的参数:shlid");
        }

        if (StrUtil.hasBlank(stid)) {
            log.error("【建行生活APP对接接口】加密参数中缺少必要的参数:stid={}", stid);
            throw new Exception("加密参数中缺少必要的参数:stid");
        }

        if (StrUtil.hasBlank(tm)) {
            log.error("【建行生活APP对接接口】加密参数中缺少必要的参数:tm={}", tm);
            throw new Exception("加密参数中缺少必要的参数:tm");
        }

        //校验解密的SHLID是否与传入的参数一致
        if (!StrUtil.equals(shlid, SHLID)) {
            // The encrypted SHLID must equal the plain request parameter, so a ciphertext cannot
            // be paired with a different SHLID.
            log.error("【建行生活APP对接接口】请求出错，参数不一致:shlid={},SHLID={}", shlid, SHLID);
            throw new Exception("请求出错，shlid参数不一致");
        }

        // 判断是否超期--当前时间(时间戳)
        Date date = DateUtil.date();

        Date requestTime;
        // A 14-character TM is read as yyyyMMddHHmmss, one with a colon goes to the general date
        // parser, 10 digits are epoch seconds times 1000, and anything else is epoch milliseconds;
        // non-numeric text in the last two cases throws NumberFormatException.
        if (tm.length() == 14) {
            //yyyyMMddHHmmss
            requestTime = DateUtil.parse(tm, DatePattern.PURE_DATETIME_PATTERN);
        } else if (tm.contains(":")) {
            requestTime = DateUtil.parse(tm);
        } else if (tm.length() == 10) {
            requestTime = DateUtil.date(0L + Long.parseLong(tm) * 1000);
        } else {
            requestTime = DateUtil.date(0L + Long.parseLong(tm));
        }

        //这里设置回调链接五分钟有效
        Date expiresAt = DateUtil.offsetMinute(requestTime, 5);
        // Valid until five minutes after TM; a TM in the future always passes.
        if (expiresAt.before(date)) {
            log.error("【建行生活APP对接接口】请求超时,请重新发起请求:tm={}", tm);
            throw new Exception("请求超时请重新发起请求");
        }

        // 同一加密参数五分钟内只能使用一次
        String redisKey = "CCB:" + SecureUtil.md5().digestHex(ccbParam);
        // setIfAbsent returns true only for the first caller within the 300-second TTL; false or
        // null rejects the request. It runs after the checks above, so requests that fail them do
        // not use up the key.
        Boolean firstUse = bladeRedis.getRedisTemplate().opsForValue().setIfAbsent(redisKey, "0", 5 * 60L, TimeUnit.SECONDS);
        if (!Boolean.TRUE.equals(firstUse)) {
            log.error("【建行生活APP对接接口】请求参数重复,请重新发起新请求:redisKey={}", redisKey);
            throw new Exception("请求参数重复,请重新发起新请求");
        }

        //通过stid换取token信息
        String accessToken = "";
        log.debug("打印参数 stid={}", stid);
        accessToken = GetSysUserAcessToken.getTokenInfo(stid).getToken();
        log.debug("打印参数accessToken是否为空={}", StrUtil.isBlank(accessToken));
        // The URL is built even when the token is blank, so the redirect still happens with an
        // empty auth value.
        String url = redirectUrl + "?service=" + serviceCode + "&auth=" + accessToken;
        if (StrUtil.hasBlank(accessToken)) {
            //后台无法获取、生成授权码,此时用户需要跳转到登录页
            log.error(String.format("【建行生活APP对接接口】用户%s获取授权码accessToken失败，跳转登录页", stid));
        }
        // Logs the target without the auth token.
        log.info("转发的Url========="+redirectUrl + "?service=" + serviceCode);
        // The redirect: prefix makes Spring MVC send a redirect instead of rendering a view.
        return "redirect:" + url;
    }

    @RequestMapping("/encryption")
    @ResponseBody
    public String encryption(@RequestParam String plainText, @RequestParam String strKey) {
        // A new encryptor is built from the caller's key on each call; cipher failures are wrapped
        // in IllegalStateException.
        MCipherEncryptor ccbEncryptor = new MCipherEncryptor(strKey);
        String cipherText = "";
        try {
            cipherText = ccbEncryptor.doEncrypt(plainText);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new IllegalStateException("加密失败", e);
        }
        return cipherText;
    }

    @RequestMapping("/decryption")
    @ResponseBody
    public String decryption(@RequestParam String cipherText, @RequestParam String strKey) {
        MCipherDecryptor ccbDecryptor = new MCipherDecryptor(strKey);
        String plainText = "";
        try {
            plainText = ccbDecryptor.doDecrypt(cipherText);
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
            throw new IllegalStateException("解密失败", e);
        }
        // Turns escaped &amp; back into & so the query-string parsing in login splits the
        // parameters correctly.
        return plainText.replaceAll("&amp;", "&");
    }

}
