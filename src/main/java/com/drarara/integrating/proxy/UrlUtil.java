/*
 * Splits a URL at its first '?' into a base and an insertion-ordered map of query parameters.
 * Neither part is decoded, and a repeated key keeps its last value.
 */
package com.drarara.integrating.proxy;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 拆分 url 的地址和参数
 */
public class UrlUtil {

	public static class UrlEntity {
		/**
		 * 基础url（? 之前的部分）
		 */
		public String baseUrl;
		/**
		 * url参数
		 */
		public Map<String, String> params = new LinkedHashMap<>();
	}

	/**
	 * 解析url
	 */
	public static UrlEntity parse(String url) {
		UrlEntity entity = new UrlEntity();
		// A null URL yields an entity with a null base and no parameters.
		if (url == null) {
			return entity;
		}
		// The limit of 2 keeps any later '?' inside the query. For example, "a?x=1&y&=2" gives
		// base "a" with x="1" and y="", and drops the pair that has no key.
		String[] parts = url.trim().split("\\?", 2);
		entity.baseUrl = parts[0];
		if (parts.length > 1) {
			for (String pair : parts[1].split("&")) {
				String[] keyValue = pair.split("=", 2);
				if (!keyValue[0].isEmpty()) {
					entity.params.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
				}
			}
		}
		return entity;
	}
}
