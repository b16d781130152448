/*
 * Signs a user in to the mobile H5 app through an external campus OAuth2 service. authorize sends
 * the browser to the provider's authorize page with the configured client id and an encoded
 * redirect URI. The provider then calls redirectUrl with a code, which getToken trades for an
 * access token. That token fetches the user's campus_id, which PoaUtils exchanges for a POA
 * idToken using the injected poa.* settings. The browser is then redirected to the APP_ADDR mobile
 * page carrying that idToken; the client id, secret and redirect URI come from the jrxy config on
 * each request.
 */
package com.drarara.integrating.jrxy;

import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.crypto.digest.MD5;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;

import com.drarara.integrating.jrxy.utils.CampusConstant;
import com.drarara.thirdpart.utils.ConfigNewUtils;
import com.drarara.thirdpart.utils.PoaUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.system.cache.SysCache;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * 今日校园api
 */

@RefreshScope
@RestController
@RequestMapping("/v1/openApi/todayCampus")
@Api(value = "今日校园", tags = "今日校园对接api")
public class TodayCampusController {

    private static final Logger log = LoggerFactory.getLogger(TodayCampusController.class);

    /**
     * poa添加用户等api调用的id(client)
     */
    @Value("${poa.client.id}")
    private String poaClientId;

    /**
     * poa添加用户等api调用的s(client秘钥)
     */
    @Value("${poa.client.secret}")
    private String poaClientSecret;

    /**
     * poa添加用户等api调用的client_scopes
     */
    @Value("${poa.client.scopes}")
    private String poaClientScopes;

    /**
     * poa服务器地址
     */
    @Value("${poa.server.url}")
    private String poaServerUrl;


    /**
     * First step of the OAuth2 code flow: only builds and sends the redirect.
     */
    @ApiOperation(value = "今日校园-学工移动H5入口地址", notes = "今日校园-学工移动H5入口地址")
    @GetMapping("/authorize")
    public void authorize(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The provider hands state back to the callback unchanged; a fixed fallback is used when
        // the caller sends none.
        String state = request.getParameter("state");
        if (state == null || state.isEmpty()) {
            state = "215ULS1u7caFpLqGeUoq";
        }
        String url = CampusConstant.GET_AUTHORIZE_URL;
        log.info("url = " + url);
        // A null result is treated as the integration not being enabled.
        JSONObject jsonObjectByCode = ConfigNewUtils.getJsonObjectByCode("jrxy");   //今日校园
        if (jsonObjectByCode == null) {
            throw new Exception("请检查第三方配置--今日校园- 是否开启");
        }
        String redirectUri = jsonObjectByCode.getStr("redirect_uri");   //回调地址
        String clientId = jsonObjectByCode.getStr("client_id");     //终端id

        if (StrUtil.hasBlank(redirectUri, clientId)) {
            throw new Exception("请检查第三方配置--今日校园- client_id,和redirect_uri 参数不能为空");
        }
        log.info("redirectUri = " + redirectUri);
        log.info("clientId = " + clientId);

        // Encoded because the redirect URI is itself a query value; a raw "&" or "?" in it would
        // split it into separate parameters.
        redirectUri = URLUtil.encode(redirectUri);  //进行url编码


        // Parameters are joined by hand, so clientId and state are sent as given; only redirectUri
        // was encoded.
        String oauthUrl = "https://api.campushoy.com/connect/oauth2/authorize?response_type=code&client_id="
                + clientId + "&redirect_uri=" + redirectUri + "&state=" + state;
        log.info("oauthUrl = " + oauthUrl);
        response.sendRedirect(oauthUrl);
    }

    /**
     * Callback leg: the order is code, then access token, then user info, then POA idToken, then
     * redirect, and each step needs the previous result.
     */
    @ApiOperation(value = "今日校园-回调地址", notes = "今日校园-回调地址")
    @GetMapping("/redirectUrl")
    public void redirectUrl(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String code = request.getParameter("code");
        String state = request.getParameter("state");
        log.info("code={},state={}", code, state);
        //获取终端id和秘钥以及回调地址
        JSONObject jsonObjectByCode = ConfigNewUtils.getJsonObjectByCode("jrxy");   //今日校园
        if (jsonObjectByCode == null) {
            throw new Exception("请检查第三方配置--今日校园- 是否开启");
        }
        String clientId = jsonObjectByCode.getStr("client_id");
        String clientSecret = jsonObjectByCode.getStr("client_secret");
        String redirectUri = jsonObjectByCode.getStr("redirect_uri");   //回调地址

        // getToken throws when no access token comes back, which stops the callback before any
        // user lookup.
        String accessToken = getToken(clientId, clientSecret, code, redirectUri);   //通过授权code和秘钥，终端id获取accessToken信息
        log.info("accessToken获取成功");
        //获取用户信息
        HashMap<String, String> userInfoParam = new HashMap<String, String>(1);
        userInfoParam.put("access_token", accessToken);

        // The trailing "?" leaves an empty query; queryParam fills it, and encode()
        // percent-encodes the token value.
        String url = "https://api.campushoy.com/user/campus/get_user_info?";
        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(url);
        for (Map.Entry<String, String> entry : userInfoParam.entrySet()) {
            uriComponentsBuilder.queryParam(entry.getKey(), entry.getValue());
        }
        URI uri = uriComponentsBuilder.build().encode().toUri();
        RestTemplate restTemplate = new RestTemplate();
        // The JSON body is read into a plain map, and campus_id from it is used as the account.
        HashMap<String, String> userinfo = restTemplate.getForObject(uri, HashMap.class);
        // Every key and value of the user info is printed to standard output.
        for (String key : userinfo.keySet()) {
            System.out.println("key = " + key);
            System.out.println("value = " + userinfo.get(key));
        }
        //拿到用户的账号,获取token
        String account = userinfo.get("campus_id");

        //通过poa获取该用户的idToken
        JSONObject idTokenJson = PoaUtils.getPoaIdToken(account, poaServerUrl, poaClientId, poaClientSecret, poaClientScopes);
        // A null result and a missing idToken both end with the same message.
        if (idTokenJson == null) {
            throw new Exception("获取POA id token失败，请联系管理员");
        }
        // The idToken sits under the data object of the POA response.
        JSONObject idTokenData = idTokenJson.getJSONObject("data");
        String idToken = idTokenData.getStr("idToken");
        if (idToken == null || idToken.isEmpty()) {
            throw new Exception("获取POA id token失败，请联系管理员");
        }

        // APP_ADDR is the same mobile base address the CAS app login uses.
        String app_addr = SysCache.getParamByKey("APP_ADDR");  //APP_ADDR--业务参数设置-移动端地址，参数不能为空
        if (app_addr == null || app_addr.isEmpty()) {
            throw new Exception("业务参数设置-移动端地址，参数不能为空");
        }
        // Keeps only the text before the first "#", so "h5/index.html#/x" becomes "h5/index.html",
        // and the home route is added back after the token.
        app_addr = app_addr.substring(0, app_addr.indexOf("#"));
        //跳转到h5移动页
        String appUrl = app_addr + "?token=" + idToken + "/#/pages/general/home/home";
        log.info("appUrl = " + appUrl);
        response.sendRedirect(appUrl);
    }


    /**
     * 获取accessToken信息
     *
     * @param clientId
     * @param clientSecret
     * @param code
     * @param redirect_uri
     */
    private String getToken(String clientId, String clientSecret, String code, String redirect_uri) {
        // All five values travel in the query string of the GET sent below; code is the value the
        // provider passed to the callback.
        HashMap<String, String> tokenParam = new HashMap<String, String>(5);
        tokenParam.put("grant_type", "authorization_code");
        tokenParam.put("client_id", clientId);
        tokenParam.put("client_secret", clientSecret);
        tokenParam.put("code", code); //code是上一步redirect跳转时传递过来的
        tokenParam.put("redirect_uri", redirect_uri);

        String url = CampusConstant.POST_TOKEN_URL + "?";
        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(url);
        for (Map.Entry<String, String> entry : tokenParam.entrySet()) {
            uriComponentsBuilder.queryParam(entry.getKey(), entry.getValue());
        }
        // encode() percent-encodes each value, including the client secret.
        URI uri = uriComponentsBuilder.build().encode().toUri();
        RestTemplate restTemplate = new RestTemplate();
        OauthTokenRes oauthTokenRes = restTemplate.getForObject(uri, OauthTokenRes.class);

        String token = oauthTokenRes.getAccess_token();
        // The provider signals failure with an empty access_token, and its errmsg becomes the
        // exception message.
        if (token == null || token.isEmpty()) {
            throw new RuntimeException(oauthTokenRes.getErrmsg());
        }

        return token;
    }


    /**
     * 发送推送消息
     */
    public void sendMessage(HttpServletRequest request, HttpServletResponse response) {
        String appId = "";
        String accessToken = "";
        String schoolCode = "";
        String userId = "";
        //MD5验证，需要前三个参数
        String sign = MD5.create().digestHex(accessToken + schoolCode + userId);
        String url = "";
        String subject = "";
        String content = "";
        String tagId = "";

        // Receivers are a list of one-entry maps, each holding a userId.
        List<Map<String, String>> list = new ArrayList<>();
        Map<String, String> users = new HashMap<>(2);
        users.put("userId", userId);
        list.add(users);

        Map<String, Object> map = new HashMap<>(14);
        map.put("appId", appId);
        map.put("subject", subject);
        map.put("content", content);
        map.put("sendType", 2);
        map.put("tagId", tagId);
        map.put("sendNow", 1);
        map.put("schoolCode", schoolCode);
        map.put("sign", sign);
        map.put("mobileUrl", url);
        map.put("receivers", list);
        HttpRequest post = HttpUtil.createPost(url);
        post.form();
        post.header("appId", appId);
        post.header("accessToken", accessToken);
        post.contentType("application/json");
        post.charset("UTF-8");
        HttpResponse result = post.execute();
        String resultMsg = result.body();
        log.info("resultMsg={}", resultMsg);
    }
}
