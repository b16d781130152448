/*
 * Stand-in for the basedata service's RedisCacheUtils (that service's code is not part of this
 * repository): only clearOne, which removes one Redis key.
 */
package com.drarara.basedata.excel.utils;

import org.springblade.core.tool.utils.SpringUtil;
import org.springframework.data.redis.core.RedisTemplate;

public class RedisCacheUtils {

	@SuppressWarnings("unchecked")
	public static Boolean clearOne(String key) {
		RedisTemplate<String, Object> redisTemplate = SpringUtil.getBean("redisTemplate", RedisTemplate.class);
		return redisTemplate.delete(key);
	}
}
