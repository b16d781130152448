package com.drarara.oauth;

import cn.hutool.core.io.IoUtil;
import com.drarara.ThirdpartTestBase;
import com.jayway.jsonpath.JsonPath;
import org.springblade.core.redis.cache.BladeRedis;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;


/**
 * Logins driven the way a browser goes: one hop at a time through the app (on its real port) and
 * the sign-in stand-ins, reading each redirect.
 */
abstract class OAuthTestBase extends ThirdpartTestBase {

	/** the OAuth stand-in's plain-HTTP address (config rows point here) */
	static final String STUB = "http://127.0.0.1:18200";

	@Autowired
	protected BladeRedis bladeRedis;

	@Autowired
	protected JdbcTemplate jdbcTemplate;

	/** one GET as the browser sends it: the Location of a redirect, else the body */
	protected static String hop(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setRequestProperty("Accept", "text/html,*/*;q=0.8");
		int status = connection.getResponseCode();
		if (status >= 300 && status < 400) {
			return connection.getHeaderField("Location");
		}
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		return in == null ? "" : IoUtil.read(in, StandardCharsets.UTF_8);
	}

	/** whose platform token this is (its account claim) */
	protected static String accountOf(String token) {
		return JsonPath.read(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8), "$.account");
	}

	/** the account kept under a one-time key */
	protected String accountOfKey(String key) {
		Object account = bladeRedis.get(key);
		return String.valueOf(account);
	}
}
