/*
 * Handles a GET request carrying a Token parameter and turns it into a redirect that carries this
 * system's own token. It reads the "smartCampus" configuration and form-posts the client
 * credentials to get an access_token. It then posts that access_token together with the incoming
 * Token to the check endpoint to learn the account. Finally it looks up the local token for that
 * account and redirects to the configured redirect_url. Each remote step must return err_code "0"
 * before the next one runs, and any failure throws instead of redirecting.
 */
package com.drarara.integrating.ysxx.controller;

import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.GetSysUserAcessToken;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.redis.cache.BladeRedis;
import org.springblade.core.secure.TokenInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@AllArgsConstructor
@RequestMapping("/v1/openApi/ysxx/smartCampus")
@Api(value = "上海语素信息-智慧校园平台", tags = "上海语素信息-智慧校园平台")
public class SmartCampusController {
    private static final Logger log = LoggerFactory.getLogger(SmartCampusController.class);

    @Autowired
    private BladeRedis redisCache;

    public static final String accessTokenUrl="/oauth2/Mana/Token";

    public static final String checkTokenUrl="/oauth2/Mana/Check";

    /**
     * 与智慧校园平台对接(回调地址)
     * @param request
     * @param response
     */
    @GetMapping("/redirect")
    @ApiLog("上海语素信息-智慧校园平台对接(回调地址)")
    @ApiOperationSupport(order = 1)
    @ApiOperation(value = "上海语素信息-智慧校园平台(回调地址)", notes = "上海语素信息-智慧校园平台(回调地址)")
    public void redirect(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // A missing configuration fails here, before any remote call is made.
        JSONObject ysxx =ConfigNewUtils.getJsonObjectByCode("smartCampus");
        if (ysxx == null) {
            throw new Exception("请检查第三方配置是否开启");
        }
        //回调地址
        String redirectUrl =ysxx.getStr("redirect_url");
        //请求smartCampus地址
        String smartCampusUrl =ysxx.getStr("smart_campus_url");
        String clientId=ysxx.getStr("client_id");
        String clientSecret=ysxx.getStr("client_secret");

        // All four settings must be present; hasBlank treats null, empty and whitespace-only
        // values as blank.
        if(StrUtil.hasBlank(redirectUrl,smartCampusUrl,clientId,clientSecret)){
            throw new Exception("请检查第三方配置的参数配置是否正确");
        }
        //获取回调参数token的值
        String tokenStr  =request.getParameter("Token");
        log.info("Token={}",tokenStr);

        if(StrUtil.isBlank(tokenStr)){
            throw new Exception("未获取到智慧校园平台回调参数Token！");
        }


        //调用智慧校园地址获取access_token
        //请求进行post请求
        Map form = new HashMap<>();
        form.put("client_id",clientId);
        form.put("client_secret",clientSecret);
        // Only the client credentials are sent in this first call; the incoming Token is not used
        // until the check call.
        String tokenResult=HttpUtil.post(smartCampusUrl+accessTokenUrl,form);

        JSONObject tokenJson=JSONUtil.parseObj(tokenResult);
        log.info("获取access_token,返回的err_code={}",tokenJson.getStr("err_code"));

        // Only err_code "0" counts as success. Any other value, including an absent one, throws
        // with the full response text in the message.
        if(tokenJson==null || !"0".equals(tokenJson.getStr("err_code"))){
            throw new Exception("获取access_token信息出错，错误信息：" + tokenJson.toString());
        }
        String accessToken=tokenJson.getStr("access_token");
        // hide masks from index 4 to the end, so only the first four characters of the access
        // token reach the log.
        log.info("access_tokenn={}",StrUtil.hide(accessToken, 4, StrUtil.length(accessToken)));

        //拿到access_token之后,校验token并获取用户账号
        Map checkForm = new HashMap<>();
        checkForm.put("access_token",accessToken);
        checkForm.put("token",tokenStr);
        // The second call needs both tokens: the freshly issued access_token and the Token
        // received on the redirect.
        String checkResult =HttpUtil.post(smartCampusUrl+checkTokenUrl,checkForm);

        JSONObject checkJson =JSONUtil.parseObj(checkResult);
        log.info("检查token,返回的的json={}",checkJson);

        if(checkJson==null || !"0".equals(checkJson.getStr("err_code"))){
            throw  new  Exception("检查token信息出错，错误信息：" + checkJson.toString() );
        }
        //拿到当前登录的用户的账号登信息
        String account =checkJson.getStr("account");
        log.info("account={}",account);

        //将认证信息存入到redis
        String security = "security" + UUID.randomUUID().toString().replaceAll("-", "") + RandomUtil.randomNumber();
        //保存到redis等于用户登录redis,有效时间1分钟
        redisCache.setEx(security, account, 1L * 60);

        //是否能够获取到用户的信息，获取系统用户的token
        TokenInfo tokenInfo =GetSysUserAcessToken.getTokenInfo(account);
        // An account with no token in this system ends the flow with an exception instead of a
        // redirect.
        if(StrUtil.isBlank(tokenInfo.getToken())){
            throw new Exception("用户" + account + "在本系统中不存在");
        }
        String token=tokenInfo.getToken();


        //拿到第三方的回调地址
        log.info("第三方配置跳转地址======" + redirectUrl);
        String url = redirectUrl;

        url=url.concat(token);
        // Masking starts at the length of redirect_url, so only the configured base is logged and
        // the appended token is hidden.
        log.info("要跳转的URl======" + StrUtil.hide(url, StrUtil.length(redirectUrl), StrUtil.length(url)));

        response.sendRedirect(url);
    }

    /**
     * Manual entry point that runs only the access-token request and prints the raw response. It
     * uses no Spring context and no Redis.
     */
    public static void main(String[] args) throws Exception {
        String url ="http://smart-campus.example";


        Map form = new HashMap<>();
        form.put("client_id","YOUR_CLIENT_ID");
        form.put("client_secret","YOUR_CLIENT_SECRET");
        String tokenResult=HttpUtil.post(url+accessTokenUrl,form);
        System.out.println(tokenResult);

        JSONObject tokenJson=JSONUtil.parseObj(tokenResult);
        log.info("获取access_token,返回的的json={}",tokenJson);

        if(tokenJson==null || !"0".equals(tokenJson.getStr("err_code"))){
            throw new Exception("获取access_token信息出错，错误信息：" + tokenJson.toString());
        }
        String accessToken=tokenJson.getStr("access_token");
        log.info("access_tokenn={}",accessToken);
    }
}
