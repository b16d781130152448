/*
 * Requests a WeChat JS-SDK signature through a gateway whose domain, app id, app name and private
 * key come from system parameters. An access token derived from the app name and private key with
 * sign type MD5 is put into a fixed URL template. That URL is fetched with an HTTP GET, and the
 * response is printed. Any failure is rethrown as IllegalStateException.
 */
package com.drarara.integrating.sso.sudicase.service.impl;

import cn.hutool.http.HttpUtil;

import com.drarara.integrating.sso.sudicase.service.ISudiFileService;
import com.drarara.integrating.sso.sudicase.utils.WeiXinUtil;

import me.chanjar.weixin.common.bean.WxJsapiSignature;

import org.springblade.system.cache.SysCache;
import org.springframework.stereotype.Service;

@Service
public class SudiServiceImpl implements ISudiFileService {

    @Override
    public WxJsapiSignature queryWxJsapiSignature() {

        WxJsapiSignature nature = new WxJsapiSignature();

        try {
            //获取相关信息

            String appId = SysCache.getParamByKey("SUDI_WEIXIN_APPID");
            String appName = SysCache.getParamByKey("SUDI_WEIXIN_APPNAME");
            String privateKey = SysCache.getParamByKey("SUDI_WEIXIN_PRIVATEKEY");
            String domain = SysCache.getParamByKey("SUDI_WEIXIN_DOMAIN");

            System.out.println("appId==========" + appId);
            System.out.println("appName==========" + appName);
            System.out.println("domain==========" + domain);

            String signType = "MD5";
            // WeiXinUtil derives the token from the app name, the private key and the sign type.
            String access_token = WeiXinUtil.encryptSecureToken(appName, privateKey, signType);
            System.out.println("access_token==========" + access_token);

            String jssdkJsStr = "http://Domain/_weixinApi/ordinary/jssdk?appid=APPID&access_token=ACCESS_TOKEN";
            String jssdkJs = jssdkJsStr.replace("Domain",domain)
                    .replace("appid=APPID","appid="+appId)
                    .replace("access_token=ACCESS_TOKEN","access_token="+access_token)
                    ;
            System.out.println("jssdkJs==========" + jssdkJs);
            // Returns the response body as a string.
            String result = HttpUtil.get(jssdkJs);

            System.out.println("result==========" + result);
        } catch (Exception e) {
            System.out.println("获取签名错误==========" + e.toString());
            // Keeps the original exception as the cause.
            throw new IllegalStateException("获取签名错误", e);
        }

        return nature;
    }

    /**
     * Repeats the same token, URL and GET steps with fixed values, printing the URL and the
     * response.
     */
    public static void main(String[] arg){
        String appId = "YOUR_WEIXIN_APPID";
        String appName = "YOUR_APP_NAME";
        String privateKey = "YOUR_PRIVATE_KEY";
        String domain = "weixin.example";
        String signType = "MD5";
        String access_token = WeiXinUtil.encryptSecureToken(appName, privateKey, signType);

        String jssdkJsStr = "http://Domain/_weixinApi/ordinary/jssdk?appid=APPID&access_token=ACCESS_TOKEN";
        String jssdkJs = jssdkJsStr.replace("Domain",domain)
                .replace("appid=APPID","appid="+appId)
                .replace("access_token=ACCESS_TOKEN","access_token="+access_token)
                ;

        System.out.println("url==========" + jssdkJs);
        String result = HttpUtil.get(jssdkJs);
        System.out.println("result==========" + result);

    }
}
