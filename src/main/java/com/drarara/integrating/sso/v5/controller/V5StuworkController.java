/*
 * Handles one mobile single sign-on hop. A GET request must carry a studentNo, and the V5_stuwork
 * third-party config must be present. An access token is then obtained for that student number,
 * and the browser is redirected to the configured appTargetUrl with the token appended as auth.
 * When the token comes back blank, the browser is sent instead to the app error page under
 * APP_ADDR. A missing parameter or config ends the request with an exception rather than a
 * redirect.
 */
package com.drarara.integrating.sso.v5.controller;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;

import java.net.URLEncoder;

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

@SuppressWarnings("all")
@Controller
@RequestMapping("/v1/openApi/sso/v5")
public class V5StuworkController {
    private static final Logger log = LoggerFactory.getLogger(V5StuworkController.class);

    @ApiLog("app单点登陆")
    @GetMapping("/appLogin")
    public void appLogin(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // 后台域名-登录页路径
        String appAddr = SysCache.getParamByKey("APP_ADDR");
        //获取传参的内容
        String studentNo = request.getParameter("studentNo");
        // A blank or absent studentNo stops the request here, before any config or token lookup.
        if (StrUtil.isBlank(studentNo)) {
            throw new Exception("未获取到V5传参studentNo");
        }
        log.info("V5传参studentNo：" + studentNo);
        JSONObject jsonObjectByCode = ConfigNewUtils.getJsonObjectByCode("V5_stuwork");
        // A null object means the V5_stuwork entry is unavailable, so appTargetUrl cannot be read
        // from it.
        if (jsonObjectByCode == null) {
            throw new Exception("请检查第三方配置【V5学工】是否开启");
        }

        String appTargetUrl = ConfigNewUtils.getValueByCodeAndKey("V5_stuwork", "appTargetUrl");
        if (StrUtil.hasBlank(appTargetUrl)) {
            throw new Exception("请检查第三方配置【V5学工】是否填写正确");
        }

        log.info("第三方配置-移动端跳转地址配置===" + appTargetUrl);

        TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(studentNo);
        if (StrUtil.isBlank(tokenInfo.getToken())){
            // Both query values are URL-encoded as UTF-8 because they carry Chinese text, and the
            // relative path is joined straight onto APP_ADDR, so that setting should end with a
            // slash.
            String path = StrUtil.format("pages/general/login/error?title={}&text={}",
                    URLEncoder.encode("提示信息", "UTF-8"),
                    URLEncoder.encode(String.format("用户%s在本系统中不存在", studentNo),"UTF-8"));
            response.sendRedirect(appAddr + path);
            return;
        }

        // The token is joined with '&', so appTargetUrl must already hold a query string; for
        // example, x?a=1 becomes x?a=1&auth=<token>.
        appTargetUrl+="&auth="+ tokenInfo.getToken();
        // 日志中隐藏授权token
        log.info("跳转地址----------------" + StrUtil.replace(appTargetUrl, tokenInfo.getToken(), "***"));
        response.sendRedirect(appTargetUrl);
    }
}
