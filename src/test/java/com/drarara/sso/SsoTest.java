/*
 * Drives each single sign-on flow through the CAS servers and signed login links, following
 * redirects with browse and checking where they end. A login ends either at the admin front end
 * with a one-time sso key or at a page carrying a platform token in an auth or token parameter.
 * redeem exchanges the key for its account through /v1/sso/ssoLogin, and account resolves a token
 * through getTokenByAuth. Most tests first store the login's settings with casConfig under the
 * code that flow uses. They then assert the intermediate CAS login or logout address and the final
 * account.
 */
package com.drarara.sso;

import cn.hutool.core.util.HexUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.SmUtil;
import com.drarara.ThirdpartTestBase;
import com.jayway.jsonpath.JsonPath;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * Single sign-on: CAS logins through the CasServer stand-in (stubs/CasServer.java, one path
 * prefix per CAS server) and the signed school logins, each ending with a platform token or an sso
 * key that /v1/sso/ssoLogin redeems.
 */
class SsoTest extends ThirdpartTestBase {

	/**
	 * Where a mobile login ends when no targetUrl is given; the token follows auth=.
	 */
	static final String APP_HOME = "https://app.school.test/#/pages/general/home/home?service=dorm&auth=";

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/** the account that the one-time key at the end of a login gives the front end */
	private String redeem(String frontUrl) throws Exception {
		// queryParam takes the key out of the final front-end address. The ssoLogin call carries
		// the client's Basic credentials.
		return JsonPath.read(mvc.perform(get("/v1/sso/ssoLogin").param("key", queryParam(frontUrl, "key")).header("Authorization", CLIENT_BASIC))
			.andReturn().getResponse().getContentAsString(), "$.data.account");
	}

	/** the account of a platform token */
	private String account(String token) throws Exception {
		// The token goes in AUTH_HEADER as a bearer value, next to the client's Basic
		// Authorization.
		return JsonPath.read(mvc.perform(get("/v1/openApi/sys/getTokenByAuth").header(AUTH_HEADER, "bearer " + token).header("Authorization", CLIENT_BASIC))
			.andReturn().getResponse().getContentAsString(), "$.data.account");
	}

	private static String last(List<String> visited) {
		// The last address visited, where the redirect chain ended; an empty list would throw.
		return visited.get(visited.size() - 1);
	}

	@Test
	void shuweiCasWebAppBindingWorkbenchAndLogout() throws Exception {
		casConfig("swCas", "\"cas_url\":\"" + CAS + "/shuwei\",\"school_code\":\"10001\",\"service_type\":\"dorm\"");
		// Index 1 of the visited addresses is the first redirect, here to the CAS login with a
		// service callback.
		List<String> web = browse(app() + "/v1/openApi/sso/login", "2024001");
		assertTrue(web.get(1).startsWith(CAS + "/shuwei/login?service="), web.get(1));
		assertTrue(last(web).startsWith(SABER + "?key=sso"), last(web));
		assertEquals("2024001", redeem(last(web)));
		// page addresses with two parameters keep their "&" (blade.xss.skip-url)
		assertTrue(last(browse(app() + "/v1/openApi/sso/login?targetUrl=" + enc("https://app.school.test/p?a=1&b=2&token="), "2024001"))
			.startsWith("https://app.school.test/p?a=1&b=2&token=ey"));
		assertTrue(last(browse(app() + "/v1/openApi/sso/ssoLoginApp?targetUrl=" + enc("https://app.school.test/#/p?a=1&b=2"), "T1001"))
			.startsWith("https://app.school.test/#/p?a=1&b=2&auth=ey"));
		// two app logins under way at once each keep their own page
		String first = location(app() + "/v1/openApi/sso/ssoLoginApp?targetUrl=" + enc("https://app.school.test/#/a"));
		String second = location(app() + "/v1/openApi/sso/ssoLoginApp?targetUrl=" + enc("https://app.school.test/#/b"));
		assertTrue(last(browse(first, "2024001")).startsWith("https://app.school.test/#/a?auth="));
		assertTrue(last(browse(second, "T1001")).startsWith("https://app.school.test/#/b?auth="));


		// A random openId makes the binding row new on every run.
		String openId = "o" + UUID.randomUUID().toString().replace("-", "");
		// With appId and openId, the login also binds the signed-in account to that pair in
		// thirdpart_wx_user.
		List<String> bound = browse(app() + "/v1/openApi/sso/login?appId=wx1234567890abcdef&openId=" + openId, "T1001");
		assertEquals("T1001", redeem(last(bound)));
		assertEquals("T1001", jdbcTemplate.queryForObject("select account from thirdpart_wx_user where app_id = ? and open_id = ?", String.class,
			"wx1234567890abcdef", openId));

		// With no targetUrl, the app login lands on APP_HOME with the token in auth and the
		// configured school_code as schoolCode.
		List<String> mobile = browse(app() + "/v1/openApi/sso/ssoLoginApp", "T1001");
		assertTrue(last(mobile).startsWith(APP_HOME), last(mobile));
		assertEquals("T1001", account(queryParam(last(mobile), "auth")));
		assertEquals("10001", queryParam(last(mobile), "schoolCode"));

		// The login's target is the app's own workRedirectUrl with an empty token at the end.
		String work = app() + "/v1/openApi/sso/workRedirectUrl?workTargetUrl=stuwork&token=";
		List<String> workbench = browse(app() + "/v1/openApi/sso/login?targetUrl=" + enc(work), "2024001");
		// The chain ends at an address with an sso key that still ends with the workTargetUrl
		// parameter.
		assertTrue(last(workbench).endsWith("&workTargetUrl=stuwork"), last(workbench));
		assertEquals("2024001", redeem(last(workbench)));

		// Logout first goes to the CAS logout with the login route as service (index 1), and then
		// back to that login route (index 2).
		List<String> logout = browse(app() + "/v1/openApi/sso/logout", "2024001");
		assertEquals(CAS + "/shuwei/logout?service=" + enc(app() + "/v1/openApi/sso/login"), logout.get(1));
		assertEquals(app() + "/v1/openApi/sso/login", logout.get(2));

		// A ticket the CAS server does not know sends the browser to the CAS logout instead of
		// signing in.
		List<String> forged = browse(app() + "/v1/openApi/sso/login?ticket=ST-0-forged", "2024001");
		assertTrue(forged.get(1).startsWith(CAS + "/shuwei/logout?service="), forged.get(1));
	}

	/** login through the CAS server to the sso key, then logout at the same server */
	private void casLoginAndLogout(String code, String server, String route, String json) throws Exception {
		// json is appended right after cas_url, so it must be empty or begin with a comma.
		casConfig(code, "\"cas_url\":\"" + CAS + "/" + server + "\"" + json);
		List<String> login = browse(app() + "/v1/openApi/sso/" + route + "/login", "T1001");
		assertTrue(login.get(1).startsWith(CAS + "/" + server + "/login?"), login.get(1));
		assertTrue(last(login).startsWith(SABER + "?key=sso"), last(login));
		assertEquals("T1001", redeem(last(login)));
		List<String> logout = browse(app() + "/v1/openApi/sso/" + route + "/logout", "T1001");
		assertTrue(logout.get(1).startsWith(CAS + "/" + server + "/logout?service="), logout.get(1));
		assertEquals(app() + "/v1/openApi/sso/" + route + "/login", logout.get(2));
	}

	@Test
	void jasigCas() throws Exception {
		// This login also needs cas_valid, the CAS ticket validation path.
		casLoginAndLogout("jasigCas", "jasig", "jasigcas", ",\"cas_valid\":\"/serviceValidate\"");
	}

	@Test
	void jinzhiCasWebAppAndAdminClients() throws Exception {
		// The jinzhicas routes read the config stored under jasigCas. Each client type has its own
		// front-end login URL and secret, all set to CLIENT_BASIC here.
		casConfig("jasigCas", "\"cas_url\":\"" + CAS + "/jasig\",\"web_cas_login_url\":\"https://web.school.test/#/sso\",\"web_secret\":\""
			+ CLIENT_BASIC + "\",\"app_cas_login_url\":\"https://app.school.test/#/sso\",\"app_secret\":\"" + CLIENT_BASIC
			+ "\",\"saber_secret\":\"" + CLIENT_BASIC + "\"");
		// Each pair is a client type and the start of the address its login must end at.
		String[][] clients = {{"web", "https://web.school.test/#/sso?key=security"}, {"app", "https://app.school.test/#/sso?key=security"},
			{"admin", SABER + "?key=security"}};
		for (String[] client : clients) {
			List<String> login = browse(app() + "/v1/openApi/sso/jinzhicas/login?type=" + client[0], "2024001");
			assertTrue(last(login).startsWith(client[1]), last(login));
			assertEquals("2024001", redeem(last(login)));
		}
		String page = "https://web.school.test/p?a=1&b=2";
		// A targetUrl with two parameters comes back whole as the front end's targetUrl.
		String front = last(browse(app() + "/v1/openApi/sso/jinzhicas/login?type=web&targetUrl=" + enc(page), "2024001"));
		assertEquals(page, queryParam(front, "targetUrl"));
		// redirectUrl takes the security key from the first login, with no login name given. It
		// returns a new key for the same account and the same targetUrl.
		String again = last(browse(app() + "/v1/openApi/sso/jinzhicas/redirectUrl?type=web&security=" + queryParam(front, "key") + "&redirectUrl=" + enc(page), null));
		assertEquals(page, queryParam(again, "targetUrl"));
		assertEquals("2024001", redeem(again));
		List<String> logout = browse(app() + "/v1/openApi/sso/jinzhicas/logout", "2024001");
		assertTrue(logout.get(1).startsWith(CAS + "/jasig/logout?service="), logout.get(1));
	}

	@Test
	void lianYiCas() throws Exception {
		casLoginAndLogout("lian_yi_cas", "lianyi", "lianyicas", "");
	}

	@Test
	void huaTengCasWithClientId() throws Exception {
		casLoginAndLogout("hua_teng_cas", "huateng", "huatengcas", ",\"client_id\":\"thirdpart-huateng\"");
	}

	@Test
	void zhengFangSignedLoginNeedsRightVerify() throws Exception {
		casConfig("zheng_fang_cas", "\"key\":\"zf-shared-key\"");
		String query = "/v1/openApi/sso/zhengfang/login?userName=T1001&strSysDatetime=20261217093000&jsName=teacher&verify=";
		// verify is the upper-case MD5 hex of userName, the shared key, strSysDatetime and jsName
		// concatenated in that order.
		String verify = SecureUtil.md5("T1001" + "zf-shared-key" + "20261217093000" + "teacher").toUpperCase();
		List<String> login = browse(app() + query + verify, null);
		assertTrue(last(login).startsWith(SABER + "?key=sso"), last(login));
		assertEquals("T1001", redeem(last(login)));
		assertTrue(last(browse(app() + query + verify + "&targetUrl=" + enc("https://app.school.test/p?a=1&b=2&token="), null))
			.startsWith("https://app.school.test/p?a=1&b=2&token=ey"));

		// The same digest in lower case is refused, and the chain stops at the app's base address
		// (index 1).
		List<String> refused = browse(app() + query + verify.toLowerCase(), null);
		assertEquals(app(), refused.get(1));
	}

	@Test
	void sudiCasWebLogoutAndAppLogin() throws Exception {
		// the Sudi login hands the CAS the shuwei callback (sudicase CasUtil), so swCas names the same server
		casConfig("sudi_cas", "\"cas_url\":\"" + CAS + "/sudi\"");
		casConfig("swCas", "\"cas_url\":\"" + CAS + "/sudi\"");
		casConfig("jasigCas", "\"cas_url\":\"" + CAS + "/sudi\"");
		List<String> login = browse(app() + "/v1/openApi/sso/sudi/login", "T1001");
		assertTrue(login.get(1).startsWith(CAS + "/sudi/login?service="), login.get(1));
		assertEquals("T1001", redeem(last(login)));
		assertTrue(last(browse(app() + "/v1/openApi/sso/sudi/login?targetUrl=" + enc("https://app.school.test/p?a=1&b=2&token="), "T1001"))
			.startsWith("https://app.school.test/p?a=1&b=2&token=ey"));

		List<String> logout = browse(app() + "/v1/openApi/sso/sudi/logout", "T1001");
		assertTrue(logout.get(1).startsWith(CAS + "/sudi/logout?service="), logout.get(1));

		// secureKey is the Base64 of a JSON object whose loginName is the account to sign in.
		String secureKey = Base64.getEncoder().encodeToString("{\"loginName\":\"2024001\"}".getBytes(StandardCharsets.UTF_8));
		List<String> mobile = browse(app() + "/v1/openApi/sso/sudi/appLogin?secureKey=" + enc(secureKey), null);
		// The token follows &auth= directly after the '#/' path rather than as a query parameter.
		// It is therefore cut out by position: indexOf finds '&auth=' and 6 skips its six
		// characters.
		assertTrue(last(mobile).startsWith("https://app.school.test/#/&auth="), last(mobile));
		assertEquals("2024001", account(last(mobile).substring(last(mobile).indexOf("&auth=") + 6)));
		// Without a secureKey, the app login ends at the bare app address with no token.
		assertEquals("https://app.school.test/#/", last(browse(app() + "/v1/openApi/sso/sudi/appLogin", null)));
	}

	@Test
	void sudiJsSdkCallCarriesValidSecureToken() throws Exception {
		// Events recorded for the sudi-weixin server are cleared first, so $[0] is the one this
		// call causes.
		call("DELETE", CAS + "/stub/events?server=sudi-weixin");
		// The response itself is not checked; the assertions read what the CAS server recorded.
		mvc.perform(get("/v1/openApi/sso/sudi/test"));
		String events = call("GET", CAS + "/stub/events?server=sudi-weixin");
		assertEquals("wxsudi0000000001", JsonPath.read(events, "$[0].user"));
		assertEquals("success", JsonPath.read(events, "$[0].result"));
	}

	@Test
	void signalLoginWebAndAppRefusesStaleTimestampAndWrongMd5() throws Exception {
		casConfig("signal", "\"secret_key\":\"signal-secret\",\"regular_time\":\"2020-01-01\",\"custom_code\":\"c01\","
			+ "\"app_login_url\":\"https://app.school.test/#/sso\",\"service_code\":\"dorm\"");
		// timestamp counts seconds since regular_time at local midnight; 2020-01-02 00:00 would
		// give 86400.
		long timestamp = (System.currentTimeMillis() - new SimpleDateFormat("yyyy-MM-dd").parse("2020-01-01").getTime()) / 1000;
		// auid is the MD5 hex of username, timestamp and the secret concatenated.
		String query = "?username=T1001&timestamp=" + timestamp + "&auid=" + SecureUtil.md5("T1001" + timestamp + "signal-secret");
		List<String> web = browse(app() + "/v1/openApi/sso/signal/login" + query, null);
		assertTrue(last(web).startsWith(SABER + "?key=sso"), last(web));
		assertEquals("T1001", redeem(last(web)));

		List<String> mobile = browse(app() + "/v1/openApi/sso/signal/loginApp" + query, null);
		assertTrue(last(mobile).startsWith("https://app.school.test/#/sso?service=dorm&auth="), last(mobile));
		assertEquals("T1001", account(queryParam(last(mobile), "auth")));

		// An hour older, with a digest that is valid for it, is refused on the time alone.
		long stale = timestamp - 3600;
		mvc.perform(get("/v1/openApi/sso/signal/login?username=T1001&timestamp=" + stale + "&auid=" + SecureUtil.md5("T1001" + stale + "signal-secret")))
			.andExpect(jsonPath("$.msg").value("规则时间错误，请联系管理员"));
		// Prefixing the digest with 0 keeps the time valid but breaks the MD5 check.
		mvc.perform(get("/v1/openApi/sso/signal/login" + query.replace("auid=", "auid=0")))
			.andExpect(jsonPath("$.msg").value("MD5信息验证失败，请联系管理员"));
	}

	@Test
	void shuweiCardLoginsFromSm4EncryptedInfo() throws Exception {
		// Each key is 16 ASCII characters, hex-encoded to 32 hex digits, a 128-bit SM4 key.
		String[] keys = {HexUtil.encodeHexStr("swCardKey0123456"), HexUtil.encodeHexStr("swCardTwoKey0123"), HexUtil.encodeHexStr("swCardThreeKey01")};
		String[] codes = {"swCard", "swCardTwo", "swCardThree"};
		for (int i = 0; i < 3; i++) {
			casConfig(codes[i], "\"secret_key\":\"" + keys[i] + "\",\"redirect_url\":\"https://card.school.test/#/home\",\"service_code\":\"card" + i + "\"");
		}
		// Each row gives the route, the parameter name, the key, the plaintext and the expected
		// service code. loginFour reads JSON under encodeParam with the third key; the others read
		// form-style text under p.
		String[][] logins = {{"login", "p", keys[0], "custname=张三&stuempno=2024001", "card0"},
			{"loginTwo", "p", keys[1], "custname=张三&stuempno=2024001", "card1"},
			{"loginThree", "p", keys[2], "custname=李老师&stuempno=T1001", "card2"},
			{"loginFour", "encodeParam", keys[2], "{\"custname\":\"李老师\",\"stuempno\":\"T1001\"}", "card2"}};
		for (String[] login : logins) {
			// The plaintext is SM4-encrypted with the row's key, Base64-encoded, then URL-encoded
			// into the query.
			String info = SmUtil.sm4(HexUtil.decodeHex(login[2])).encryptBase64(login[3]);
			List<String> visited = browse(app() + "/v1/openApi/shuweicard/" + login[0] + "?" + login[1] + "=" + enc(info), null);
			assertTrue(last(visited).startsWith("https://card.school.test/#/home?service=" + login[4] + "&auth="), last(visited));
			// The expected account is the stuempno inside the plaintext.
			assertEquals(login[3].contains("T1001") ? "T1001" : "2024001", account(queryParam(last(visited), "auth")));
		}
	}
}
