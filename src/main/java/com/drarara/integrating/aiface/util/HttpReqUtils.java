/*
 * Posts to the face platform either as a URL-encoded form built from a JSON object or as a
 * multipart body. Both public methods end in execute, which copies every entry of the headers JSON
 * onto the request and opens a fresh default client for each call. It reads the body as UTF-8 and
 * returns null on any failure after logging the URL.
 */
package com.drarara.integrating.aiface.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 人脸平台 HTTP 调用：表单或 multipart 提交，请求头逐项带上；失败时返回 null
 */
public class HttpReqUtils {

    private static final Logger log = LoggerFactory.getLogger(HttpReqUtils.class);

    /**
     * application/x-www-form-urlencoded 提交
     */
    public static String HttpPostForm(String url, JSONObject params, JSONObject headers) {
        List<NameValuePair> pairs = new ArrayList<>();
        // Each key becomes one form field holding its getString value, and the entity below
        // encodes all fields as UTF-8.
        for (Object key : params.keySet()) {
            pairs.add(new BasicNameValuePair(key.toString(), params.getString(key.toString())));
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
        return execute(post, headers);
    }

    /**
     * multipart/form-data 提交
     */
    public static String httpPostForm(String url, MultipartEntityBuilder builder, JSONObject headers) {
        HttpPost post = new HttpPost(url);
        post.setEntity(builder.build());
        return execute(post, headers);
    }

    /**
     * Headers are set after the entity, and setHeader replaces any earlier header with the same
     * name. Try-with-resources closes both the response and the client on every path.
     */
    private static String execute(HttpPost post, JSONObject headers) {
        for (Object key : headers.keySet()) {
            post.setHeader(key.toString(), headers.getString(key.toString()));
        }
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(post)) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.error("请求人脸平台失败: {}", post.getURI(), e);
            return null;
        }
    }
}
