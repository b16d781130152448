/*
 * Exposes GET endpoints that take a super-app token from the userToken header, resolve it to a
 * local account through SuperAppTokenUtils and get a login token for that account from
 * GetSysUserAcessToken. The three redirect endpoints then send the browser to a URL carrying that
 * token, and getToken returns the token data as JSON instead. All three redirect endpoints share
 * one shape: a blank account gets a plain-text failure message, and any exception is logged and
 * answered with status 500. thirdLogin and redict only redirect to a targetUrl that UrlFormatUtils
 * accepts for the NGINX_ADDR system parameter.
 */
package com.drarara.integrating.superapp;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.csp.sentinel.util.StringUtil;
import com.alibaba.fastjson.JSONObject;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;
import com.drarara.thirdpart.utils.SuperAppTokenUtils;
import com.drarara.thirdpart.utils.UrlFormatUtils;


import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.secure.TokenInfo;
import org.springblade.core.tool.api.R;
import org.springblade.system.cache.SysCache;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 超级app自动跳转
 */
@RestController
@RequestMapping("/v1/openApi/superapp")
@Api(value = "超级app", tags = "超级app-API")
public class SuperAppController {

    private static final Logger log = LoggerFactory.getLogger(SuperAppController.class);

    public static final String USER_TOKEN = "userToken";

    /**
     * 自动登录跳转到报修页面
     */
    @ApiLog("超级app登陆")
    @GetMapping("/repairLogin")
    @ApiOperationSupport(order = 1)
    @ApiOperation(value = "登录", notes = "解析超级App的登录token")
    public void login(@RequestHeader(USER_TOKEN) String userToken , HttpServletRequest request, HttpServletResponse response) {
        try {
            // A blank result means the super-app token did not yield an account, which leads to
            // the plain-text failure branch rather than an exception.
            String account = SuperAppTokenUtils.getUserInfoFromToken(userToken);
            if (StringUtil.isNotBlank(account)) {
                TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(account);
                String url = ConfigNewUtils.getValueByCodeAndKey("superApp", "repair_url");
                // The token is appended with no separator, so the configured repair_url must
                // already end in the query text the token completes; a missing config value throws
                // here and ends in the catch with status 500.
                url = url.concat(tokenInfo.getToken());
                response.sendRedirect(url);
            } else {
                // The charset is set before getWriter so that the Chinese message is encoded as
                // UTF-8.
                response.setContentType("text/plain; charset=utf-8");
                PrintWriter out = response.getWriter();
                out.print("用户获取失败！");
                out.close();
            }
        } catch (Exception e) {
            log.error("超级app登录报错！", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    @ApiLog("第三方对接超级app转发")
    @GetMapping("/thirdLogin")
    @ApiOperationSupport(order = 2)
    @ApiOperation(value = "登录", notes = "解析超级App的登录token")
    public void thirdLogin(@RequestHeader(USER_TOKEN) String userToken, HttpServletRequest request, HttpServletResponse response) {
        //获取要跳转的应用链接
        String url = request.getParameter("targetUrl");

        // Logs the raw parameter before it is validated, so rejected URLs are recorded too.
        log.info("要跳转的URL====" + url);
        // 跳转地址须在本系统所在的域内(NGINX_ADDR)
        if (StrUtil.isBlank(url) || !UrlFormatUtils.isInSiteDomain(url, SysCache.getParamByKey("NGINX_ADDR"))) {
            // Rejection happens before the account is resolved, so no token is issued for a URL
            // outside the domain.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        try {
            String account = SuperAppTokenUtils.getUserInfoFromToken(userToken);
            if (StringUtil.isNotBlank(account)) {
                //获取账号的登录token
                TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(account);

                // With a blank token the redirect still happens, but to the bare targetUrl.
                if(StrUtil.isNotBlank(tokenInfo.getToken())) {
                    url = url.concat(tokenInfo.getToken());
                }
                response.sendRedirect(url);
            } else {
                response.setContentType("text/plain; charset=utf-8");
                PrintWriter out = response.getWriter();
                out.print("用户获取失败！");
                out.close();
            }
        } catch (Exception e) {
            log.error("超级app登录报错！", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    @ApiLog("超级app的应用转发")
    @GetMapping("/redict")
    @ApiOperationSupport(order = 2)
    @ApiOperation(value = "超级app的应用转发", notes = "超级app的应用转发")
    public void redict(@RequestHeader(USER_TOKEN) String userToken , HttpServletRequest request, HttpServletResponse response) {
        try {
            String account = SuperAppTokenUtils.getUserInfoFromToken(userToken);
            if (StringUtil.isNotBlank(account)) {
                TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(account);
                String targetUrl = request.getParameter("targetUrl");
                // Unlike thirdLogin, the domain check here runs after the token has been fetched,
                // and it uses sendError instead of only setting the status.
                if (StrUtil.isBlank(targetUrl) || !UrlFormatUtils.isInSiteDomain(targetUrl, SysCache.getParamByKey("NGINX_ADDR"))) {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    return;
                }
                String url = null;
                if(StrUtil.isNotBlank(tokenInfo.getToken()))  {
                    if(targetUrl.contains("?")){
                        url = targetUrl + "&topBar=0" + "&t="+ DateUtil.currentSeconds() + "&token=" + tokenInfo.getToken();
                    } else {
                        url = targetUrl + "?t="+ DateUtil.currentSeconds() + "&token=" + tokenInfo.getToken();
                    }
                }
                // url stays null only when the fetched token is blank.
                if (url == null) {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    return;
                }
                response.sendRedirect(url);
            } else {
                response.setContentType("text/plain; charset=utf-8");
                PrintWriter out = response.getWriter();
                out.print("用户获取失败！");
                out.close();
            }
        } catch (Exception e) {
            log.error("超级app登录报错！", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 解析超级App的登录token
     */
    @ApiLog("解析超级App的登录token")
    @GetMapping("/getToken")
    @ApiOperationSupport(order = 1)
    @ApiOperation(value = "登录", notes = "解析超级App的登录token")
    public R getBladeToken(@RequestHeader(USER_TOKEN) String userToken , HttpServletRequest request, HttpServletResponse response) {
        try {
            // hasBlank treats null, empty and whitespace-only values as blank and returns a
            // failure body instead of an HTTP error status.
            if (StrUtil.hasBlank(userToken)) {
                return R.fail("请求无效，未获取到超级APP的token");
            }
            String account = SuperAppTokenUtils.getUserInfoFromToken(userToken);
            if (StrUtil.hasBlank(account)) {
                return R.fail("请求无效，未获取到用户名");
            }
            // Unlike the redirect endpoints, this uses getLoginTokenInfo and returns its whole
            // JSON object wrapped in R.data.
            JSONObject tokenInfo = GetSysUserAcessToken.getLoginTokenInfo(account);
            return R.data(tokenInfo);
        } catch (Exception e) {
            log.error("超级app登录报错！");
            // Any exception from token parsing or lookup becomes this one generic failure message
            // for the caller.
            return R.fail("请求失败，服务器异常");
        }
    }
}
