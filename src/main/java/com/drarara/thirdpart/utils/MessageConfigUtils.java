/*
 * Serves one channel's config JSON and the set of enabled channel codes. Each method reads Redis
 * first, falls back to IMessageConfigService on a miss, and stores what it loads with no expiry.
 */
package com.drarara.thirdpart.utils;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.drarara.thirdpart.entity.MessageConfig;
import com.drarara.thirdpart.service.IMessageConfigService;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springblade.core.redis.cache.BladeRedis;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 消息通道配置工具类
 * Reads the enabled message-config rows, cached in Redis under the keys that
 * MessageConfigServiceImpl clears on change. The static methods work once Spring has created this
 * component.
 */
@Component
public class MessageConfigUtils {

	private static final String CODE_KEY = "third-part::config_message_code:";

	private static final String ENABLE_SET_KEY = "third-part::config_message_set:enable";

	private static BladeRedis redisCache;

	private static IMessageConfigService messageConfigService;

	@Autowired
	public void setRedisCache(BladeRedis redisCache) {
		MessageConfigUtils.redisCache = redisCache;
	}

	@Autowired
	public void setMessageConfigService(IMessageConfigService messageConfigService) {
		MessageConfigUtils.messageConfigService = messageConfigService;
	}

	/**
	 * 已启用通道的配置内容(json)，未启用或未配置时返回null
	 */
	public static JSONObject getJsonObjectByCode(String code) {
		if (StrUtil.isBlank(code)) {
			return null;
		}
		// Each code has its own key, e.g. code abc uses third-part::config_message_code:abc.
		String redisKey = CODE_KEY.concat(code);
		if (redisCache.exists(redisKey)) {
			return JSONUtil.parseObj(redisCache.get(redisKey) + "");
		}
		MessageConfig messageConfig = messageConfigService.getOneByCode(code);
		// Missing rows and blank content are not cached, so each such call queries the service
		// again.
		if (messageConfig == null || StrUtil.isBlank(messageConfig.getConfigContext())) {
			return null;
		}
		redisCache.set(redisKey, messageConfig.getConfigContext());
		return JSONUtil.parseObj(messageConfig.getConfigContext());
	}

	/**
	 * 通道配置中的某一项，通道无配置时返回""
	 */
	public static String getValueByCodeAndKey(String code, String key) {
		JSONObject jsonObject = getJsonObjectByCode(code);
		// A config that lacks the key gives getStr's null, not an empty string.
		return jsonObject == null ? "" : jsonObject.getStr(key);
	}

	/**
	 * 已启用的消息通道编码
	 */
	public static Set<String> getMessageType() {
		if (redisCache.exists(ENABLE_SET_KEY)) {
			String codes = redisCache.get(ENABLE_SET_KEY) + "";
			// The cached value is the comma-joined codes, so splitting restores them in their
			// stored order.
			return new LinkedHashSet<>(Arrays.asList(StrUtil.splitToArray(codes, ',')));
		}
		Set<String> codes = new LinkedHashSet<>(messageConfigService.getMessageTypeCodeList(true));
		// An empty list is not cached, so the service is queried on every call while no channel is
		// enabled.
		if (!codes.isEmpty()) {
			redisCache.set(ENABLE_SET_KEY, StrUtil.join(",", codes));
		}
		return codes;
	}
}
