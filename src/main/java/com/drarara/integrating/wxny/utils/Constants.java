/*
 * Holds the redirect paths, the request parameter name, the base64 marker and the UTF-8 values
 * used by the wxny utilities.
 */
package com.drarara.integrating.wxny.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Constants {
	public static final String BASE_URL = "v1/openApi/wxnyapp";

	/**
	 * This resolves to v1/openApi/wxnyapp/redirectUrl, which is appended to the base path as the
	 * fallback target.
	 */
	public static final String DEF_TARGET_URI = BASE_URL+"/redirectUrl";

	public static final String TARGET_URL_KEY = "targetUrl";

	public static final String BASE64_PREFIX = "base64";

	public static final String UTF_8_STR = "UTF-8";

	public static final Charset UTF_8 = StandardCharsets.UTF_8;
}
