/*
 * Handles the browser callback of a Chaoxing OAuth login, and every path ends in a redirect. The
 * single endpoint reads app settings from the config entry chaoxingCasApp and exchanges the
 * callback code for an access token through ChaoXingTokenUtils. It then fetches the user's profile
 * with that token, takes the profile's name as the account, copies the cached tokens under that
 * account, and looks up a system token for the account. Any missing setting or failed step sends
 * the browser to the front end's error page with a URL-encoded title and message. On success the
 * browser goes to repair_app_url with the system token appended.
 */
package com.drarara.integrating.chaoxingcas.contorller;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.integrating.chaoxingcas.utils.ChaoXingTokenUtils;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;

import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.secure.TokenInfo;
import org.springblade.system.cache.SysCache;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * @description: 超星集团登录验证
 */
@Controller
@RefreshScope
@RequestMapping("/v1/openApi/chaoxing")
public class ChaoXingCasController {

    private static final Logger log = LoggerFactory.getLogger(ChaoXingCasController.class);

    /**
     * Each check below returns right after its redirect, because sendRedirect commits the response
     * and a second redirect on it would throw.
     */
    @GetMapping("/redirect")
    @ApiLog("超星对接，登录接口")
    @ApiOperationSupport(order = 1)
    @ApiOperation(value = "超星对接", notes = "超星回调地址")
    public void redirect(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The error paths below have no leading slash, so this base must end with one: a base
        // ending in / plus pages/general/login/error?title=... forms the full page address.
        String baseServerDomain = SysCache.getParamByKey("APP_ADDR");
        JSONObject jsonObject = ConfigNewUtils.getJsonObjectByCode("chaoxingCasApp");
        if (jsonObject == null) {
            // 提示信息页面
            String locationUrl = StrUtil.format("pages/general/login/error?title={}&text={}",
                    URLEncoder.encode("提示信息", "UTF-8"),
                    URLEncoder.encode("请检查第三方配置超星App是否开启！", "UTF-8")
            );
            response.sendRedirect(baseServerDomain + locationUrl);
            return;
        }
        String client_id = jsonObject.getStr("client_id");
        String client_secret = jsonObject.getStr("client_secret");
        String repair_app_url = jsonObject.getStr("repair_app_url");
        String redirect_url = jsonObject.getStr("redirect_url");
        // All four settings must be non-blank before any call to Chaoxing is made; a blank or
        // missing one stops here.
        if (StrUtil.hasBlank(repair_app_url, client_id, client_secret, redirect_url)) {
            // 提示信息页面
            String locationUrl = StrUtil.format("pages/general/login/error?title={}&text={}",
                    URLEncoder.encode("提示信息", "UTF-8"),
                    URLEncoder.encode("请检查第三方服务超星App配置内容是否正确！", "UTF-8")
            );
            response.sendRedirect(baseServerDomain + locationUrl);
            return;
        }
        // 登录回调获取的code
        String code = request.getParameter("code");
        String state = request.getParameter("state");
        log.info("state={}", state);
        log.info("code={}", code);
        if (StrUtil.isBlank(code)) {
            // 提示信息页面
            String locationUrl = StrUtil.format("pages/general/login/error?title={}&text={}",
                    URLEncoder.encode("提示信息", "UTF-8"),
                    URLEncoder.encode("未获取到超星回调参数code！", "UTF-8")
            );
            response.sendRedirect(baseServerDomain + locationUrl);
            return;
        }
        // 根据code获取token
        Map<String, String> resultMap = ChaoXingTokenUtils.getAccessTokenByCode(code, client_id, client_secret);
        // getAccessTokenByCode returns null when Chaoxing's reply carries a describe key, so a
        // null map and a missing token lead to the same error page.
        String accessToken = resultMap == null ? null : resultMap.get("accessToken");
        if (StrUtil.isBlank(accessToken)) {
            // 提示信息页面
            String locationUrl = StrUtil.format("pages/general/login/error?title={}&text={}",
                    URLEncoder.encode("提示信息", "UTF-8"),
                    URLEncoder.encode("获取超星用户token失败！", "UTF-8")
            );
            response.sendRedirect(baseServerDomain + locationUrl);
            return;
        }
        String expiresTime = resultMap.get("expiresTime");
        String openid = resultMap.get("openid");
        // 根据accessToken获取用户信息
        JSONObject jsonUser = ChaoXingTokenUtils.getUserByAccessToken(accessToken, openid, state, expiresTime);
        // A profile reply with a msg key comes back as null, and an empty object is handled the
        // same way.
        if (jsonUser == null || jsonUser.isEmpty()) {
            // 提示信息页面
            String locationUrl = StrUtil.format("pages/general/login/error?title={}&text={}",
                    URLEncoder.encode("提示信息", "UTF-8"),
                    URLEncoder.encode("获取用户信息失败！", "UTF-8")
            );
            response.sendRedirect(baseServerDomain + locationUrl);
            return;
        }
        String status = jsonUser.getStr("status");
        String userInfo = jsonUser.getStr("userInfo");
        log.info("status={}, userInfo={}", status, userInfo);
        // userInfo is a JSON string nested in the reply, so it is parsed a second time into a map.
        HashMap<String, Object> user = JSON.parseObject(userInfo, new TypeReference<HashMap<String, Object>>() {
        });
        // The profile's name field is the account used to find the system user; a null map or a
        // missing name leaves it null.
        String account = user == null || user.get("name") == null ? null : user.get("name").toString();
        log.info("account={}", account);
        // Only the exact text false rejects the login by status; a missing status passes as long
        // as a name was found.
        if ("false".equals(status) || StrUtil.isBlank(account)) {
            // 提示信息页面
            String locationUrl = StrUtil.format("pages/general/login/error?title={}&text={}",
                    URLEncoder.encode("提示信息", "UTF-8"),
                    URLEncoder.encode("获取用户身份失败！", "UTF-8")
            );
            response.sendRedirect(baseServerDomain + locationUrl);
            return;
        }
        // This must follow the token exchange for the same code, which cached the tokens under
        // code keys for 3500 seconds; it copies them to keys built from the account.
        ChaoXingTokenUtils.saveAccountToken(code, account);
        // 根据第三方账户获取系统用户的token信息
        TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(account);
        // A blank token means the account has no matching system user, which the message names.
        if (StrUtil.isBlank(tokenInfo.getToken())) {
            // 提示信息页面
            String locationUrl = StrUtil.format("pages/general/login/error?title={}&text={}",
                    URLEncoder.encode("提示信息", "UTF-8"),
                    URLEncoder.encode(String.format("用户%s在本系统中不存在", account), "UTF-8")
            );
            response.sendRedirect(baseServerDomain + locationUrl);
            return;
        }
        log.info("第三方配置跳转地址======" + repair_app_url);
        // The token is appended with no separator, so repair_app_url must end ready to take it: a
        // setting ending in ?token= with a token abc gives ...?token=abc.
        String url = repair_app_url;
        url = url.concat(tokenInfo.getToken());
		log.info("要跳转的URl======" + repair_app_url);
        //重定向到第三方配置的跳转地址，携带系统token
        response.sendRedirect(url);
    }
}
