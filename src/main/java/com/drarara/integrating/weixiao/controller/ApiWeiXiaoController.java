/*
 * Handles a two-step browser login against the WeCard open platform, with settings read from the
 * "weixiao" third-party configuration on each request. The authorize endpoint builds the
 * provider's authorization URL and redirects the browser there. The provider then sends the
 * browser back to the redirect endpoint with a wxcode. That endpoint exchanges the code for an
 * access token and fetches the user's info. It maps the card_number to a local login token and
 * redirects the browser to return_url with that token as the auth parameter. Nothing is shared
 * between the two calls except the configuration.
 */
package com.drarara.integrating.weixiao.controller;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;

import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import me.chanjar.weixin.common.util.http.URIUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.secure.TokenInfo;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RefreshScope
@RequestMapping("/v1/openApi/weixiao")
public class ApiWeiXiaoController {

    private static final Logger log = LoggerFactory.getLogger(ApiWeiXiaoController.class);

    @SneakyThrows
    @GetMapping("/authorize")
    public void authorize(HttpServletResponse response) {
        log.info("-----------------------接口调用");
        // A null configuration means the integration is not enabled, and the method returns
        // without writing anything to the response.
        JSONObject jsonObjectByCode = ConfigNewUtils.getJsonObjectByCode("weixiao");
        if (jsonObjectByCode == null) {
            log.error("请检查第三方配置--微校配置 是否开启");
            return;
        }
        String appKey = jsonObjectByCode.getStr("app_key");
        String scope = jsonObjectByCode.getStr("scope");
        String ocode = jsonObjectByCode.getStr("ocode");
        String redirectUri = jsonObjectByCode.getStr("redirect_uri");
        String state = jsonObjectByCode.getStr("state");
        // State may be empty but not null, while the other four values must be non-blank.
        if (StrUtil.hasBlank(appKey, redirectUri, scope, ocode) || state == null) {
            log.error("请检查第三方配置--微校配置 是否正确");
            return;
        }
        String url = "https://open.wecard.qq.com/connect/oauth/authorize?app_key=appKey&response_type=code&scope=scopeValue&ocode=ocodeValue&redirect_uri=redirectUri&state=stateValue";
        // Placeholders are replaced one after another, and only redirect_uri is percent-encoded.
        // replaceAll reads each search word as a regex and each value as a replacement pattern, so
        // the other values go in as they are.
        url = url.replaceAll("appKey", appKey).replaceAll("scopeValue", scope).replaceAll("ocodeValue", ocode).replaceAll("redirectUri", URIUtil.encodeURIComponent(redirectUri)).replaceAll("stateValue", state);
        log.info("-----------------------跳转页面" + url);
        response.sendRedirect(url);
    }

    @GetMapping("/redirect")
    @ApiOperation(value = "微校对接", notes = "")
    public String redirect(String wxcode, String state, HttpServletResponse resp) throws IOException {
        JSONObject jsonObjectByCode = ConfigNewUtils.getJsonObjectByCode("weixiao");
        if (jsonObjectByCode == null) {
            log.error("请检查第三方配置--微校配置 是否开启");
            return null;
        }
        log.info("wxcode-----------------------" + wxcode);
        log.info("state-----------------------" + state);
        String appKey = jsonObjectByCode.getStr("app_key");
        String appSecret = jsonObjectByCode.getStr("app_secret");
        String grantType = jsonObjectByCode.getStr("grant_type");
        String redirectUri = jsonObjectByCode.getStr("redirect_uri");
        String returnUrl = jsonObjectByCode.getStr("return_url");
        String appId = jsonObjectByCode.getStr("appId");
        if (StrUtil.isNotBlank(wxcode)) {
            // These form fields are posted to the token endpoint to exchange the one-time wxcode.
            Map<String, Object> map = new HashMap<>(5);
            map.put("wxcode", wxcode);
            map.put("app_key", appKey);
            map.put("app_secret", appSecret);
            map.put("grant_type", grantType);
            map.put("redirect_uri", redirectUri);
            String result = HttpUtil.post("https://open.wecard.qq.com/connect/oauth2/token", map);
            JSONObject resultObject = JSONUtil.parseObj(result);
            // 日志中不输出令牌
            JSONObject logObject = JSONUtil.parseObj(result);
            logObject.remove("access_token");
            logObject.remove("refresh_token");
            log.info("resultObject-----------------------" + logObject);
            if (StrUtil.isNotBlank(resultObject.getStr("error"))) {
                log.error("请求失败，错误信息(" + resultObject.getStr("error") + "):" + resultObject.getStr("error_description"));
                return null;
            }
            // expires_in must be a numeric string, otherwise parsing throws out of the method. If
            // fewer than 60 seconds remain, for example expires_in = 30, the refresh_token is sent
            // to the user-info call instead of the access token.
            int expires_in = Integer.valueOf(resultObject.getStr("expires_in"));
            String accessToken = resultObject.getStr("access_token");
            if (expires_in < 60) {
                accessToken = resultObject.getStr("refresh_token");
            }
            if (StrUtil.isNotBlank(accessToken)) {
                Map<String, Object> userMap = new HashMap<>(1);
                userMap.put("access_token", accessToken);
                String result_user = HttpUtil.post("https://open.wecard.qq.com/connect/oauth/get-user-info", userMap);
                JSONObject userObject = JSONUtil.parseObj(result_user);
                log.info("userObject-----------------------" + userObject);
                if (StrUtil.isNotBlank(userObject.getStr("error"))) {
                    log.error("请求失败，错误信息(" + userObject.getStr("error") + "):" + userObject.getStr("error_description"));
                    return null;
                }
                String card_number = userObject.getStr("card_number");
                if (StrUtil.isNotBlank(card_number)) {
                    // card_number is the key used to look up the local user and get a login token.
                    TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(card_number);
                    if (returnUrl.contains("?")) {
                        returnUrl = returnUrl.concat("&auth=");
                    } else {
                        returnUrl = returnUrl.concat("?auth=");
                    }
                    // An unknown user still gets redirected, but with an empty auth value.
                    if (StrUtil.isNotBlank(tokenInfo.getToken())) {
                        returnUrl = returnUrl.concat(tokenInfo.getToken());
                    } else {
                        log.error("该用户{}在本系统中不存在", card_number);
                    }
                    returnUrl = returnUrl + "&appId=" + appId;
                    // The token is masked as "***" in the logged URL.
                    log.info("要跳转的URl======" + StrUtil.replace(returnUrl, tokenInfo.getToken(), "***"));
                    resp.sendRedirect(returnUrl);
                } else {
                    log.error("cardNumber 获取错误");
                    return null;
                }
            } else {
                log.error("accessToken 获取错误");
                return null;
            }
        } else {
            log.error("wxcode 获取错误");
            return null;
        }
        // Every path returns null; on success the response is the redirect sent above.
        return null;
    }

}
