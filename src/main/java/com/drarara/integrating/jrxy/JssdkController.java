/*
 * Supplies what a web page needs to sign JS-SDK calls. The config endpoint normalises the page URL
 * and gets a client access token with the "jrxy" credentials. It exchanges that token for a JS API
 * ticket, then signs the URL with a fresh UUID nonce and timestamp through SignUtil. Each request
 * fetches a new token and ticket over HTTP, and nothing is cached between calls.
 */
package com.drarara.integrating.jrxy;

import cn.hutool.json.JSONObject;

import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.drarara.integrating.jrxy.utils.SignUtil;
import com.drarara.thirdpart.utils.ConfigNewUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.log.annotation.ApiLog;
import org.springblade.core.tool.api.R;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * @Description: 今日校园jssdk
 */
@RefreshScope
@RestController
@RequestMapping("/v1/openApi/todayCampus")
@Api(value = "今日校园", tags = "今日校园对接api")
public class JssdkController {
    private static final Logger log = LoggerFactory.getLogger(JssdkController.class);

    /**
     * 获取签名和其它JSAPI鉴权需要的信息
     */
    @ApiLog("钉钉 获取签名和其它JSAPI鉴权需要的信息")
    @GetMapping("/jssdk/config")
    @ApiOperationSupport(order = 1)
    @ApiOperation(value = "钉钉 获取签名和其它JSAPI鉴权需要的信息", notes = "")
    public R config(String url) throws Exception {
        // A null or empty page URL is rejected before any configuration is read or any remote call
        // is made.
        if(url == null || url.isEmpty()){
            throw new RuntimeException("页面地址不能为空");
        } else {
            try {
                // If decoding fails, the error is swallowed and the undecoded value is signed
                // instead.
                url = URLDecoder.decode(url, "UTF-8");
            }catch (Exception ignored){}

            // Only the part before the first "#" is signed; for example, "p?a=1#top" becomes
            // "p?a=1".
            if(url.contains("#")){
                url = url.split("#")[0];
            }
            JSONObject jsonObjectByCode = ConfigNewUtils.getJsonObjectByCode("jrxy");

            // A null configuration stops the request here, before the token and ticket calls.
            if(jsonObjectByCode == null){
                throw  new Exception("请检查第三方配置--今日校园- 是否开启");
            }
            String clientId = jsonObjectByCode.getStr("client_id");
            String token = getToken();
            String jsapiTicket = getJsapiTicket(token);
            String noncestr = UUID.randomUUID().toString();
            // Whole seconds since the epoch: 1234567 ms gives "1234".
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            String signature = SignUtil.getJsApiSingnature(url, noncestr, timestamp, jsapiTicket );
            Map<String, String> res = new HashMap<>();
            res.put("signature", signature);
            res.put("noncestr", noncestr);
            res.put("timestamp", timestamp);
            res.put("client_id", clientId);
            return R.data(res);
        }
    }

    /**
     * A missing errcode or "0" counts as success and returns the ticket; any other code throws
     * with the reply's errmsg.
     */
    private String getJsapiTicket(String token){
        String getTicketUrl  = "https://api.campushoy.com/client/get_jsapi_ticket?client_access_token=" + token;
        RestTemplate restTemplate = new RestTemplate();
        JsapiTicketRes jsapiTicketRes = restTemplate.getForObject(getTicketUrl, JsapiTicketRes.class);
        if(jsapiTicketRes.getErrcode() == null || jsapiTicketRes.getErrcode().equals("0")){
            return jsapiTicketRes.getTicket();
        } else {
            throw new RuntimeException(jsapiTicketRes.getErrmsg());
        }
    }

    /**
     * Reads client_id and client_secret from the "jrxy" configuration again and sends them as
     * query parameters. encode() percent-encodes them before the URI is built. A missing or empty
     * token in the reply throws with its errmsg.
     */
    private String getToken() throws Exception {
        UriComponentsBuilder uriComponentsBuilder;
        URI uri;
        Map<String, String> tokenParam = new HashMap<>();
        JSONObject jsonObjectByCode = ConfigNewUtils.getJsonObjectByCode("jrxy");

        if(jsonObjectByCode == null){
            throw  new Exception("请检查第三方配置--今日校园- 是否开启");
        }

        String clientId = jsonObjectByCode.getStr("client_id");
        String clientSecret = jsonObjectByCode.getStr("client_secret");
        tokenParam.put("client_id", clientId);
        tokenParam.put("client_secret", clientSecret);

        String url = "https://api.campushoy.com/client/gettoken";
        uriComponentsBuilder = UriComponentsBuilder.fromUriString(url);
        for (Map.Entry<String, String> entry : tokenParam.entrySet()) {
            uriComponentsBuilder.queryParam(entry.getKey(), entry.getValue());
        }
        uri = uriComponentsBuilder.build().encode().toUri();

        RestTemplate restTemplate = new RestTemplate();
        ClientTokenRes oauthTokenRes = restTemplate.getForObject(uri, ClientTokenRes.class);
        String token = oauthTokenRes.getClient_access_token();
        if(token == null || token.isEmpty()){
            throw new RuntimeException(oauthTokenRes.getErrmsg());
        }
        return token;
    }
}
