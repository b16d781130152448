/*
 * Connects the wxny app and service hall to this system through three sign-on flows and one
 * binding call. login validates a hall token by POSTing it to check_url and gets a local access
 * token for the returned username. It then redirects to the CAS target with that token plus a
 * 60-second Redis key named security. redirectUrl trades that key, once, for a fresh 60-second sso
 * key and sends the browser to the admin SSO login page. redirect maps an app openid to a bound
 * WxUser and forwards to dorm_app_url with that user's token, or to dorm_app_login_url when no
 * binding exists; saveOpenid stores such a binding for the logged-in user only.
 */
package com.drarara.integrating.wxny.controller;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.integrating.wxny.utils.CasUtils;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;
import com.drarara.wechat.mp.entity.WxUser;
import com.drarara.wechat.mp.service.IWxUserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.redis.cache.BladeRedis;
import org.springblade.core.secure.TokenInfo;
import org.springblade.core.secure.utils.AuthUtil;
import org.springblade.core.tool.api.R;
import org.springblade.core.tool.utils.Func;
import org.springblade.system.cache.SysCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 无锡南洋App单点登录对接controller
 */
@Controller
@RequestMapping("/v1/openApi/wxnyapp")
@Api(value = "无锡南洋APP", tags = "无锡南洋APP")
public class WxnyAppController {
    private static final Logger log = LoggerFactory.getLogger(WxnyAppController.class);
    /**
     * Holds the openid-to-account bindings that redirect reads and saveOpenid writes.
     */
    @Autowired
    private IWxUserService wxUserService;
    /**
     * Holds the one-minute security and sso keys, each of which maps to an account name.
     */
    @Autowired
    private BladeRedis redisCache;

    @ApiLog("signal工具单点登陆")
    @GetMapping("/login")
    public void login(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String saberCasLoginUrl = ConfigNewUtils.getValueByCodeAndKey("wxny", "saber_cas_login_url");
        // 系统域名
        String scheme = ConfigNewUtils.getValueByCodeAndKey("wxny", "scheme");
        String serverName = ConfigNewUtils.getValueByCodeAndKey("wxny", "server_name");
        String checkUrl = ConfigNewUtils.getValueByCodeAndKey("wxny", "check_url");

        // All four settings must be non-blank; saberCasLoginUrl is only checked here, and
        // redirectUrl reads it again.
        if (StrUtil.hasBlank(saberCasLoginUrl, scheme, serverName, checkUrl)) {
            throw new Exception("请检查第三方配置 无锡南洋服务大厅 是否开启");
        }

        String wxnyToken = request.getParameter("token");
        if (StrUtil.hasBlank(wxnyToken)) {
            throw new Exception("未获取到无锡南洋token，请联系管理员");
        }
        log.info("无锡南洋token=========" + wxnyToken);
        HashMap param = new HashMap();
        param.put("token", wxnyToken);
        log.info("无锡南洋token校验接口传参：" + param);
        // HttpUtil.post sends the map as form fields, so check_url receives token=<value>.
        String post = HttpUtil.post(checkUrl, param);
        log.info("无锡南洋token校验接口返回：" + post);
        JSONObject result = JSON.parseObject(post);
        if (result == null) {
            throw new Exception("无锡南洋token校验接口返回为空");
        }
        // code is compared as text, so a numeric 200 and the string "200" both pass; any other
        // code surfaces the hall's msg in the exception.
        if (!"200".equals(result.getString("code"))) {
            throw new Exception("服务大厅返回：" + result.getString("msg"));
        }
        String id = result.getJSONObject("data").getString("id");
        String username = result.getJSONObject("data").getString("username");
        // id is only checked for presence; username is the value that identifies the local user.
        if (StrUtil.hasBlank(id, username)) {
            throw new Exception("未获取到无锡南洋token校验接口返回用户信息");
        }
        log.info("id：" + id);
        log.info("username：" + username);
        // The target comes from the CAS helper and the current request, and whether it already has
        // a query string decides how the token is joined below.
        String targetUrl = CasUtils.getTargetUrl(request);
        TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(username);
        if (StrUtil.isBlank(tokenInfo.getToken())) {
            throw new Exception(String.format("用户%s在本系统中不存在", username));
        } else {
            String token = tokenInfo.getToken();
            String url = "";
            // With a query string present, the token is placed right after the target text and
            // then &t is added; otherwise t and token become new parameters, so /home turns into
            // /home?t=<seconds>&token=<token>.
            if (targetUrl.contains("?")) {
                url = targetUrl + token + "&t=" + DateUtil.currentSeconds();
            } else {
                url = targetUrl + "?t=" + DateUtil.currentSeconds() + "&token=" + token;
            }

            // value存储账号
            String security = "security" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
            // The key combines the security prefix, a dashless UUID and one random digit, and it
            // expires after 60 seconds, which is the window redirectUrl must be called within.
            redisCache.setEx(security, username, 60L);
            url = url + "&security=" + security;
            // 日志中隐藏授权token
            log.info("转发的Url=========" + StrUtil.replace(url, token, "***"));
            response.sendRedirect(url);
        }
    }

    @ApiLog("sso单点登陆，准备跳转vue登陆页面")
    @GetMapping("/redirectUrl")
    public String redirectUrl(String security) {
        String saberCasLoginUrl = ConfigNewUtils.getValueByCodeAndKey("wxny", "saber_cas_login_url");
        // A blank value, a wrong prefix or an unknown or expired key falls back to the login page
        // with no key, so an sso key is only issued for a live security key.
        if (StrUtil.hasBlank(security) || !security.startsWith("security") || !redisCache.exists(security)) {
            log.info("非法请求直接跳转到-管理端单点登录页面，不带参数 url = {}", saberCasLoginUrl);
            return "redirect:" + saberCasLoginUrl;
        }
        // 账号
        String account = redisCache.get(security) + "";
        // 删除security
        redisCache.del(security);

        // 生成sso key
        String key = "sso" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
        // The fresh key carries the account to the SSO login page, so the account name itself
        // never appears in the URL.
        redisCache.setEx(key, account, 60L);
        log.info("跳转后端vue 单点登录页面url={}", saberCasLoginUrl + "?key=" + key);
        return "redirect:" + saberCasLoginUrl + "?key=" + key;

    }

    @GetMapping("/redirect")
    @ApiLog("无锡南洋APP对接，登录接口")
    @ApiOperationSupport(order = 1)
    @ApiOperation(value = "无锡南洋APP对接", notes = "无锡南洋APP回调地址")
    public void redirect(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // 后台域名-登录页路径
        String appAddr = SysCache.getParamByKey("APP_ADDR");
        // Unlike login, this flow reports each problem by redirecting to the app error page rather
        // than throwing.
        cn.hutool.json.JSONObject wxny = ConfigNewUtils.getJsonObjectByCode("wxny");
        if (wxny == null) {
            String path = StrUtil.format("pages/general/login/error?title={}&text={}",
                    URLEncoder.encode("提示信息", "UTF-8"),
                    URLEncoder.encode("请检查第三方配置无锡南洋App是否开启！","UTF-8"));
            response.sendRedirect(appAddr + path);
            return;
        }
        String dormAppUrl = wxny.getStr("dorm_app_url");
        String dormAppLoginUrl = wxny.getStr("dorm_app_login_url");
        if (StrUtil.hasBlank(dormAppUrl, dormAppLoginUrl)) {
            String path = StrUtil.format("pages/general/login/error?title={}&text={}",
                    URLEncoder.encode("提示信息", "UTF-8"),
                    URLEncoder.encode("请检查第三方服务无锡南洋App配置内容是否正确！","UTF-8"));
            response.sendRedirect(appAddr + path);
            return;
        }
        // 获取传参
        String openId = request.getParameter("openid");
        log.info("openid={}", openId);
        if (StrUtil.isBlank(openId)) {
            String path = StrUtil.format("pages/general/login/error?title={}&text={}",
                    URLEncoder.encode("提示信息", "UTF-8"),
                    URLEncoder.encode("未获取到无锡南洋App回调参数openId！","UTF-8"));
            response.sendRedirect(appAddr + path);
            return;
        }
        // saveOpenid refuses to store an openid that is already bound, so normally one row matches
        // here.
        WxUser wxUser = wxUserService.getOne(Wrappers.<WxUser>lambdaQuery().eq(WxUser::getOpenId, openId));
        if(Func.isNotEmpty(wxUser)){
            String account = wxUser.getAccount();
            log.info("account={}", account);
            if (StrUtil.isBlank(account)) {
                String path = StrUtil.format("pages/general/login/error?title={}&text={}",
                        URLEncoder.encode("提示信息", "UTF-8"),
                        URLEncoder.encode("获取用户身份失败！","UTF-8"));
                response.sendRedirect(appAddr + path);
                return;
            }
            TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(account);
            if (StrUtil.isBlank(tokenInfo.getToken())) {
                String path = StrUtil.format("pages/general/login/error?title={}&text={}",
                        URLEncoder.encode("提示信息", "UTF-8"),
                        URLEncoder.encode(String.format("用户%s在本系统中不存在", account),"UTF-8"));
                response.sendRedirect(appAddr + path);
                return;
            }
            log.info("第三方配置跳转地址======" + dormAppUrl);
            String url = dormAppUrl;
            //拼接上刚才生成的授权token
            url = url.concat(tokenInfo.getToken());
            // 日志中隐藏授权token
            log.info("要跳转的URl======" + StrUtil.replace(url, tokenInfo.getToken(), "***"));
            response.sendRedirect(url);
        } else {
            log.info("用户未绑定openID，跳转登录页======");
            log.info("第三方配置跳转地址======" + dormAppLoginUrl);
            String url = dormAppLoginUrl;
            // openid is joined with '&', so dorm_app_login_url must already contain a query
            // string.
            url = url + "&openid=" + openId;
            log.info("要跳转的URl======" + url);
            response.sendRedirect(url);
        }
    }

    @PostMapping("/saveOpenid")
    @ResponseBody
    @ApiLog("无锡南洋APP对接，保存用户对应openId")
    @ApiOperationSupport(order = 2)
    @ApiOperation(value = "无锡南洋APP对接", notes = "保存用户对应openId")
    public R saveOpenid(@Valid @RequestBody WxUser wxUser) {
        Assert.notNull(wxUser.getUserId(), "用户ID不能为空");
        Assert.notNull(wxUser.getAccount(), "账户不能为空");
        Assert.notNull(wxUser.getOpenId(), "openId不能为空");
        // Both sides go through String.valueOf, so a Long id is compared with the current user id
        // by text.
        if (!StrUtil.equals(String.valueOf(wxUser.getUserId()), String.valueOf(AuthUtil.getUserId()))
                || !StrUtil.equals(wxUser.getAccount(), AuthUtil.getUserAccount())) {
            return R.fail("无权绑定该用户");
        }
        // An openid already bound to any user returns success without saving, so repeated calls
        // leave the first binding in place.
        long count = wxUserService.count(Wrappers.<WxUser>lambdaQuery().eq(WxUser::getOpenId, wxUser.getOpenId()));
        if (count > 0) {
            return R.success("用户openId已绑定");
        }
        // The creation time is set on the server, replacing whatever the request body supplied.
        wxUser.setCreateTime(org.springblade.core.tool.utils.DateUtil.now());
        return R.status(wxUserService.save(wxUser));
    }

}
