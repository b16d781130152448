/*
 * Tests the Super App routes, which turn a user token issued by the server at STUB into platform
 * tokens and redirects, and the two ccb routes, which accept a ccbParam encrypted with the
 * configured key. The app's own encryption and decryption routes build each ccbParam, so the test
 * uses the same cipher as the code under test. redirect sends the user token as a header over the
 * real port and returns the Location. Each ccb test replays its login and expects the
 * duplicate-request message.
 */
package com.drarara.oauth;

import com.jayway.jsonpath.JsonPath;
import org.junit.jupiter.api.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * Super App logins from its RS256 user token; CCB Life App and CCB e-card logins from
 * a ccbParam encrypted with the configured key.
 */
class SuperAppCcbLoginTest extends OAuthTestBase {

	/**
	 * Written as secret_key into both ccb config rows; the Life App routes are given only its last
	 * 30 characters as strKey, while the e-card routes are given it whole.
	 */
	static final String CCB_KEY = "ccbKey0123456789ABCDEFGHIJKLMNOPQRSTUVWX";

	@Test
	void superAppTokenOpensRepairThirdPartyAndForward() throws Exception {
		thirdpartConfig("superApp", "{\"super_app_url\":\"" + STUB + "/superapp\",\"repair_url\":\"https://repair.school.test/#/?token=\"}");
		// The user token comes from the Super App login at STUB for account 2024001.
		String userToken = postTo(STUB + "/superapp/jwt/token/login?username=2024001&password=super123", null);
		// An empty targetUrl is sent; the browser still lands on the configured repair_url with
		// the token appended.
		String repair = redirect("/v1/openApi/superapp/repairLogin", userToken, "");
		assertThat(repair, startsWith("https://repair.school.test/#/?token="));
		assertEquals("2024001", accountOf(repair.substring(repair.indexOf("token=") + 6)));
		// the page addresses keep their "&" (blade.xss.skip-url)
		assertThat(redirect("/v1/openApi/superapp/thirdLogin", userToken, "https://app.school.test/x?a=1&auth="),
			startsWith("https://app.school.test/x?a=1&auth=ey"));
		// redict keeps the target's own params and appends topBar=0, t and a token parameter after
		// them.
		String forward = redirect("/v1/openApi/superapp/redict", userToken, "https://app.school.test/y?a=1&b=2");
		assertThat(forward, startsWith("https://app.school.test/y?a=1&b=2&topBar=0&t="));
		assertEquals("2024001", accountOf(queryParam(forward, "token")));

		String token = JsonPath.read(mvc.perform(get("/v1/openApi/superapp/getToken").header("userToken", userToken))
			.andReturn().getResponse().getContentAsString(), "$.data.access_token");
		assertEquals("2024001", accountOf(token));
		// Replaces the first four characters of the signature part with AAAA, keeping the length,
		// so the signature no longer verifies and getToken reports that no username was obtained.
		String forged = userToken.substring(0, userToken.lastIndexOf('.') + 1) + "AAAA" + userToken.substring(userToken.lastIndexOf('.') + 5);
		mvc.perform(get("/v1/openApi/superapp/getToken").header("userToken", forged))
			.andExpect(jsonPath("$.success").value(false))
			.andExpect(jsonPath("$.msg").value("请求无效，未获取到用户名"));
	}

	@Test
	void ccbLifeAppParamLogsInOnce() throws Exception {
		thirdpartConfig("ccbLifeApp", "{\"secret_key\":\"" + CCB_KEY + "\",\"redirect_url\":\"https://app.school.test/ccb\",\"service_code\":\"ccbsvc\"}");
		// For example, a 40-character key gives a strKey of its characters 11 to 40.
		String lifeKey = CCB_KEY.substring(CCB_KEY.length() - 30);
		// TM here is in milliseconds; the expired case below uses a yyyyMMddHHmmss time instead.
		String plain = "SHLID=SH001&STID=2024001&NAME=张三&TM=" + System.currentTimeMillis();
		String base = app() + "/v1/openApi/ccb/lifeApp/";
		String ccbParam = hop(base + "encryption?plainText=" + enc(plain) + "&strKey=" + lifeKey);
		// Decrypting with the same strKey must give back the exact plain text before the login is
		// tried.
		assertEquals(plain, hop(base + "decryption?cipherText=" + enc(ccbParam) + "&strKey=" + lifeKey));
		String login = base + "login?SHLID=SH001&ccbParam=" + enc(ccbParam);
		String target = hop(login);
		assertThat(target, startsWith("https://app.school.test/ccb?service=ccbsvc&auth="));
		assertEquals("2024001", accountOf(queryParam(target, "auth")));
		assertThat(hop(login), containsString("请求参数重复"));
		// a time written yyyyMMddHHmmss, ten minutes old, has expired
		String old = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() - 10 * 60_000L));
		ccbParam = hop(base + "encryption?plainText=" + enc("SHLID=SH001&STID=2024001&NAME=张三&TM=" + old) + "&strKey=" + lifeKey);
		assertThat(hop(base + "login?SHLID=SH001&ccbParam=" + enc(ccbParam)), containsString("请求超时"));
	}

	@Test
	void ccbElectronicCardParamLogsInOnceForItsSchool() throws Exception {
		thirdpartConfig("ccb", "{\"secret_key\":\"" + CCB_KEY + "\",\"redirect_url\":\"https://app.school.test/ecard\"}");
		String base = app() + "/v1/openApi/ccb/electronic/";
		// TM here is in seconds; SHLID SCH01 is what the getUserInfo calls below compare with
		// SCHID.
		String ccbParam = hop(base + "encryption?plainText=" + enc("SHLID=SCH01&STID=T1001&NAME=李老师&TM=" + System.currentTimeMillis() / 1000)
			+ "&strKey=" + CCB_KEY);
		// The mismatched school is refused before anything is consumed: the same ccbParam still
		// logs in on the next request.
		assertThat(hop(base + "getUserInfo?SCHID=SCH02&ccbParam=" + enc(ccbParam)), containsString("shlid参数不一致"));
		String login = base + "getUserInfo?SCHID=SCH01&ccbParam=" + enc(ccbParam);
		String target = hop(login);
		assertThat(target, startsWith("https://app.school.test/ecard?accessToken="));
		assertEquals("T1001", accountOf(queryParam(target, "accessToken")));
		assertThat(hop(login), containsString("请求参数重复"));
	}

	/** where the route sends the browser, over the real port */
	private String redirect(String path, String userToken, String targetUrl) throws Exception {
		// targetUrl is URL-encoded into the query, and the user token is sent in the userToken
		// header.
		return location(app() + path + "?targetUrl=" + enc(targetUrl), "userToken", userToken);
	}
}
