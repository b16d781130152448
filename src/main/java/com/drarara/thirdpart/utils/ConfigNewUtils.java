/*
 * Reads a third-party config by its code as a JSON object. It serves the config from Redis when
 * present and otherwise loads the row through IConfigNewService and caches its content. Spring
 * fills the static fields through the setters, so the static methods need this bean to be created
 * first.
 */
package com.drarara.thirdpart.utils;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.drarara.thirdpart.entity.ConfigNew;
import com.drarara.thirdpart.service.IConfigNewService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springblade.core.redis.cache.BladeRedis;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigNewUtils {

	private static final Logger log = LoggerFactory.getLogger(ConfigNewUtils.class);

	private static BladeRedis redisCache;

	private static IConfigNewService configNewService;

	@Autowired
	public void setRedisCache(BladeRedis redisCache) {
		ConfigNewUtils.redisCache = redisCache;
	}

	@Autowired
	public void setConfigNewService(IConfigNewService configNewService) {
		ConfigNewUtils.configNewService = configNewService;
	}

	public static JSONObject getJsonObjectByCode(String code) {

		if (StrUtil.isBlank(code)) {
			return null;
		}

		// Each code has its own entry; for example, code "wmxy" uses the key
		// third-part::config_code:wmxy.
		String redisKey = "third-part::config_code:".concat(code);

		// The cached value is set without expiry; ConfigNewServiceImpl clears it when the row is
		// saved, edited, enabled or removed.
		if (redisCache.exists(redisKey)) {

			// Appending "" turns the stored value into its string form before it is parsed.
			String configContext = redisCache.get(redisKey) + "";

			return JSONUtil.parseObj(configContext);
		}

		ConfigNew configNew = configNewService.getOneByCode(code);
		if (configNew != null) {
			String configContext = configNew.getConfigContext();
			if (StrUtil.isNotBlank(configContext)) {
				// Only non-blank content is cached, so a missing row or blank content goes back to
				// the database on every call.
				redisCache.set(redisKey, configContext);
				return JSONUtil.parseObj(configContext);
			} else {
				return null;
			}
		}

		return null;


	}

	public static String getValueByCodeAndKey(String code, String key) {
		JSONObject jsonObjectByCode = getJsonObjectByCode(code);
		// The result is "" when the code has no config, but null when the config lacks the key.
		if (jsonObjectByCode != null) {
			return jsonObjectByCode.getStr(key);
		} else {
			return "";
		}
	}

}
