/*
 * Handles the callback from a campus app's OAuth sign-in and forwards the user into the dormitory
 * app. It reads the "sxsf" third-party config and takes the authorization code from the request
 * parameter that config names. It then gets an access token, exchanges code and token for the
 * user's number, and maps that number to a local login token. Finally it redirects to the
 * configured dormitory URL with the token appended. Each step needs the one before; when one
 * fails, the handler redirects to the error page under APP_ADDR with a URL-encoded title and
 * message and returns at once.
 */
package com.drarara.integrating.oauth.sxsfoauth;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;
import com.drarara.thirdpart.utils.SxsfGetTokenUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.secure.TokenInfo;
import org.springblade.system.cache.SysCache;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Oauth认证授权
 */
@RestController
@RequestMapping("/v1/openApi/oauth/sxsfapp")
@RefreshScope
@Api(value = "示例高校Oauth认证授权", tags = "示例高校Oauth认证授权")
public class SxsfOauthController   {
        private static final Logger log = LoggerFactory.getLogger(SxsfOauthController.class);
        private static final String CONFIG_DORM_APP_URL ="dorm_app_url"; //跳转的url
        private static final String CONFIG_APP_ID ="appid"; //APPID
        private static final String CONFIG_APPSECRET ="appsecret"; //APP密钥
        private static final String CONFIG_REQ_KEY ="req_key"; //回调key
        private static final String CONFIG_REQ_OTHER ="req_other"; //额外回调key 可能没有
        /**
         * StrUtil.format fills the two {} placeholders in order, first the code, then the access
         * token.
         */
        private static final String USERBYCODEURL="https://mp.campus.example/uc/api/oauth/user-by-code?code={}&access_token={}"; //换取用户信息请求

        @RequestMapping(value ="/redirect",method = {RequestMethod.GET,RequestMethod.POST})
        @ApiLog("示例高校APP对接")
        @ApiOperationSupport(order = 1)
        @ApiOperation(value = "示例高校APP对接", notes = "示例高校APP对接")
        public void redirect(HttpServletRequest request, HttpServletResponse response) throws IOException {
                //获取系统部署地址
                    String appAddr=SysCache.getParamByKey("APP_ADDR");
               //获取第三方服务APP配置
                    JSONObject sxsfConfig = ConfigNewUtils.getJsonObjectByCode("sxsf");
                    // A null config stops the flow before any of its fields are read.
                    if(sxsfConfig==null){
                        //重定向到授权错误提示页
                        String path = StrUtil.format("pages/general/login/error?title={}&text={}",
                                URLEncoder.encode("提示信息","UTF-8"),
                                URLEncoder.encode("请检查第三方配置示例高校APP配置是否开启！","UTF-8"));
                        // The error path is appended with no separator, so APP_ADDR must end with
                        // a slash for the page to resolve.
                        response.sendRedirect(appAddr+path);
                        return;
                    }
                    //获取宿舍跳转的url地址
                        String dormAppUrl=sxsfConfig.getStr(CONFIG_DORM_APP_URL);
                     //获取回调key
                       String   reqKey=sxsfConfig.getStr(CONFIG_REQ_KEY);
                       //获取额外回调key
                        String requOtherKey=sxsfConfig.getStr(CONFIG_REQ_OTHER);
                     //获取appid
                        String appid=sxsfConfig.getStr(CONFIG_APP_ID);
                        //获取appsecret
                        String appsecret=sxsfConfig.getStr(CONFIG_APPSECRET);
                     log.info("示例高校APP配置: dormAppUrl={},reqKey={},requOtherVal={},appid={},appsecret={}",dormAppUrl,reqKey,requOtherKey,appid,StrUtil.isBlank(appsecret) ? appsecret : "******");
                     // Only the dormitory URL and the code parameter's name are required here; the
                     // extra key, appid and appsecret are not checked.
                     if(StrUtil.hasBlank(dormAppUrl,reqKey)){
                        //重定向到授权错误提示页
                        String path = StrUtil.format("pages/general/login/error?title={}&text={}",
                                URLEncoder.encode("提示信息","UTF-8"),
                                URLEncoder.encode("请检查第三方服务示例高校APP配置内容是否正确！","UTF-8"));
                        response.sendRedirect(appAddr+path);
                        return;
                    }
                    //从请求从获取code值
                    String reqKeyVal=request.getParameter(reqKey);
                    //获取额外参数
                    String requOtherKeyVal=request.getParameter(requOtherKey);
                    log.info("示例高校APP回调：reqKeyVal={},requOtherKeyVal={}",reqKeyVal,requOtherKeyVal);
                    // With one argument hasBlank acts as isBlank, so a missing or whitespace-only
                    // code is rejected.
                    if(StrUtil.hasBlank(reqKeyVal)) {
                        //重定向到授权错误提示页
                        String path = StrUtil.format("pages/general/login/error?title={}&text={}",
                                URLEncoder.encode("提示信息","UTF-8"),
                                URLEncoder.encode("未获取到示例高校APP回调参数！","UTF-8"));
                        response.sendRedirect(appAddr+path);
                        return;
                    }
                //获取access_token
                String token= SxsfGetTokenUtils.getAccessToken();
                //判断token  如果获取不到，重定向到错误页面
                if(StrUtil.isBlank(token)){
                            //获取access_token 失败
                            //重定向到授权错误提示页
                            String path = StrUtil.format("pages/general/login/error?title={}&text={}",
                                    URLEncoder.encode("提示信息","UTF-8"),
                                    URLEncoder.encode("获取到示例高校APP token失败！","UTF-8"));

                            log.error("获取示例高校APP access_token失败");
                            response.sendRedirect(appAddr+path);
                            return;
                }

                String userByCodeUrl=StrUtil.format(USERBYCODEURL,reqKeyVal,token);
                // The logged copy replaces the token with asterisks so it stays out of the logs.
                log.info("获取示例高校APP 换取用户信息请求：{}",StrUtil.format(USERBYCODEURL,reqKeyVal,"******"));
                String number=getUserInfo(userByCodeUrl);
                // getUserInfo returns null on every failure, so this one check covers HTTP, parse
                // and missing-field errors alike.
                if(StrUtil.isBlank(number)){
                    //重定向到授权错误提示页
                    String path = StrUtil.format("pages/general/login/error?title={}&text={}",
                            URLEncoder.encode("提示信息","UTF-8"),
                            URLEncoder.encode("获取到示例高校APP 用户信息失败","UTF-8"));

                    log.error("获取到示例高校APP 用户信息失败");
                    response.sendRedirect(appAddr+path);
                    return;
                }

                TokenInfo tokenInfo = GetSysUserAcessToken.getTokenInfo(number);
                // The campus number is looked up as a local account; a blank token means no match,
                // and the message names that number.
                if(StrUtil.isBlank(tokenInfo.getToken())){
                    //重定向到授权错误提示页
                    String path = StrUtil.format("pages/general/login/error?title={}&text={}",
                            URLEncoder.encode("提示信息","UTF-8"),
                            URLEncoder.encode(String.format("用户%s在本系统中不存在",number),"UTF-8"));
                    response.sendRedirect(appAddr+path);
                    return;
                }


                log.info("第三方配置跳转地址======"+dormAppUrl);
                 String url=dormAppUrl;

                     // The token is concatenated directly, so dorm_app_url must end where the
                     // token belongs, e.g. a base ending in "token=" plus "abc" gives one ending
                     // in "token=abc".
                     url=url.concat(tokenInfo.getToken());



                     log.info("要跳转的URl======"+dormAppUrl+"******");
                     response.sendRedirect(url);


        }


    /**
     * 获取APP用户信息
     * @param userByCodeUrl URL
     */
        private String getUserInfo(String userByCodeUrl) {
                // Sends a GET to the user-by-code URL and reads the body as JSON. Success needs
                // field e equal to 0, and the number is read from d.role.number, e.g.
                // {"e":0,"d":{"role":{"number":"2020001"}}} yields "2020001".
                String userInfoJson =HttpUtil.get(userByCodeUrl);
                log.info("获取示例高校APP 换取用户信息请求结果：{}",userInfoJson);
                if(StrUtil.isNotBlank(userInfoJson)){
                    try {
                        JSONObject jsonObject= JSONUtil.parseObj(userInfoJson);
                        if(Integer.valueOf(0).equals(jsonObject.getInt("e"))){
                            JSONObject userInfo=jsonObject.getJSONObject("d");
                            // A missing d or role object makes the method fall through to null
                            // rather than throw.
                            JSONObject role = userInfo == null ? null : userInfo.getJSONObject("role");
                            if (role != null) {
                                return role.getStr("number");
                            }
                        }
                    } catch (RuntimeException e) {
                        // Parse errors are logged and swallowed so the caller gets null and
                        // redirects to the error page.
                        log.error("解析换取用户信息请求结果异常", e);
                    }
                }

                    log.error("获取示例高校APP 换取用户信息请求结果失败：{}",userInfoJson);
                 return null;
        }








}
