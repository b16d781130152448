/*
 * Posts push notifications to the remote platform in two ways. sendMessage sends form fields, with
 * the access token spliced into the push URL's query string. sendMessageByJpush AES-encrypts a
 * JSON payload with a shared key and posts it under a fixed command name. Each returns true only
 * when the reply's code field equals "0". Blank replies, error codes and exceptions inside its try
 * block are logged and yield false.
 */
package com.drarara.integrating.wmxy.utils;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.symmetric.AES;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WanXiaoMessageUtils {


	private static final Logger log = LoggerFactory.getLogger(WanXiaoMessageUtils.class);

	/**
	 * 发送消息
	 */
	public static boolean sendMessage(String accessToken, String content, String openUrl, String messageIcon) {
		try {
			Map<String, Object> map = new HashMap<>(4);
			map.put("title", content);
			map.put("icon", messageIcon);
			map.put("url", openUrl);
			//消息推送地址完美校园提供
			String url = WanXiaoConstant.WAN_XIAO_API_SEND_MWSSAGE_URL.replace("accessToken", accessToken);
			String resultMsg = HttpUtil.post(url, map);
			// A null or whitespace-only reply counts as failure before parsing, so parseObj is
			// never handed blank text.
			if (StrUtil.hasBlank(resultMsg)) {
				log.error("【完美校园消息推送失败】resultMsg={}", resultMsg);
				return false;
			}
			JSONObject jsonObject = JSONUtil.parseObj(resultMsg);
			String resultCode = jsonObject.getStr("result_code");
			// StrUtil.equals is null-safe, so a reply without result_code reaches the error log
			// instead of throwing.
			if (StrUtil.equals("0", resultCode)) {
				return true;
			} else {
				log.error("【完美校园消息推送失败】resultCode={},message={}", resultCode, jsonObject.getStr("message"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("【完美校园消息推送失败】Exception={}", e.toString());
		}
		return false;
	}

	public static boolean sendMessageByJpush(String appName, String aesKey, String icon, String jPushUrl,
											 String title, String content, String studentNo, String url,
											 String sendTime) {
		// Only url and sendTime may be blank; the key is logged only as a blank flag, never its
		// value.
		if (StrUtil.hasBlank(appName, aesKey, icon, jPushUrl, title, content, studentNo)) {
			log.error("appName={},aesKeyBlank={},icon={},jPushUrl={},title={},content={},studentNo={}",
				appName, StrUtil.isBlank(aesKey), icon, jPushUrl, title, content, studentNo);
			return false;
		}
		//命令
		String command = "VCARD_PUSH";
		JSONObject json = new JSONObject();
		json.put("title", title);
		json.put("content", content);
		json.put("outid", studentNo);
		json.put("icon", icon);
		json.put("appName", appName);
		json.put("url", url);
		json.put("sendTime", sendTime);
		Map<String, Object> map = new HashMap<>(4);
		map.put("command", command);
		// 数据AES加密处理
		AES aes = new AES(aesKey.getBytes(StandardCharsets.UTF_8));
		// The key's UTF-8 bytes must be 16, 24 or 32 long for AES; this runs before the try block,
		// so a bad key throws to the caller rather than returning false.
		map.put("data", aes.encryptBase64(json.toString()));
		try {
			//后台消息推送地址地址完美校园提供
			log.info("完美校园消息推送参数={}", map);
			String resultMsg = HttpUtil.post(jPushUrl, map);
			log.info("打印得返回信息={}", resultMsg);
			JSONObject jsonObject = JSONUtil.parseObj(resultMsg);
			// getStr gives null when code_ is absent, and the resulting NullPointerException is
			// caught below and reported as a failure.
			if (jsonObject.getStr("code_").equals("0")) {
				return true;
			} else {
				log.error("发送完美校园消息失败，错误信息：{}", jsonObject.getStr("message_"));
			}
		} catch (Exception e) {
			log.error("调用消息推送接口失败：错误信息：{}", e.toString());
			e.printStackTrace();
		}
		return false;
	}
}
