/*
 * Exchanges a token passed by the V8 mobile app for a session in this system. The token is
 * appended to the configured v8UserInfoApi, and that URL is fetched with an HTTP GET. The idserial
 * in the JSON resultData names the local user for whom an access token is obtained. The browser
 * then goes to the configured appTargetUrl with that token added as auth. Any failure along the
 * way, from a missing parameter to an unsuccessful lookup, ends the request with an exception
 * instead of a redirect.
 */
package com.drarara.integrating.sso.v8card.controller;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.secure.TokenInfo;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 	总体说明:V8cardApp单点跳转
 */
@Controller
@RequestMapping("/v1/openApi/sso/v8")
public class V8cardController {
    private static final Logger log = LoggerFactory.getLogger(V8cardController.class);

    @ApiLog("app单点登陆")
    @GetMapping("/appLogin")
    public void appLogin(HttpServletRequest request, HttpServletResponse response) throws Exception {
        //获取移动端传参的内容
        String v8Token = request.getParameter("token");
        if (StrUtil.isBlank(v8Token)) {
            throw new Exception("未获取到V8传参token");
        }
        log.info("V8传参token：" + v8Token);
        JSONObject jsonObjectByCode = ConfigNewUtils.getJsonObjectByCode("V8app");
        if (jsonObjectByCode == null) {
            throw new Exception("请检查第三方配置【V8移动端】是否开启");
        }
        //获取移动端V8用户信息请求接口 地址
        String v8UserInfoApi = ConfigNewUtils.getValueByCodeAndKey("V8app", "v8UserInfoApi");
        // 获取系统域名-移动端跳转地址配置
        String appTargetUrl = ConfigNewUtils.getValueByCodeAndKey("V8app", "appTargetUrl");
        // Both settings are checked together, and the request fails if either one is blank.
        if (StrUtil.hasBlank(v8UserInfoApi, appTargetUrl)) {
            throw new Exception("请检查第三方配置【V8移动端】是否填写正确");
        }

        log.info("获取V8⽤户信息接⼝地址===" + v8UserInfoApi);
        log.info("第三方配置-移动端跳转地址配置===" + appTargetUrl);

        // The token is concatenated with no separator, so v8UserInfoApi must end with its own
        // parameter name, for example ...?token= followed by the value.
        String getV8UserInfoUrl = v8UserInfoApi + v8Token;
        log.info("拼接获取V8⽤户信息接⼝地址+v8Token===" + getV8UserInfoUrl);

        String res = HttpUtil.get(getV8UserInfoUrl);
        JSONObject jsonObject = JSONUtil.parseObj(res);
        // Only a success field whose string form is "true" is accepted; a missing field or any
        // other value fails, and the raw response body goes into the message.
        if (jsonObject == null || !"true".equals(jsonObject.getStr("success"))) {
            throw new Exception("获取V8⽤户信息失败===" + res);
        }
        JSONObject resultData = jsonObject.getJSONObject("resultData");
        log.info("resultData===" + resultData);
        // idserial is the only field taken from resultData, and it is passed on as the local
        // account identifier.
        String idserial = resultData.getStr("idserial");
        log.info("idserial===" + idserial);
        TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(idserial);
        if (tokenInfo == null || StrUtil.isBlank(tokenInfo.getToken())) {
            throw new Exception("未获取到V8用户对应的系统用户授权token===" + idserial);
        }
        // auth is joined with '&', so appTargetUrl must already contain a query string.
        appTargetUrl += "&auth="+tokenInfo.getToken();
        // 日志中隐藏授权token
        log.info("跳转地址----------------" + StrUtil.replace(appTargetUrl, tokenInfo.getToken(), "***"));
        response.sendRedirect(appTargetUrl);
    }
}
