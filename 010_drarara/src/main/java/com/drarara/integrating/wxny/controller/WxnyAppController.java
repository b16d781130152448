/*
 * Bridges a school app's login callback to this system and records which openid belongs to which
 * account. The redirect handler reads the app-address parameter and the "wxny" third-party config,
 * takes the callback's openid and looks it up among stored WxUser bindings. If the openid is
 * bound, it sends the browser to the configured URL with an access token. If it is not bound, it
 * sends the openid on instead. saveOpenid stores such bindings, but only for the logged-in user.
 * Both methods share only the injected wxUserService.
 */
package com.drarara.integrating.wxny.controller;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;
import com.drarara.wechat.mp.entity.WxUser;
import com.drarara.wechat.mp.service.IWxUserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.secure.BladeUser;
import org.springblade.core.secure.TokenInfo;
import org.springblade.core.secure.utils.AuthUtil;
import org.springblade.core.tool.api.R;
import org.springblade.core.tool.utils.DateUtil;
import org.springblade.core.tool.utils.Func;
import org.springblade.system.cache.SysCache;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * APP交互接口
 *
 */
@RestController
@AllArgsConstructor
@RequestMapping("/v1/openApi/wxnyapp")
@Api(value = "示例学校APP", tags = "示例学校APP")
public class WxnyAppController {


    /**
     * Used by redirect to trace the openid, the account and the target URL at each step.
     */
    private static final Logger log = LoggerFactory.getLogger(WxnyAppController.class);

    /**
     * Filled through the Lombok-generated constructor; it holds the openid-to-account bindings
     * that both endpoints read and write.
     */
    private IWxUserService wxUserService;


    @GetMapping("/redirect")
    @ApiLog("示例学校APP对接，登录接口")
    @ApiOperationSupport(order = 1)
    @ApiOperation(value = "示例学校APP对接", notes = "示例学校APP回调地址")
    public void redirect(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Every failure path below sends the browser to this base address plus a relative error
        // page, with the title and text URL-encoded as UTF-8 so the Chinese messages survive as
        // query values.
        String appAddr = SysCache.getParamByKey("APP_ADDR");
        JSONObject wxny = ConfigNewUtils.getJsonObjectByCode("wxny");
        // A null config means the "wxny" entry is missing or not enabled, so no target URL exists
        // and the app is shown an error page.
        if (wxny == null) {
            String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode("请检查第三方配置示例学校App是否开启！", "UTF-8"));
            response.sendRedirect(appAddr + path);
            return;
        }
        String dormAppUrl = wxny.getStr("dorm_app_url");
        // hasBlank also catches a missing key, because a null value counts as blank.
        if (StrUtil.hasBlank(dormAppUrl)) {
            String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode("请检查第三方服务示例学校App配置内容是否正确！", "UTF-8"));
            response.sendRedirect(appAddr + path);
            return;
        }
        // The openid comes from the callback's query string; a missing or whitespace-only value
        // stops the flow before any database lookup.
        String openId = request.getParameter("openid");
        log.info("openid={}", openId);
        if (StrUtil.isBlank(openId)) {
            String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode("未获取到示例学校App回调参数openId！", "UTF-8"));
            response.sendRedirect(appAddr + path);
            return;
        }
        // MyBatis-Plus getOne throws when more than one row matches by default, so one openid
        // bound to several records makes this lookup fail instead of picking one.
        WxUser wxUser = wxUserService.getOne(Wrappers.<WxUser>lambdaQuery().eq(WxUser::getOpenId, openId));
        if (Func.isNotEmpty(wxUser)) {
            String account = wxUser.getAccount();
            log.info("account={}", account);
            // A binding row can exist without an account, and a token can't be issued without one,
            // so this case is treated as an identity failure.
            if (StrUtil.isBlank(account)) {
                String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode("获取用户身份失败！", "UTF-8"));
                response.sendRedirect(appAddr + path);
                return;
            }
            TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(account);
            // A blank token is read as "the account is unknown here", and that account name is put
            // into the error text.
            if (StrUtil.isBlank(tokenInfo.getToken())) {
                String path = StrUtil.format("pages/general/login/error?title={}&text={}", URLEncoder.encode("提示信息", "UTF-8"), URLEncoder.encode(String.format("用户%s在本系统中不存在", account), "UTF-8"));
                response.sendRedirect(appAddr + path);
                return;
            }
            log.info("第三方配置跳转地址======" + dormAppUrl);
            String url = dormAppUrl;
            // The token is appended with no separator, so the configured URL must end exactly
            // where the token value belongs, for example "...?token=".
            url = url.concat(tokenInfo.getToken());
            // the token itself is kept out of the log
            log.info("要跳转的URl======" + dormAppUrl + "***");
            response.sendRedirect(url);
        } else {
            // No binding exists, so no token can be issued and the raw openid is forwarded
            // instead.
            log.info("第三方配置跳转地址======" + dormAppUrl);
            String url = dormAppUrl;
            // The "&" prefix assumes the configured URL already carries a query string.
            url = url + "&openid=" + openId;
            log.info("要跳转的URl======" + url);
            response.sendRedirect(url);
        }
    }

    /**
     * Binds an openid to the caller's own account, and does nothing if the exact same binding
     * already exists.
     */
    @PostMapping("/saveOpenid")
    @ApiLog("示例学校APP对接，保存用户对应openId")
    @ApiOperationSupport(order = 2)
    @ApiOperation(value = "示例学校APP对接", notes = "保存用户对应openId")
    public R saveOpenid( @Valid @RequestBody WxUser wxUser) {
        // Hutool's Assert.notNull throws IllegalArgumentException, so a missing field aborts the
        // request before any identity check.
        Assert.notNull(wxUser.getUserId(),"用户ID不能为空");
        Assert.notNull(wxUser.getAccount(),"账户不能为空");
        Assert.notNull(wxUser.getOpenId(),"openId不能为空");
        BladeUser currentUser = AuthUtil.getUser();
        // Both sides are turned into strings before comparing, so a numeric user id matches
        // whatever numeric type WxUser uses, and a null current user fails the check instead of
        // throwing.
        if (currentUser == null
                || !StrUtil.equals(String.valueOf(currentUser.getUserId()), String.valueOf(wxUser.getUserId()))
                || !StrUtil.equals(currentUser.getAccount(), String.valueOf(wxUser.getAccount()))) {
            return R.fail("用户身份校验失败");
        }
        // The duplicate check needs all three fields to match; the same openid with another user
        // or account is not treated as a duplicate.
        long count = wxUserService.count(Wrappers.<WxUser>lambdaQuery()
                .eq(WxUser::getUserId, wxUser.getUserId())
                .eq(WxUser::getAccount, wxUser.getAccount())
                .eq(WxUser::getOpenId, wxUser.getOpenId()));
        // Returning success here makes repeated calls idempotent, with no second row inserted.
        if(count>0){
            return R.success("用户openId已绑定");
        }
        wxUser.setCreateTime(DateUtil.now());
        // R.status turns the boolean save result into a success or a failure response.
        return R.status(wxUserService.save(wxUser));
    }




}
