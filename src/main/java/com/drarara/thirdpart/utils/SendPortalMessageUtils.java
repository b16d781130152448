/*
 * Posts to-do messages to a portal and marks them as handled, using an OAuth client-credentials
 * token cached in Redis. Both public methods get the token through getPlatformAccessToken, add it
 * to the URL as the access_token query parameter and post JSON bodies. The sendId returned by
 * sendPortalTodoMessage is the value handlePortalMessage takes to close that to-do. The Redis
 * client sits in a static field set by Spring through setter injection, so the static methods work
 * only after Spring has created the component.
 */
package com.drarara.thirdpart.utils;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.springblade.core.redis.cache.BladeRedis;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 发送消息到门户待办工具类
 */
@Component
public class SendPortalMessageUtils {

	private static BladeRedis bladeRedis;

	/**
	 * An instance setter that fills the static field; Spring calls it while building this bean,
	 * and static calls made before that see a null bladeRedis.
	 */
	@Autowired
	public void setBladeRedis(BladeRedis bladeRedis) {
		SendPortalMessageUtils.bladeRedis = bladeRedis;
	}

	/**
	 * 发送给门户待办消息
	 *
	 * @param portalUrl           请求地址
	 * @param clientId            clientId
	 * @param clientSecret        密钥
	 * @param appId               appId
	 * @param code                消息编码
	 * @param personNo            发送人员
	 * @param urlTitle            url标题
	 * @param messageContent      发送内容
	 * @param url                 url地址
	 * @param sendId              发送id
	 * @return 返回接收到推送所生成的id
	 */
	public static String sendPortalTodoMessage(String portalUrl,String clientId, String clientSecret,
											  String appId, String code, String personNo,
											  String urlTitle,String messageContent, String url, String sendId) {
		try {
			String accessToken = getPlatformAccessToken(portalUrl,clientId, clientSecret);
			// The URL ends with access_token= and the token is appended at the post, so it travels
			// as a query parameter.
			String sendMessageUrl = portalUrl.concat("/api/proxy/message/api/client/send/type/code?access_token=");
			Map<String, Object> postData = new HashMap<>();
			postData.put("appId", appId);
			postData.put("code", code);
			postData.put("messageContent", messageContent);
			postData.put("urlTitle", urlTitle);
			postData.put("url", url);
			postData.put("personNo", personNo);
			// sendType is sent as an empty JSON array.
			postData.put("sendType", new ArrayList<>());
			postData.put("sendId", sendId);

			JSONObject jsonObject = JSONUtil.parseObj(postData);
			// The body is built even when the token lookup failed; only then is the "-1" marker
			// checked, and no request is made.
			if ("-1".equals(accessToken)) {
				return "-1";
			} else {
				String resp = HttpUtil.post(sendMessageUrl + accessToken, jsonObject.toString());
				System.out.println(resp);

				JSONObject jsonObj = JSONUtil.parseObj(resp);
				// A reply without data, or whose data is not an object, throws here, and the catch
				// below turns that into "-1".
				JSONObject data = (JSONObject) jsonObj.get("data");
				return data.getStr("sendId");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "-1";

	}

	/**
	 * 待办消息处理-门户
	 * @param portalUrl     请求地址
	 * @param clientId      clientId
	 * @param clientSecret  密钥
	 * @param appId         appId
	 * @param sendId        通过新增消息返回的sendId
	 * @param personNo      处理人
	 */
	public static void handlePortalMessage(String  portalUrl,String clientId, String clientSecret,
										   String appId,String sendId, String personNo) {
		try {
			String accessToken = getPlatformAccessToken(portalUrl,clientId, clientSecret);

			String handleMessageUrl = portalUrl.concat("/api/proxy/message/api/client/send/system/log/batch/handle?access_token=");
			JSONObject json = new JSONObject();
			json.put("sendId", sendId);
			json.put("appId", appId);
			json.put("personNo", personNo);
			json.put("batch", false);

			// With a "-1" token nothing is sent. The reply is printed but not checked, and
			// exceptions are only printed, so callers get no result either way.
			if (!"-1".equals(accessToken)) {
				String url = handleMessageUrl + accessToken;
				String resp = HttpUtil.post(url, json.toString());
				System.out.println(resp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * 获取门户token
	 *
	 * @param portalUrl           请求地址
	 * @param clientId            clientId
	 * @param clientSecret        密钥
	 * @return accessToken
	 */
	private static String getPlatformAccessToken (String portalUrl,String clientId, String clientSecret){
		String accessTokenUrl = portalUrl.concat("/oauth/token");

		// 从缓存中获取accessToken
		String accessToken = bladeRedis.get("portalMessage:accessToken");
		if (StrUtil.isNotBlank(accessToken)) {
			return accessToken;
		}
		try {
			Map<String, Object> postData = new HashMap<>();
			postData.put("client_id", clientId);
			postData.put("client_secret", clientSecret);
			postData.put("grant_type", "client_credentials");
			String resp = HttpUtil.post(accessTokenUrl, postData);
			JSONObject jsonObject = JSONUtil.parseObj(resp);
			String token = jsonObject.getStr("access_token");
			// A blank token is not cached and is returned as it is, possibly null; only an
			// exception yields "-1".
			if (StrUtil.isNotBlank(token)) {
				// Cached with an expiry of 3500 passed to setEx, so calls within that window skip
				// the token request.
				bladeRedis.setEx("portalMessage:accessToken", token, 3500L);
			}
			return token;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "-1";
	}

}
