/*
 * Handles the mobile login callback, which arrives with an encrypted code. The code is decrypted
 * with the configured AES key and IV from AesPKCS7Util, and the result is used to get a system
 * access token. The browser is then redirected to the mobile app address with that token in the
 * query, ahead of the home page route. Any other outcome gets a plain-text failure message in the
 * response body.
 */
package com.drarara.integrating.sso.yunjingaes.controller;

import com.alibaba.csp.sentinel.util.StringUtil;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.integrating.sso.yunjingaes.utils.AesPKCS7Util;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;

import io.swagger.annotations.ApiOperation;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.secure.TokenInfo;
import org.springblade.system.cache.SysCache;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * @Description: 云鲸加密解密
 **/
@Controller
@RequestMapping("/v1/openApi/yunjing")
public class YunjingController {
    private static final Logger log = LoggerFactory.getLogger(YunjingController.class);

    @ApiLog("云鲸服务公众号登陆")
    @GetMapping("/repairLogin")
    @ApiOperationSupport(order = 1)
    @ApiOperation(value = "登录", notes = "解析云鲸示例大学微服务公众号的登录code")
    public void login(HttpServletRequest request, HttpServletResponse res) {

        try {
            // The code arrives Base64-encoded, which is the form aesDecrypt expects to decode
            // before decrypting.
            String code = request.getParameter("code");
            log.info("获取云鲸传递code：" + code);
            if (StringUtil.isNotBlank(code)) {
                // aesDecrypt returns an empty string when decryption fails and null when the key
                // or IV is not configured, so both cases fall through to the "解析用户信息失败" branch.
                String codeDecrypt = AesPKCS7Util.aesDecrypt(code);
                if (StringUtil.isNotBlank(codeDecrypt)) {
                    TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(codeDecrypt);
                    // The APP_ADDR parameter holds the base address of the mobile app; a missing
                    // value is thrown into the catch block and ends as "登录失败".
                    String app_addr = SysCache.getParamByKey("APP_ADDR");
                    if (app_addr == null || app_addr.isEmpty()) {
                        throw new Exception("业务参数设置-移动端地址，参数不能为空");
                    }
                    // Everything from the first "#" onward is dropped so the app route is not
                    // doubled. For example, "base#/index" becomes "base", and the fixed route is
                    // then added after the token.
                    if (app_addr.indexOf("#") >= 0) {
                        app_addr = app_addr.substring(0, app_addr.indexOf("#"));
                    }
                    String appUrl = app_addr + "?auth=" + tokenInfo.getToken() + "/#/pages/general/home/home";
                    // Only the base address is logged; the token is masked so it stays out of the
                    // logs.
                    log.info("appUrl = " + app_addr + "?auth=******");
                    res.sendRedirect(appUrl);
                } else {
                    res.setContentType("text/plain; charset=utf-8");
                    PrintWriter out = res.getWriter();
                    out.print("解析用户信息失败！");
                    out.close();
                }
            } else {
                res.setContentType("text/plain; charset=utf-8");
                PrintWriter out = res.getWriter();
                out.print("用户获取失败！");
                out.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            log.error("登录报错！");
            try {
                // sendRedirect commits the response, so writing a body after a late exception
                // would fail; the failure text is written only while the response is still
                // uncommitted.
                if (!res.isCommitted()) {
                    res.setContentType("text/plain; charset=utf-8");
                    PrintWriter out = res.getWriter();
                    out.print("登录失败！");
                    out.close();
                }
            } catch (Exception ex) {
                log.error("登录失败响应输出报错！", ex);
            }
        }
    }
}
