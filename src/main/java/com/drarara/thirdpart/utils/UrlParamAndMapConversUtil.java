/*
 * Parses a query string into a map by splitting on & and then at the first =.
 */
package com.drarara.thirdpart.utils;

import cn.hutool.core.util.StrUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * url参数与Map转换工具类
 */
public class UrlParamAndMapConversUtil {

	/**
	 * "a=1&b=2" 转为 {a=1, b=2}
	 */
	public static Map<String, Object> getUrlParams(String param) {
		Map<String, Object> map = new HashMap<>();
		if (StrUtil.isBlank(param)) {
			return map;
		}
		for (String pair : param.split("&")) {
			int at = pair.indexOf('=');
			// Pairs with no key or no = are dropped, later duplicates overwrite earlier ones, and
			// values are not decoded: "a=1&=2&b&a=x=y" gives {a="x=y"}.
			if (at > 0) {
				map.put(pair.substring(0, at), pair.substring(at + 1));
			}
		}
		return map;
	}
}
