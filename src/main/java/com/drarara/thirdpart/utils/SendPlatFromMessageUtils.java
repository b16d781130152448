/*
 * Wraps four calls to a message-center HTTP API under poaServerUrl: a paged lookup of message
 * categories, a paged lookup of message types in a category, a message send and an app batch send.
 * Each raw method first gets a token from PoaUtils.getAccessToken and sends it as the
 * Authorization header. It then tries the request up to three times and returns the parsed reply
 * only when its code is 0, otherwise null. The wrappers call the paged lookups with page 0 and
 * size 10 and take fields from the first item, or read sendId from a send reply. No state is kept
 * between calls.
 */
package com.drarara.thirdpart.utils;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.drarara.thirdpart.dto.SendAppMessageDTO;
import com.drarara.thirdpart.dto.SendMessageDTO;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendPlatFromMessageUtils {

	private static final Logger log = LoggerFactory.getLogger(SendPlatFromMessageUtils.class);

	/**
	 * 根据消息名称 从消息列表中获取
	 * @param poaServerUrl
	 * @param clientId
	 * @param clientSecret
	 * @param scope
	 * @param name
	 * @return
	 */
	public static Map<String, String> getMessageCategory(String poaServerUrl,String clientId,String clientSecret,String scope,String name) {
		// Only the first page of up to 10 matches is fetched, and only items[0] is used, so when
		// several categories match the result depends on the server's ordering.
		JSONObject jsonObject = getMessageCategory(poaServerUrl,clientId,clientSecret,scope,name,0,10);
		if (jsonObject != null) {
			JSONObject data = jsonObject.getJSONObject("data");
			// totalCount is turned into text before parsing, so a JSON number or string both work;
			// a missing key becomes "null" and parseInt throws NumberFormatException to the
			// caller.
			String totalCount = data.get("totalCount")+"";
			if (Integer.parseInt(totalCount)>0) {
				JSONArray items = data.getJSONArray("items");
				JSONObject firstItem = items.getJSONObject(0);
				String code = firstItem.get("code")+"";
				String resultName = firstItem.get("name")+"";
				// The map holds exactly the keys code and name; values are stringified, so a
				// missing field shows up as the text "null", not a Java null.
				Map<String, String> map = new HashMap<>();
				map.put("code",code);
				map.put("name",resultName);
				return map;
			} else {
				log.error("根据消息名称{}查询的消息列表 为空", name);
			}
		} else {
			log.error("根据消息名称{}查询消息列表 失败", name);
		}
		// A null result means either that all attempts failed or that no category matched; only
		// the log line tells them apart.
		return null;
	}
	/**
	 * 获取消息类别分页列表
	 * @param poaServerUrl
	 * @param clientId
	 * @param clientSecret
	 * @param scope
	 * @param name
	 * @param pageIndex
	 * @param pageSize
	 * @return
	 */
	public static JSONObject getMessageCategory(String poaServerUrl,String clientId,String clientSecret,String scope,String name,Integer pageIndex,Integer pageSize) {

		// The path is appended verbatim, so a trailing slash in poaServerUrl gives a doubled slash
		// in the URL.
		String getMessageTypeCodeUrl = poaServerUrl.concat("/apis/messagecenter/v1/poaMessage/getMessageCategoryPageList");
		// The token is fetched once and reused for all three attempts; a blank token skips the
		// requests entirely and the method returns null.
		String accessToken = PoaUtils.getAccessToken(poaServerUrl,clientId,clientSecret,scope);
		Map<String,Object> bodyData = new HashMap<>();
		bodyData.put("name",name);
		bodyData.put("pageIndex",pageIndex);
		bodyData.put("pageSize",pageSize);
		if (StrUtil.isNotBlank(accessToken)) {
			// Up to three attempts, returning at the first reply whose code is 0. A reply without
			// a code, or with another code, falls through to a sleep of i*i*500 ms: 0, 500 and
			// 2000 ms for i = 0, 1, 2. An exception (network error, non-JSON body, interrupt)
			// skips the sleep and goes straight to the next attempt.
			for (int i = 0; i < 3; i++) {
				try {
					// For a GET request, Hutool adds the form() parameters to the URL as query
					// parameters.
					String body = HttpRequest.get(getMessageTypeCodeUrl)
						.header("Content-Type","multipart/form-data; boundary=<calculated when request is sent>")
						.header("Authorization",accessToken)
						.form(bodyData)
						.execute().body();
					JSONObject resultJson = JSONUtil.parseObj(body);
					if (resultJson.containsKey("code")) {
						// code = 0 返回成功
						int code  = Integer.parseInt(resultJson.get("code")+"");
						if (code == 0) {
							return resultJson;
						} else {
							log.error("获取消息类别分页列表：失败原因 = {}", resultJson.get("message"));
						}
					}
					Thread.sleep(i * i * 500L);
					log.debug("Retry {}", i);
				} catch (Exception e) {
					log.error(" getMessageTypeCode error clientId by [{}] from poa excption: {}",clientId, e);
				}
				log.debug("执行请求第{}次",i+1);
			}
		} else {
			log.error("获取token 失败 clientId by {}",clientId);
		}
		return null;
	}
	public static String getMessageType(String poaServerUrl,String clientId,String clientSecret,String scope,String messageCategoryName,String messageCategoryCode) {
		// Same first-page, first-item pattern as the category lookup, but only messageTypeCode is
		// returned, as a string.
		JSONObject jsonObject = getMessageType(poaServerUrl,clientId,clientSecret,scope,messageCategoryName,messageCategoryCode,0,10);
		if (jsonObject != null) {
			JSONObject data = jsonObject.getJSONObject("data");
			String totalCount = data.get("totalCount")+"";
			if (Integer.parseInt(totalCount)>0) {
				JSONArray items = data.getJSONArray("items");
				JSONObject firstItem = items.getJSONObject(0);
				// A missing messageTypeCode comes back as the text "null", not a Java null.
				return firstItem.get("messageTypeCode")+"";
			} else {
				log.error("根据消息类别名称{}查询的 消息列表为空", messageCategoryName);
			}
		} else {
			log.error("根据消息类别名称{}查询消息列表失败", messageCategoryName);
		}
		return null;
	}
	/**
	 * 获取某类消息类别下的消息的分页列表
	 * @param poaServerUrl
	 * @param clientId
	 * @param clientSecret
	 * @param scope
	 * @param messageCategoryName
	 * @param messageCategorycode
	 * @return
	 */
	public static JSONObject getMessageType(String poaServerUrl,String clientId,String clientSecret,String scope,String messageCategoryName,String messageCategorycode,Integer pageIndex,Integer pageSize) {

		String accessToken = PoaUtils.getAccessToken(poaServerUrl,clientId,clientSecret,scope);
		String getSendMessageTypeUrl = poaServerUrl.concat("/apis/messagecenter/v1/poaMessage/getMessageTypeByCategory");

		Map<String,Object> gatData = new HashMap<>();
		gatData.put("messageCategoryName",messageCategoryName);
		// The parameter name is sent exactly as spelled here, messageCategorycode with a
		// lower-case c.
		gatData.put("messageCategorycode",messageCategorycode);
		gatData.put("pageIndex",pageIndex);
		gatData.put("pageSize",pageSize);
		if (StrUtil.isNotBlank(accessToken)) {
			// Same three-attempt loop as getMessageCategory, with the same 0/500/2000 ms sleeps.
			for (int i = 0; i < 3; i++) {
				try {
					String body = HttpRequest.get(getSendMessageTypeUrl)
						.header("Content-Type","multipart/form-data; boundary=<calculated when request is sent>")
						.header("Authorization",accessToken)
						.form(gatData).execute().body();
					JSONObject resultJson = JSONUtil.parseObj(body);
					if (resultJson.containsKey("code")) {
						// code = 0 返回成功
						int code  = Integer.parseInt(resultJson.get("code")+"");
						if (code == 0) {
							return resultJson;
						} else {
							log.error("获取消息类型分页列表：失败原因 = {}", resultJson.get("message"));
						}
					}
					Thread.sleep(i * i * 500L);
					log.debug("Retry {}", i);
				} catch (Exception e) {
					log.error(" getSendMessageType error clientId by [{}] from poa excption: {}",clientId, e);
				}
				log.debug("执行请求第{}次",i+1);
			}
		} else {
			log.error("获取token 失败 clientId by {}",clientId);
		}
		return null;
	}

	/**
	 * 消息推送
	 * @param poaServerUrl
	 * @param clientId
	 * @param clientSecret
	 * @param scope
	 * @param sendMessage
	 * @return
	 */
	public static String getSendIdBySendMessage(String poaServerUrl,String clientId,String clientSecret,String scope,SendMessageDTO sendMessage) {
		// Returns data.sendId of a successful send as a string, or null when every attempt failed
		// or no token was obtained.
		JSONObject jsonObject = sendMessage(poaServerUrl, clientId, clientSecret, scope, sendMessage);
		if (jsonObject != null) {
			JSONObject data = jsonObject.getJSONObject("data");
			return data.get("sendId")+"";
		}
		return null;
	}
	/**
	 * 消息推送
	 * @param poaServerUrl
	 * @param clientId
	 * @param clientSecret
	 * @param scope
	 * @param sendMessage
	 * @return
	 */
	public static JSONObject sendMessage(String poaServerUrl,String clientId,String clientSecret,String scope,SendMessageDTO sendMessage) {
		String accessToken = PoaUtils.getAccessToken(poaServerUrl,clientId,clientSecret,scope);
		log.info("poaServerUrl={},clientId={},scope={}",poaServerUrl,clientId,scope);
		log.info("开始发送消息");
		String sendMessageUrl = poaServerUrl.concat("/apis/messagecenter/v1/poaMessage/messageSend");
		if (StrUtil.isNotBlank(accessToken)) {
			// The DTO is serialized once, and the same JSON text is posted on every attempt.
			JSONObject jsonObject = JSONUtil.parseObj(sendMessage);
			//循环三次
			log.info("消息发送url={}",sendMessageUrl);
			log.info("消息发送内容：JSONObject={}",jsonObject.toString());
			int i;
			// i is declared outside the loop only for the debug line after it. Success returns
			// early, so that line runs only after three failed attempts and always logs 3.
			for (i = 0; i < 3; i++) {
				try {
					// Hutool's timeout(20000) is in milliseconds; a timeout throws and counts as a
					// failed attempt.
					String body = HttpRequest.post(sendMessageUrl)
						.header("Content-Type","application/json")
						.header("Authorization",accessToken)
						.body(jsonObject.toString()).timeout(20000).execute().body();
					JSONObject resultJson = JSONUtil.parseObj(body);
					log.info("门户v6 推送消息返回={}",resultJson);
					if (resultJson.containsKey("code")) {
						// code = 0 返回成功
						int code  = Integer.parseInt(resultJson.get("code")+"");
						if (code == 0) {
							return resultJson;
						} else {
							log.error("消息发送失败：失败原因 = {}", resultJson.get("message"));
						}
					}
					// Sleeps only after a non-success reply: 0 ms after the first attempt, 500 ms
					// after the second and 2000 ms after the third, which still ends with null.
					Thread.sleep(i * i * 500L);
					log.debug("Retry {}", i);
				} catch (Exception e) {
					log.error("send platform message error clientId by [{}] from poa excption: {}",clientId, e);
				}
			}
			log.debug("执行请求第{}次",i);
		} else {
			log.error("获取token 失败 clientId by {}",clientId);
		}
		return null;
	}
	/**
	 * app消息推送
	 * @param poaServerUrl
	 * @param clientId
	 * @param clientSecret
	 * @param scope
	 * @param sendMessage
	 * @return
	 */
	public static JSONObject sendAppMessage(String poaServerUrl,String clientId,String clientSecret,String scope,SendAppMessageDTO sendMessage) {
		// Same flow as sendMessage, but it posts a SendAppMessageDTO to the batch app endpoint and
		// does not log the URL or payload.
		String accessToken = PoaUtils.getAccessToken(poaServerUrl,clientId,clientSecret,scope);
		String sendMessageUrl = poaServerUrl.concat("/apis/messagecenter/v1/poaMessage/appBatchMessageSend");
		if (StrUtil.isNotBlank(accessToken)) {
			JSONObject jsonObject = JSONUtil.parseObj(sendMessage);
			//循环三次
			int i;
			for (i = 0; i < 3; i++) {
				try {
					String body = HttpRequest.post(sendMessageUrl)
						.header("Content-Type","application/json")
						.header("Authorization",accessToken)
						.body(jsonObject.toString()).timeout(20000).execute().body();
					JSONObject resultJson = JSONUtil.parseObj(body);
					if (resultJson.containsKey("code")) {
						// code = 0 返回成功
						int code  = Integer.parseInt(resultJson.get("code")+"");
						if (code == 0) {
							return resultJson;
						} else {
							log.error("app消息推送失败：失败原因 = {}", resultJson.get("message"));
						}
					}
					Thread.sleep(i * i * 500L);
					log.debug("Retry {}", i);
				} catch (Exception e) {
					log.error("send app platform message error clientId by [{}] from poa excption: {}",clientId, e);
				}
			}
			log.debug("执行请求第{}次",i);
		} else {
			log.error("获取token 失败 clientId by {}",clientId);
		}
		return null;
	}
}
