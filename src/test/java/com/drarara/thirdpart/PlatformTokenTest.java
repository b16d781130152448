/*
 * Checks how platform access tokens are handed out. It covers password login, exchange of an
 * identity token from the X-Id-Token header, and redemption of a one-time SSO key held in Redis.
 * It also covers token lookup for a named user, cached under BladeX-AccessToken::<account>, and a
 * proxy that redirects with the identity token appended. BladeRedis clears or plants the cache
 * entries these routes read, so each test decides whether a cached token or key exists.
 */
package com.drarara.thirdpart;

import com.drarara.ThirdpartTestBase;
import com.jayway.jsonpath.JsonPath;
import org.junit.jupiter.api.Test;
import org.springblade.core.redis.cache.BladeRedis;
import org.springframework.beans.factory.annotation.Autowired;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Platform tokens through the blade-auth stand-in: login, token exchange, SSO key,
 * token for a user, token proxy, current user's numbers.
 */
class PlatformTokenTest extends ThirdpartTestBase {

	@Autowired
	private BladeRedis bladeRedis;

	@Test
	void loginGivesTokenForRightPasswordOnly() throws Exception {
		// The answer carries the account and a non-empty access_token; a wrong password gets
		// success false with the login-error text.
		mvc.perform(get("/v1/openApi/sys/login").param("username", "admin").param("password", "admin123"))
			.andExpect(jsonPath("$.success").value(true))
			.andExpect(jsonPath("$.data.account").value("admin"))
			.andExpect(jsonPath("$.data.access_token").isNotEmpty());
		mvc.perform(get("/v1/openApi/sys/login").param("username", "admin").param("password", "wrong"))
			.andExpect(jsonPath("$.success").value(false))
			.andExpect(jsonPath("$.msg").value("用户名或密码错误"));
	}

	@Test
	void identityTokenBecomesPlatformToken() throws Exception {
		// Clears any token cached for 2024001, so none from an earlier run is present.
		bladeRedis.del("BladeX-AccessToken::2024001");
		// postTo asks the platform at platformUrl to issue an identity token with subject 2024001.
		String idToken = postTo(platformUrl + "/x-id-token/issue?sub=2024001", null);
		String json = mvc.perform(get("/v1/openApi/sys/getToken").header("X-Id-Token", idToken))
			.andExpect(jsonPath("$.success").value(true)).andReturn().getResponse().getContentAsString();
		String token = JsonPath.read(json, "$.data.token");
		mvc.perform(get("/v1/api/userInfo/getCurrentUserAccount").header(AUTH_HEADER, "bearer " + token))
			.andExpect(jsonPath("$.data.account").value("2024001"));

		// Keeps everything up to the last '.', the header and payload, and replaces the signature
		// part with AAAA, so only signature verification can fail.
		String forged = idToken.substring(0, idToken.lastIndexOf('.') + 1) + "AAAA";
		mvc.perform(get("/v1/openApi/sys/getToken").header("X-Id-Token", forged))
			.andExpect(jsonPath("$.success").value(false))
			.andExpect(jsonPath("$.msg").value("解析token失败"));

		// This route answers with account and access_token at the top level, not inside data, and
		// needs the client's Basic credential.
		mvc.perform(get("/v1/openApi/sso/getUserTokenByXIdToken").header("X-Id-Token", idToken).header("Authorization", CLIENT_BASIC))
			.andExpect(jsonPath("$.account").value("2024001"))
			.andExpect(jsonPath("$.access_token").isNotEmpty());

		// Turns an existing bearer token plus the client credential into a new token structure for
		// the same account.
		mvc.perform(get("/v1/openApi/sys/getTokenByAuth").header(AUTH_HEADER, "bearer " + token).header("Authorization", CLIENT_BASIC))
			.andExpect(jsonPath("$.data.account").value("2024001"))
			.andExpect(jsonPath("$.data.access_token").isNotEmpty());
	}

	@Test
	void ssoKeyIsRedeemedOnce() throws Exception {
		// A random suffix keeps the key apart from other entries, and it expires after 120
		// seconds.
		String key = "security" + UUID.randomUUID();
		bladeRedis.setEx(key, "T1001", 120L);
		mvc.perform(get("/v1/sso/ssoLogin").param("key", key).header("Authorization", CLIENT_BASIC))
			.andExpect(jsonPath("$.data.account").value("T1001"))
			.andExpect(jsonPath("$.data.access_token").isNotEmpty());
		// The second redemption finds no user for the key, so a key works only once.
		mvc.perform(get("/v1/sso/ssoLogin").param("key", key).header("Authorization", CLIENT_BASIC))
			.andExpect(jsonPath("$.success").value(false))
			.andExpect(jsonPath("$.msg").value("请求无效，未获取到用户名"));
	}

	@Test
	void userTokenIsServedFromCacheOnSecondCall() throws Exception {
		bladeRedis.del("BladeX-AccessToken::admin");
		String first = JsonPath.read(mvc.perform(get("/client/GetSysUserAcessToken").param("userName", "admin"))
			.andReturn().getResponse().getContentAsString(), "$.data");
		assertNotNull(first);
		// The first answer equals the value now cached under the account's key, and the second
		// call returns that same value.
		assertEquals(first, bladeRedis.get("BladeX-AccessToken::admin"));
		String second = JsonPath.read(mvc.perform(get("/client/GetSysUserAcessToken").param("userName", "admin"))
			.andReturn().getResponse().getContentAsString(), "$.data");
		assertEquals(first, second);
	}

	@Test
	void proxyRedirectsInsideAllowedDomainOnly() throws Exception {
		// targetUrl is the Base64 of the whole address, query included.
		String inside = Base64.getEncoder().encodeToString("https://app.school.test/home?a=1".getBytes(StandardCharsets.UTF_8));
		// The redirect keeps the target's own query, adds a t parameter, and ends with the
		// X-Id-Token value as token.
		mvc.perform(get("/proxy/token").param("targetUrl", inside).header("X-Id-Token", "tok123"))
			.andExpect(status().is3xxRedirection())
			.andExpect(header().string("Location", startsWith("https://app.school.test/home?a=1&t=")))
			.andExpect(header().string("Location", org.hamcrest.Matchers.endsWith("&token=tok123")));
		// A host outside the allowed domain gets code 401 and the illegal-targetUrl message
		// instead of a redirect.
		String outside = Base64.getEncoder().encodeToString("https://evil.test/home".getBytes(StandardCharsets.UTF_8));
		mvc.perform(get("/proxy/token").param("targetUrl", outside).header("X-Id-Token", "tok123"))
			.andExpect(jsonPath("$.code").value(401))
			.andExpect(jsonPath("$.message").value("targetUrl不合法!"));
		// Without X-Id-Token the proxy refuses even an allowed target.
		mvc.perform(get("/proxy/token").param("targetUrl", inside))
			.andExpect(jsonPath("$.message").value("无法获取到Token，请联系管理员"));
	}
}
