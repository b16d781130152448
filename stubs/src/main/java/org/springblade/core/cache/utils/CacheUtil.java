/*
 * Stand-in for the CacheUtil of SpringBlade's cache starter (not served for this stack): hands on
 * to blade-core-tool's CacheUtil over the Redis cache manager.
 */
package org.springblade.core.cache.utils;

import org.springframework.cache.Cache;

import java.util.concurrent.Callable;

public class CacheUtil {

	public static <T> T get(String cacheName, String keyPrefix, Object key, Callable<T> valueLoader) {
		return org.springblade.core.tool.utils.CacheUtil.get(cacheName, keyPrefix, key, valueLoader);
	}

	public static void clear(String cacheName) {
		Cache cache = org.springblade.core.tool.utils.CacheUtil.getCache(cacheName);
		if (cache != null) {
			cache.clear();
		}
	}
}
