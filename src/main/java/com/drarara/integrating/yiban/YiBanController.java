/*
 * Handles the Yiban light-app login callback as one endpoint that answers each stage with a
 * browser redirect. With no verify_request parameter it sends the user to the platform's authorize
 * page. Otherwise it AES-decrypts verify_request with the app secret and app id and reads
 * visit_oauth. When visit_oauth is "false", the user goes to the authentication page built from
 * rerz_url. Otherwise the access token inside it is used to call verify_me, and the returned
 * employee or student id is mapped to a local token. The browser then goes to the configured
 * address carrying service and auth parameters.
 */
package com.drarara.integrating.yiban;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.alibaba.fastjson.JSON;
import com.drarara.thirdpart.utils.AESUtil;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;
import com.drarara.thirdpart.utils.HttpUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.secure.TokenInfo;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 易班集成
 */
@Controller
@RequestMapping({"/v1/openApi/yiban"})
@Api(value = "易班对接", tags = "易班对接API")
public class YiBanController {
    private static final Logger log = LoggerFactory.getLogger(YiBanController.class);

    @ApiLog("易班对接，登录跳转接口")
    @ApiOperation(value = "易班对接", notes = "易班对接回调地址")
    @RequestMapping({"/getUserInfo"})
    public void getUserInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        /**
         * 接入参数说明
         * 1.client_id替换为申请到的AppID
         * 2.redirect_uri替换为开发者应用的回调地址
         * 3.STATE为自定义防伪参数
         */
        String codeStr = "verify_request";

        //触发条件：当用户跳转URL后，易班开放平台将会回调URLSTRING并携带verify_request和STATE
        String verifyRequest = request.getParameter(codeStr);
        String state = request.getParameter("state");

        // Configuration is read on every request from the third-party config entry with code "yb";
        // a missing entry ends the request with an exception before any redirect.
        JSONObject yb = ConfigNewUtils.getJsonObjectByCode("yb");
        if(yb==null){
            throw new Exception("请检查第三方配置 易班 的参数配置是否正确");
        }
        String appId = yb.getStr("app_id");
        String redirectUri = yb.getStr("redirect_uri");
        String appSecret = yb.getStr("app_secret");
        //跳转地址
        String targetUrl = yb.getStr("address");
        String serviceCode = yb.getStr("service_code");
        String rerzUrl = yb.getStr("rerz_url");

        //校验易班配置
        if(StrUtil.hasBlank(appId,appSecret,redirectUri,targetUrl,rerzUrl)){
            // appSecret is left out of this log line, so only the non-secret values are written.
            log.error("appId={}, redirectUri={}, address = {}, rerzUrl={}",appId, redirectUri, targetUrl, rerzUrl);
            throw new Exception("请检查第三方配置--易班 参数配置是否正确");
        }

        // 当verifyRequest为空，即用户未进行登录，“verify_request”为空，该工具地址进行跳转授权
        if (StrUtil.hasBlank(verifyRequest)) {
            String url = "https://openapi.yiban.cn/oauth/authorize?client_id=appid&redirect_uri=redirect_uri&state=STATE";
            // Replacing "=redirect_uri" rather than "redirect_uri" substitutes the value without
            // touching the parameter name; with appId "a1" and redirectUri "r" the query becomes
            // client_id=a1&redirect_uri=r&state=STATE, with no URL encoding applied.
            url = url.replace("appid", appId).replace("=redirect_uri", "=" + redirectUri);
            log.debug("【对接易班轻应用】请求授权地址url={}", url);
            response.sendRedirect(url);
            // The return is needed because sendRedirect commits the response, and the later code
            // would try to redirect or write again.
            return;
        }

        String result = null;
        if(verifyRequest != null){
            //解密verify_request
            result = AESUtil.decrypt(verifyRequest,appSecret,appId);
        }
        // Defaulting to "false" makes a null decrypt result take the same path as a
        // platform-reported false, sending the user to authentication.
        String visitOauth = "false";
        if(result != null){
            String resultTrim = result.trim();
            // The decrypted text is trimmed so surrounding whitespace does not reach the JSON
            // parser.
            com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(resultTrim);
            visitOauth = jsonObject.getString("visit_oauth");
        }

        // Only the exact string "false" takes this branch; any other value, including JSON text,
        // goes to the token path.
        if("false".equals(visitOauth)){//首次登录获取visit_oauth失败，手动将页面跳转至第一个授权页面
            //将页面重定向至易班认证页面
            String rzurl = "https://oauth.yiban.cn/code/html?client_id=appid&redirect_uri=rerz_url&state=STATE";
            // Here the whole token rerz_url is replaced, which is safe because the parameter
            // itself is named redirect_uri.
            rzurl = rzurl.replace("appid", appId).replace("rerz_url", rerzUrl);
            log.debug("【对接易班轻应用】请求认证地址url={}", rzurl);
            response.sendRedirect(rzurl);
        }else{//首次登录获取visit_oauth成功
            //获取access_token
            com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(visitOauth);
            String accessToken = jsonObject.getString("access_token");
            //调用verify_me接口获取用户信息，url为接口地址
            String url = "https://openapi.yiban.cn/user/verify_me?access_token="+accessToken;
            //进行接口调用值,返回所需信息
            String resultUser = HttpUtil.getData2(url);
            log.debug("【对接易班轻应用】打印获取到的用户信息={}", resultUser);
            //解析resultUser
            jsonObject = JSON.parseObject(resultUser);
            // The status field chooses between redirecting the user and echoing the raw verify_me
            // body.
            String status = jsonObject.getString("status");
            //status标记接口调用成功与否，“success”标识正常
            if("success".equals(status)){
                //用户信息
                String userInfo = jsonObject.getString("info");
                com.alibaba.fastjson.JSONObject jsonObject1 = JSON.parseObject(userInfo);
                String employId = jsonObject1.getString("yb_employid");
                String studentId = jsonObject1.getString("yb_studentid");
                // The employee id wins; a blank yb_employid falls back to yb_studentid, so
                // employid "" with studentid "2021001" gives username "2021001".
                String username = StrUtil.isBlank(employId) ? studentId : employId;

                TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(username);
                // A blank token ends the request with an exception instead of a redirect.
                if (StrUtil.isBlank(tokenInfo.getToken())) {
                    throw new Exception(String.format("用户%s在本系统中不存在", username));
                }
                String token = tokenInfo.getToken();
                // The separator keeps the existing query intact: "/app" becomes
                // "/app?service=S&auth=T", while "/app?x=1" becomes "/app?x=1&service=S&auth=T".
                String separator = targetUrl.contains("?") ? "&" : "?";
                String redirectUrl = StrUtil.format("{}{}service={}&auth={}", targetUrl, separator, serviceCode, token);

                if(StrUtil.hasBlank(accessToken)) {
                    log.info(String.format("用户%s获取授权码accessToken失败，跳转登录页", username));
                }
                log.info("转发的Url========="+targetUrl);
                response.sendRedirect(redirectUrl);

            }else{
                // On a non-success status the platform's body is returned as UTF-8 plain text, so
                // the caller sees its message.
                response.setContentType("text/plain; charset=utf-8");
                PrintWriter out = response.getWriter();
                out.print(resultUser);
                out.close();
            }
        }
    }
}
