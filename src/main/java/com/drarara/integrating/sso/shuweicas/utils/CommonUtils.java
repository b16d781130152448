/*
 * Small static helpers used by the CAS utilities: Base64 in the URL-safe alphabet for carrying
 * targets inside query strings, lenient boolean parsing, empty checks, and a plain HTTP GET.
 */
package com.drarara.integrating.sso.shuweicas.utils;

import cn.hutool.http.HttpUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * CAS对接通用工具
 */
public class CommonUtils {

	public static class Base64Utils {

		public static String encodeBase64Str(String str) {
			// Output uses '-' and '_' and keeps '=' padding.
			return Base64.getUrlEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
		}

		/**
		 * Reads both the URL-safe and the standard alphabet.
		 */
		public static String decodeBase64Str(String str) {
			return new String(Base64.getUrlDecoder().decode(str.replace('+', '-').replace('/', '_')), StandardCharsets.UTF_8);
		}
	}

	public static class BooleanUtils {

		public static boolean toBoolean(String str) {
			// True only for 'true' in any letter case; null and everything else give false.
			return Boolean.parseBoolean(str);
		}
	}

	public static class StringUtils {

		public static boolean isEmpty(String str) {
			return str == null || str.isEmpty();
		}
	}

	public static class HttpRequestUtils {

		public static String doGet(String url) {
			return HttpUtil.get(url);
		}
	}
}
