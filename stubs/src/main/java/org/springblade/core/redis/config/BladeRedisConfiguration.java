/*
 * Stand-in: registers the BladeRedis stand-in over the RedisTemplate that blade-core-tool configures.
 */
package org.springblade.core.redis.config;

import org.springblade.core.redis.cache.BladeRedis;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * Builds the BladeRedis bean over the RedisTemplate<String, Object> bean that the context already
 * holds.
 */
@Configuration(proxyBeanMethods = false)
@AutoConfigureAfter(name = "org.springblade.core.tool.config.RedisTemplateConfiguration")
public class BladeRedisConfiguration {

	@Bean
	public BladeRedis bladeRedis(RedisTemplate<String, Object> redisTemplate) {
		return new BladeRedis(redisTemplate);
	}
}
