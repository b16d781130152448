/*
 * Stand-in for the SpringBlade system RedisCacheUtils (blade-system-api is not served): hands out
 * the BladeRedis bean.
 */
package org.springblade.system.util;

import org.springblade.core.redis.cache.BladeRedis;
import org.springblade.core.tool.utils.SpringUtil;

public class RedisCacheUtils {

	public static BladeRedis getBladeRedis() {
		return SpringUtil.getBean(BladeRedis.class);
	}
}
