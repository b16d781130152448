/*
 * Stand-in for SpringBlade's BladeRedis (the served build needs Spring Boot 3 / Java 17).
 * Only the members this service calls, working over Spring's RedisTemplate.
 */
package org.springblade.core.redis.cache;

import org.springframework.data.redis.core.RedisTemplate;

import java.time.Duration;

public class BladeRedis {

	private final RedisTemplate<String, Object> redisTemplate;

	public BladeRedis(RedisTemplate<String, Object> redisTemplate) {
		this.redisTemplate = redisTemplate;
	}

	public RedisTemplate<String, Object> getRedisTemplate() {
		return redisTemplate;
	}

	public void set(String key, Object value) {
		redisTemplate.opsForValue().set(key, value);
	}

	public void setEx(String key, Object value, Long seconds) {
		setEx(key, value, Duration.ofSeconds(seconds));
	}

	public void setEx(String key, Object value, Duration timeout) {
		redisTemplate.opsForValue().set(key, value, timeout);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		return (T) redisTemplate.opsForValue().get(key);
	}

	public Boolean del(String key) {
		return redisTemplate.delete(key);
	}

	public Boolean exists(String key) {
		return redisTemplate.hasKey(key);
	}
}
