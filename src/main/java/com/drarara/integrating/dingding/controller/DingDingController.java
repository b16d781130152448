/*
 * Exposes three GET endpoints that turn the DingTalk settings stored under config code ding_ding
 * into either a login or front-end signing data. login exchanges a temporary code for a DingTalk
 * user id and then a job number, which serves as the local account. It binds that account to the
 * agent when no binding exists, obtains a local token for it and redirects with the token
 * appended. getJsApiTicket and getJsApiParams both fetch an access token and then a jsapi ticket
 * through DingDingUtils, and getJsApiParams also signs the page URL with DingDingSignUtils.
 */
package com.drarara.integrating.dingding.controller;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.integrating.dingding.utils.DingDingSignUtils;
import com.drarara.integrating.dingding.utils.DingDingUtils;
import com.drarara.thirdpart.service.IDingTalkUserService;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.secure.TokenInfo;
import org.springblade.core.tool.api.R;
import org.springblade.core.tool.utils.DateUtil;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 钉钉开放平台
 */
@RestController
@RequestMapping("/v1/openApi/dingding")
@Api(value = "钉钉", tags = "钉钉-API")
public class DingDingController {

    private static final Logger log = LoggerFactory.getLogger(DingDingController.class);
    /**
     * Set only through the constructor; login uses it to look up and create the binding between
     * the agent and a job number.
     */
    IDingTalkUserService dingTalkUserService;

    /**
     * 钉钉登陆
     *
     * @param response
     * @return
     */
    @ApiLog("钉钉登陆")
    @GetMapping("/login")
    @ApiOperationSupport(order = 1)
    @ApiOperation(value = "登录", notes = "钉钉登陆")
    public String login(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // A null result is taken to mean the DingTalk integration is not enabled; login then
        // answers with a plain text message instead of redirecting, and the same holds for every
        // early return below.
        JSONObject dingDing = ConfigNewUtils.getJsonObjectByCode("ding_ding");
        if (dingDing == null) {
            return "请检查第三方对接配置：钉钉 是否开启";
        }
        String agentId = dingDing.getStr("agent_id");
        String appKey = dingDing.getStr("app_key");
        String appSecret = dingDing.getStr("app_secret");
        String redirectUrl = dingDing.getStr("redirect_url");
        // agent_id is required here because it keys the user binding; redirect_url is not part of
        // this check.
        if (StrUtil.hasBlank(agentId, appKey, appSecret)) {
            return "请检查参数配置是否正确";
        }

        // 授权临时码
        String code = request.getParameter("code");
        // Optional redirect target from the caller; it is used only if isAllowedRedirect accepts
        // it, otherwise the configured redirect_url is the base.
        String redirectUri = request.getParameter("redirect_url");

        if (StrUtil.isBlank(code)) {
            return "未获取到参数code";
        }

        // 获取钉钉token
        String accessTokenStr = DingDingUtils.getAccessTokenStr(appKey, appSecret);
        // getAccessTokenStr returns the Redis-cached token when present and null when the remote
        // call fails.
        if (StrUtil.isBlank(accessTokenStr)) {
            return "获取钉钉token失败,请检查！";
        }
        // 获取钉钉用户id
        String dingUserId = DingDingUtils.getUserId(code, accessTokenStr);
        // getUserId yields null both for a blank code and for a non-zero errcode from DingTalk.
        if (StrUtil.isBlank(dingUserId)) {
            return "获取钉钉用户信息失败！";
        }
        // 获取钉钉用户的工号
        String account = DingDingUtils.getUserJobNumber(dingUserId, accessTokenStr);
        // The job number is used as the local account name; getUserJobNumber returns an empty
        // string when the detail lookup fails, which isBlank also catches.
        if (StrUtil.isBlank(account)) {
            return "获取钉钉用户工号失败！";
        }
        // 检查是否绑定用户
        String dingTalkUserId = dingTalkUserService.getDingTalkUserId(agentId, account);
        // Binding is attempted only when none exists for this agent and job number; its outcome is
        // logged but does not stop the login.
        if (StrUtil.isBlank(dingTalkUserId)) {
            // 绑定
            boolean bind = dingTalkUserService.bind(agentId, dingUserId, account);
            log.info("钉钉用户绑定结果{}", bind);
        }
        // 获取token
        TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(account);
        // A blank token means no local user matches the job number.
        if (StrUtil.isBlank(tokenInfo.getToken())) {
            return "本系统中无此用户";
        }
        // 跳转
        // 跳转地址
        String url;
        // Example: a caller target of /home passes the relative-path check and becomes the base,
        // while an absolute target on another host falls back to the configured value.
        if (StrUtil.isNotBlank(redirectUri) && isAllowedRedirect(redirectUri, redirectUrl)) {
            url = redirectUri;
        } else {
            url = redirectUrl;
        }
        // The token is appended directly with no separator, so whatever the base ends with, such
        // as a query parameter and equals sign, comes right before it.
        url = url.concat(tokenInfo.getToken());
        response.sendRedirect(url);
        // Returning null after sendRedirect leaves the response to the redirect.
        return null;
    }

    /**
     * 钉钉 获取jsapi的ticket
     *
     * @return
     */
    @ApiLog("钉钉 获取jsapi的ticket")
    @GetMapping("/getJsApiTicket")
    @ApiOperationSupport(order = 1)
    @ApiOperation(value = "钉钉 获取jsapi的ticket", notes = "钉钉 获取jsapi的ticket")
    public R getJsApiTicket() {
        // Same configuration gate as login, but errors are wrapped in R.fail rather than returned
        // as text.
        JSONObject dingDing = ConfigNewUtils.getJsonObjectByCode("ding_ding");
        if (dingDing == null) {
            return R.fail("请检查第三方对接配置：钉钉 是否开启");
        }
        String appKey = dingDing.getStr("app_key");
        String appSecret = dingDing.getStr("app_secret");
        if (StrUtil.hasBlank(appKey, appSecret)) {
            return R.fail("请检查参数配置是否正确");
        }
        // 1.获取AccessToken
        String accessToken = DingDingUtils.getAccessTokenStr(appKey, appSecret);
        if (StrUtil.isBlank(accessToken)) {
            return R.fail("获取 accessToken 失败");
        }
        // 2. 获取jsApiTicket
        String jsApiTicket = DingDingUtils.getJsApiTicket(accessToken, appKey, null);
        // getJsApiTicket also stores the ticket in Redis under the ticket prefix plus the app key.
        if (StrUtil.isBlank(jsApiTicket)) {
            return R.fail("获取 jsApiTicket 失败");
        }
        return R.data(jsApiTicket);
    }

    /**
     * 钉钉 获取签名和其它JSAPI鉴权需要的信息
     * @param url 本次页面的地址
     * @return
     */
    @ApiLog("钉钉 获取签名和其它JSAPI鉴权需要的信息")
    @GetMapping("/getJsApiParams")
    @ApiOperationSupport(order = 1)
    @ApiOperation(value = "钉钉 获取签名和其它JSAPI鉴权需要的信息", notes = "")
    public R getJsApiParams(@RequestParam String url) {
        JSONObject dingDing = ConfigNewUtils.getJsonObjectByCode("ding_ding");
        if (dingDing == null) {
            return R.fail("请检查第三方对接配置：钉钉 是否开启");
        }
        String agentId = dingDing.getStr("agent_id");
        String corpId = dingDing.getStr("corp_id");
        String appKey = dingDing.getStr("app_key");
        String appSecret = dingDing.getStr("app_secret");
        // All four values are required because agentId and corpId are returned to the client
        // alongside the signature.
        if (StrUtil.hasBlank(appKey, appSecret, corpId, agentId)) {
            return R.fail("请检查参数配置是否正确");
        }
        // 1.获取AccessToken
        String accessToken = DingDingUtils.getAccessTokenStr(appKey, appSecret);
        if (StrUtil.isBlank(accessToken)) {
            return R.fail("获取accessToken失败");
        }
        // 2. 获取jsApiTicket
        String jsApiTicket = DingDingUtils.getJsApiTicket(accessToken, appKey, null);
        if (StrUtil.isBlank(jsApiTicket)) {
            return R.fail("获取jsApiTicket失败");
        }
        // 3. 获取nonceStr、timeStamp、agentId、corpId和signature
        String nonceStr = DingDingSignUtils.getRandomStr(6);
        // 默认毫秒单位
        long timeStamp = DateUtil.now().getTime();
        String signature = "";
        try {
            // 根据JSAPI签名算法计算签名值
            signature = DingDingSignUtils.sign(jsApiTicket, nonceStr, timeStamp, url);
        } catch (Exception e) {
            // Any exception from signing ends the request with a failure result, so the map below
            // is only built from a computed signature.
            e.printStackTrace();
            return R.fail("获取签名失败");
        }
        Map<String, Object> map = new HashMap<>();
        map.put("agentId", agentId);
        map.put("corpId", corpId);
        map.put("nonceStr", nonceStr);
        // Sent as a string holding the same millisecond value that went into the signature, so the
        // client can pass back exactly what was signed.
        map.put("timeStamp", timeStamp + "");
        map.put("signature", signature);
        return R.data(map);
    }
    public DingDingController(final IDingTalkUserService dingTalkUserService) {
        this.dingTalkUserService = dingTalkUserService;
    }

    /**
     * 跳转地址需为本站相对路径，或与配置的跳转地址同源
     */
    private static boolean isAllowedRedirect(String target, String configured) {
        try {
            URI targetUri = new URI(target);
            // A target with neither scheme nor authority is relative; it is accepted only as an
            // absolute path, so /page passes while //host/page, which browsers read as another
            // host, and page/sub are refused.
            if (targetUri.getScheme() == null && targetUri.getRawAuthority() == null) {
                return target.startsWith("/") && !target.startsWith("//");
            }
            // Absolute targets need a configured URL to compare against; with none configured they
            // are refused.
            if (StrUtil.isBlank(configured)) {
                return false;
            }
            URI configuredUri = new URI(configured);
            // Scheme and host compare ignoring case and the port must match exactly, where a
            // missing port is -1; a target with port 8443 against a configured URL without a port
            // compares 8443 to -1 and is refused, and paths are not compared.
            return configuredUri.getScheme() != null && configuredUri.getHost() != null
                    && configuredUri.getScheme().equalsIgnoreCase(targetUri.getScheme())
                    && configuredUri.getHost().equalsIgnoreCase(targetUri.getHost())
                    && configuredUri.getPort() == targetUri.getPort();
        } catch (URISyntaxException e) {
            // An unparsable target or configured URL counts as not allowed.
            return false;
        }
    }
}
