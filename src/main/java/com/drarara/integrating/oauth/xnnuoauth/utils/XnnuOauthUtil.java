/*
 * Posts a form-encoded token request with the caller's Authorization header. It returns the parsed
 * JSON only when the reply's code field is "0". Each call creates and closes its own HTTP client.
 * Any failure is logged and yields null, so callers need only a null check.
 */
package com.drarara.integrating.oauth.xnnuoauth.utils;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

@Slf4j
public class XnnuOauthUtil {

    /**
     * 获取token
     *
     * @param url 获取token地址
     * @param params 表单参数
     * @param authorization Authorization请求头
     * @return 返回结果，失败时为null
     */
    public static JSONObject getXnnuOAuthToken(String url,Map<String, String> params,String authorization) {

	    log.info("获取token url = " + url);
        log.info("获取token jsonData = " + params);
        // 创建默认的httpClient实例.
        CloseableHttpClient httpClient = HttpClients.createDefault();

        // 创建httppost
        HttpPost httpPost = new HttpPost(url);

        // 创建参数队列
        List<NameValuePair> formParams = new ArrayList<NameValuePair>();

        // A null or empty map sends an empty form body.
        if (params != null && params.size() > 0) {

            for (String key : params.keySet()) {

                formParams.add(new BasicNameValuePair(key, params.get(key)));
            }
        }
        try {
           
            // UTF-8 is used for the form body here and again when reading the reply.
            UrlEncodedFormEntity uefEntity = new UrlEncodedFormEntity(formParams, "UTF-8");

            httpPost.setEntity(uefEntity);
            
            httpPost.setHeader("Authorization", authorization);

            CloseableHttpResponse response = httpClient.execute(httpPost);
	        HttpEntity entity = response.getEntity();

            //返回结果
            String result = EntityUtils.toString(entity, "UTF-8");
            log.info("获取token返回结果:" + result );
	        // A reply that is not a JSON object makes parseObj throw, and the catch below turns
	        // that into null.
	        JSONObject jsonObject = JSONUtil.parseObj(result);
	        // code is read as a string, so a numeric 0 and the text "0" both pass; any other
	        // value, or a missing code, returns null.
	        if (!"0".equals(jsonObject.getStr("code"))) {
		        log.error("获取token错误信息：{}",jsonObject);
		        return null;
	        }
            return jsonObject;
        } catch (Exception e) {
        	log.error("接口调用出错。错误信息={}",e.toString());
            e.printStackTrace();
        } finally {
            // Errors on close are ignored so they cannot replace the result already chosen.
            try {
                httpClient.close();
            } catch (Exception e) {
            }
        }
        // Reached only after an exception has been caught.
        return null;
    }

}
